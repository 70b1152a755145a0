/*
 * Keeps the configured servers in one SQLite table and maintains a built-in demo server row from
 * resources. User names and passwords are stored encrypted with an AES key that lives
 * Base64-encoded in shared preferences. The constructor sets up the demo address, the open helper
 * and the cipher that readServer, insertServer and updateServer share. Every query returns columns
 * in COLUMNS order and readServer reads them by position, so the schema, COLUMNS and those indexes
 * must change together. The scans in saveDirtyServers, getNotifiableServers, ensureDemoServer,
 * needsSetup and findDemoServerId all walk queryAllServers and turn each row into a ServerInfo
 * through readServer.
 */
package com.velvoza.ltsb;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;
import android.util.Log;

import com.velvoza.ltsb.crypto.AesCipher;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;

public class ServerRepository {
	private static final String TAG = DatabaseHelper.class.getName();
	
	private Context context;
	public ServerRepository(Context context) {
		demoUserName = "sample_user";
		demoPassword = "DEMO_PASSWORD";
		// A parseable ltsb.demo.address system property overrides the demo address; otherwise it
		// falls back to a fixed host on port 8081.
		String demoAddress = System.getProperty("ltsb.demo.address");
		demoServerAddress = demoAddress != null && ServerInfo.parseAddress(demoAddress) != null
				? ServerInfo.parseAddress(demoAddress) : new ServerAddress("sample-vms.example", 8081, -1);
		helper = new DatabaseHelper(context);
		this.context = context;
		SharedPreferences prefs =
			context.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
		// An absent key entry reads as empty. On first use 48 random bytes are generated, stored
		// Base64-encoded with a synchronous commit, and used. Replacing or clearing this entry
		// leaves credentials already encrypted with the old key unreadable.
		String klucz = prefs.getString("KLIUCH", "");
		byte[] key;
		if (klucz.length() == 0) {
			SecureRandom random = new SecureRandom();
			key = new byte[48];
			random.nextBytes(key);
			String newKey = Base64.encodeToString(key, Base64.DEFAULT);
			prefs.edit().putString("KLIUCH", newKey).commit();
		} else {
			key = Base64.decode(klucz, Base64.DEFAULT);
		}
		cipher = new AesCipher(key);
	}

	public static final String SERVERS_TABLE = "servers_data";

	public static final String SERVER_ID = "_id";
	public static final String SERVER_NAME = "server_name";
	public static final String DESCRIPTION = "description";
	public static final String USER_NAME = "user_name";
	public static final String PASSWORD = "password";
	public static final String FLAGS = "flags";
	public static final String FILTERS = "filters";
	public static final String UDN = "udn";
	public static final String CONNECTIONS = "connections";
	public static final String ALARM_FILTERS = "alarm_filters";
	public static final String AC_FILTERS = "ac_filters";
	public static final String NOTIFICATIONS_FLAGS = "notifications_flags";
	public static final String ASSIGNED_TO_RECENT = "assigned_to_recent";

	private static final String SERVERS_DATABASE_NAME = "xprotectdata";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored and new versions
	 * on the next open; onUpgrade handles only targets 4 through 9.
	 */
	private static final int SERVERS_DATABASE_VERSION = 9;

	private DatabaseHelper helper = null;

	private AesCipher cipher;
	
    public class DatabaseHelper extends SQLiteOpenHelper {        

    	public DatabaseHelper(Context context) {
            super(context, SERVERS_DATABASE_NAME, null, SERVERS_DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	// Creates the current schema directly, with columns in the same order as COLUMNS so
        	// readServer's positional indexes line up on fresh installs.
        	db.execSQL(
        			"CREATE TABLE " + SERVERS_TABLE + "( " 
        			+ SERVER_ID + " integer primary key autoincrement, " 
        			+ SERVER_NAME + " text not null, "
        			+ DESCRIPTION + " text not null, "
        			+ USER_NAME + " text not null, "
        			+ PASSWORD + " text not null, "
        			+ FLAGS + " integer not null, "
        			+ FILTERS + " text not null, "
        			+ UDN + " text not null, "
        			+ CONNECTIONS + " text not null, "
        			+ ALARM_FILTERS + " text not null, "
        			+ NOTIFICATIONS_FLAGS + " integer not null, "
        			+ ASSIGNED_TO_RECENT + " text not null, "
        			+ AC_FILTERS + " text not null "
        			+ " );"
        	);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each target version first recurses to reach the previous one and then applies its
            // own change. Going from 5 to 9 runs the 6, 7 and 8 steps in that order before the
            // rebuild for 9, and going from 3 to 5 first adds hashcode, then udn.
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion);

            if (newVersion == 4 && oldVersion < 4) {
            	Log.w(TAG, "Updating the old table");
            	db.execSQL(
            			"ALTER TABLE " + SERVERS_TABLE + " " +
            			"ADD COLUMN hashcode INTEGER NOT NULL DEFAULT 0"
            	);
            } else if (newVersion == 5) {
            	if (oldVersion < 4)
            		onUpgrade(db, oldVersion, 4);
            	db.execSQL(
            			"ALTER TABLE " + SERVERS_TABLE + " " +
            			"ADD COLUMN " + UDN + " TEXT NOT NULL DEFAULT ''"
            	);
            } else if (newVersion == 6) {
            	if (oldVersion < 5)
            		onUpgrade(db, oldVersion, 5);            	
            	// The four new columns and the data move form one transaction. If any statement
            	// throws, the exception is printed, the transaction ends without success and rolls
            	// back, and onUpgrade still returns normally.
            	db.beginTransaction();
            	try {
            		db.execSQL(
            				"ALTER TABLE " + SERVERS_TABLE + " " +
            						"ADD COLUMN " + CONNECTIONS + " TEXT NOT NULL DEFAULT ''"
            				);
            		db.execSQL(
            				"ALTER TABLE " + SERVERS_TABLE + " " +
            						"ADD COLUMN " + ALARM_FILTERS + " TEXT NOT NULL DEFAULT ''"
            				);
            		db.execSQL(
            				"ALTER TABLE " + SERVERS_TABLE + " " +
            						"ADD COLUMN " + NOTIFICATIONS_FLAGS + " INTEGER NOT NULL DEFAULT 0"
            				);
            		db.execSQL(
            				"ALTER TABLE " + SERVERS_TABLE + " " +
            						"ADD COLUMN " + ASSIGNED_TO_RECENT + " TEXT NOT NULL DEFAULT ''"
            				);            		
            		// Builds the connections text from the legacy address and port columns. Rows
            		// without flag bit 16 get the port as ConnectionPort and -1 as
            		// ConnectionSecurePort, and rows with the bit get the reverse. For address
            		// host1 and port 80 without the bit, the second inner array holds one object
            		// with host1, 80 and -1.
            		db.execSQL(
			    		"UPDATE "+SERVERS_TABLE+" " +
			    	    "SET "+CONNECTIONS+" = ('[ [], [{ \"ConnectionHost\": \"' || address || '\", "+
			                                      "\"ConnectionPort\": \"' || port || '\", "+
			                                      "\"ConnectionSecurePort\": \"-1\"}] ]') "+
				        "WHERE "+FLAGS+" & 16 = 0");
	            	db.execSQL(
			        	"UPDATE "+SERVERS_TABLE+" " +
			            "SET "+CONNECTIONS+" = ('[ [], [{ \"ConnectionHost\": \"' || address || '\", "+
			                                         "\"ConnectionPort\": \"-1\", "+
			                                         "\"ConnectionSecurePort\": \"' || port || '\"}] ]') "+
			            "WHERE "+FLAGS+" & 16 != 0");
	            	db.setTransactionSuccessful();
            	} catch (Exception e) {
            		e.printStackTrace();
            	} finally {
            		db.endTransaction();
            	}
            } else if (newVersion == 7) {
            	if (oldVersion < 6)
            		onUpgrade(db, oldVersion, 6);
            	db.execSQL(
        			"ALTER TABLE " + SERVERS_TABLE + " " +
        			"ADD COLUMN " + AC_FILTERS + " TEXT NOT NULL DEFAULT ''"
            	);
            } else if (newVersion == 8) {
            	if (oldVersion < 7)
            		onUpgrade(db, oldVersion, 7);
            } else if (newVersion == 9) {
            	if (oldVersion < 8)
            		onUpgrade(db, oldVersion, 8);
            	// Rebuilds the table with exactly the thirteen current columns: they are copied
            	// into a temporary table, servers_data is dropped and recreated, and the rows are
            	// copied back. Any other column, such as hashcode or the address and port read in
            	// the version 6 step, is discarded, while row ids are kept.
            	db.beginTransaction();
            	try {
	            	final String TABLE_BACKUP = "servers_data_backup";
					db.execSQL("CREATE TEMPORARY TABLE " + TABLE_BACKUP + "( " + SERVER_ID
							+ " integer primary key autoincrement, " + SERVER_NAME
							+ " text not null, " + DESCRIPTION + " text not null, "
							+ USER_NAME + " text not null, " + PASSWORD + " text not null, "
							+ FLAGS + " integer not null, " + FILTERS + " text not null, "
							+ UDN + " text not null, " + CONNECTIONS + " text not null, "
							+ ALARM_FILTERS + " text not null, " + NOTIFICATIONS_FLAGS
							+ " integer not null, " + ASSIGNED_TO_RECENT
							+ " text not null, " + AC_FILTERS + " text not null  );");
					db.execSQL("INSERT INTO " + TABLE_BACKUP + " " + "SELECT "
							+ SERVER_ID + ", " + SERVER_NAME + ", " + DESCRIPTION + ", "
							+ USER_NAME + ", " + PASSWORD + ", "
							+ FLAGS + ", " + FILTERS + ", "
							+ UDN + ", " + CONNECTIONS + ", "
							+ ALARM_FILTERS + ", " + NOTIFICATIONS_FLAGS + ", "
							+ ASSIGNED_TO_RECENT + ", " + AC_FILTERS
							+ " FROM " + SERVERS_TABLE);
					db.execSQL("DROP TABLE " + SERVERS_TABLE);
					db.execSQL(
							"CREATE TABLE " + SERVERS_TABLE + "( "
							+ SERVER_ID + " integer primary key autoincrement, "
							+ SERVER_NAME + " text not null, " + DESCRIPTION
							+ " text not null, " + USER_NAME + " text not null, "
							+ PASSWORD + " text not null, "
							+ FLAGS + " integer not null, " + FILTERS + " text not null, "
							+ UDN + " text not null, " + CONNECTIONS + " text not null, "
							+ ALARM_FILTERS + " text not null, "
							+ NOTIFICATIONS_FLAGS
							+ " integer not null, "
							+ ASSIGNED_TO_RECENT + " text not null, "
							+ AC_FILTERS + " text not null "
							+ " );");					
					db.execSQL("INSERT INTO " + SERVERS_TABLE + " " + "SELECT "
							+ SERVER_ID + ", " + SERVER_NAME + ", " + DESCRIPTION + ", "
							+ USER_NAME + ", " + PASSWORD + ", "
							+ FLAGS + ", " + FILTERS + ", "
							+ UDN + ", " + CONNECTIONS + ", "
							+ ALARM_FILTERS + ", " + NOTIFICATIONS_FLAGS + ", "
							+ ASSIGNED_TO_RECENT + ", " + AC_FILTERS
							+ " FROM " + TABLE_BACKUP);
					db.execSQL("DROP TABLE " + TABLE_BACKUP);
            		db.setTransactionSuccessful();
            	} catch (Exception e) {
            		e.printStackTrace();
            	} finally {
            		db.endTransaction();
            	}             	
            } else {
	            // Any target outside 4 to 9, or 4 when the stored version is already 4 or more,
	            // drops the table and recreates it empty, losing all servers.
	            Log.w(TAG, "Deleting the old table");
	            db.execSQL("DROP TABLE IF EXISTS " + SERVERS_TABLE);
	            onCreate(db);
            }
        }
    }

    /**
     * These credentials fill in for a demo row whose stored ones are both null, and they go into
     * the expected row that ensureDemoServer builds.
     */
    private final ServerAddress demoServerAddress;
    private final String demoUserName;
    private final String demoPassword;
    
    public Cursor queryAllServers() {
    	// The first sort key is 0 for rows with flag bit 8 and 1 for the rest, so demo rows come
    	// first, then the others by name and description.
    	Cursor cursor = getDatabase().query(SERVERS_TABLE, COLUMNS, null, null, null, null, "(flags & 8) = 0, server_name,description asc");
    	return cursor;
    }

    public Cursor queryVisibleServers() {
    	// Same ordering by name and description, but rows with flag bit 8 are left out.
    	return getDatabase().query(SERVERS_TABLE, COLUMNS, "(flags & 8) = 0", null, null, null, "server_name,description asc");
    }

    public Cursor queryDuplicateUdns() {
    	// Returns one row per non-empty udn among servers with notification flag bit 1 or 2 set,
    	// together with how many such rows share that udn.
    	return getDatabase().rawQuery("select udn, count(udn)\n" +
                "  from " + SERVERS_TABLE + "\n"+
                "  where udn !='' AND (notifications_flags & 3)!=0 "+
                " group by udn\n" +
                "  having count(udn) > 0", null);
    }

    public ServerInfo readServer(Cursor cursor) {
        // The cursor must already be on a row. Empty credential columns stay empty and are not
        // passed to the cipher.
        long id = cursor.getLong(0);
        String name = cursor.getString(1);
        String description = cursor.getString(2);
        String userName = cursor.getString(3), password;
        if (userName.length() != 0)
        	userName = cipher.decrypt(userName);
        password = cursor.getString(4);
        if (password.length() != 0)
        	password = cipher.decrypt(password);
        int flags = cursor.getInt(5);
        String filters = cursor.getString(6);
        // flag 8 marks the demo server
        if ((flags & 8) != 0) {
        	// Demo defaults replace the credentials only when both are null.
        	if (userName == null && password == null) {
        		userName = demoUserName;
        		password = demoPassword;
        	}
        	// A demo row always shows the localized name and description, whatever text is stored.
        	name = context.getString(R.string.demo_server_name);
        	description = context.getString(R.string.demo_server_description);
        }
        String udn = cursor.getString(7);
        String connections = cursor.getString(8);
        String alarmFilters = cursor.getString(9);
        int notificationsFlags = cursor.getInt(10);
        String assignedToRecent = cursor.getString(11);
        String acFilters = cursor.getString(12);
        return new ServerInfo(
        		id,
        		name, description,
        		userName, password, flags, filters, udn, connections,
        		alarmFilters, acFilters, notificationsFlags, assignedToRecent);
	}

    //** Server CRUD operations
	public long insertServer(ServerInfo server) {
		// Inserts every column except the autoincrement id, ignoring the id held in the
		// ServerInfo. It returns the new row id from executeInsert, or -1 on failure. Credentials
		// are always encrypted here, while updateServer writes empty strings when there are none.
		SQLiteDatabase database = getDatabase();
		SQLiteStatement statement = database.compileStatement(
				"INSERT INTO " + SERVERS_TABLE + "(" + 
				SERVER_NAME +", " + DESCRIPTION + ", " + USER_NAME + ", " + PASSWORD+ ", " + FLAGS + ", " + FILTERS + ", " + UDN+ ", " + CONNECTIONS+ ", " + ALARM_FILTERS+ ", " + NOTIFICATIONS_FLAGS+ ", " + ASSIGNED_TO_RECENT+ ", " + AC_FILTERS+ ") " + 
				"VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");
		AesCipher cipher = getCipher();
        statement.bindString(1, server.getName());
        statement.bindString(2, server.getDescription());
        statement.bindString(3, cipher.encrypt(server.getUserName()));
        statement.bindString(4, cipher.encrypt(server.getPassword()));
        statement.bindLong(5, server.getFlags());
        statement.bindString(6, server.getFilters());
        statement.bindString(7, server.getUdn());
        statement.bindString(8, server.getConnections());
        statement.bindString(9, server.getAlarmFilters());
        statement.bindLong(10, server.getNotificationsFlags());
        statement.bindString(11, server.getAssignedToRecent());
        statement.bindString(12, server.getAcFilters());
        long rowsAdded = statement.executeInsert();
        statement.close();
        return rowsAdded;
	}
	
	/**
	 * Rereads every row and writes back only those reported as dirty, clearing the mark before
	 * updateServer stores the row.
	 */
	public void saveDirtyServers() {
		Cursor cursor = queryAllServers();
		if (cursor != null) {
			cursor.moveToFirst();
			ServerInfo server;
			while (cursor.isAfterLast() == false) {
				server = readServer(cursor);
				if (server.isDirty()) {
					server.clearDirty();
					updateServer(server);
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
	}
	private AesCipher getCipher() {
		return cipher;
	}
	/**
	 * queryServerById has already moved to the first row, so a match is read directly. An unknown
	 * id yields null, and an opened cursor is closed either way.
	 */
	public ServerInfo getServer(long rowId) {
		Cursor cursor = queryServerById(rowId);
		ServerInfo server = null;
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0)
					server = readServer(cursor);
			} finally {
				if (!cursor.isClosed())
					cursor.close();
			}
		}
		return server;
	}

    private static final String[] COLUMNS = new String[] {
		SERVER_ID, SERVER_NAME, DESCRIPTION, USER_NAME, PASSWORD, FLAGS, FILTERS, UDN,
		CONNECTIONS, ALARM_FILTERS, NOTIFICATIONS_FLAGS, ASSIGNED_TO_RECENT, AC_FILTERS };

    /**
     * Positions the cursor on its first row so callers can read it at once; for an unknown id the
     * cursor is empty.
     */
    public Cursor queryServerById(long id) {
        Cursor c = getDatabase().query(SERVERS_TABLE, COLUMNS, SERVER_ID + "=?", new String[] { String.valueOf(id) }, null, null, null);
    	c.moveToFirst(); return c;
    }

    public Cursor queryServerByUdn(String udn) {
        Cursor c = getDatabase().query(SERVERS_TABLE, COLUMNS, UDN + "=?", new String[] { udn }, null, null, null);
    	c.moveToFirst(); return c;
    }

	/**
	 * SQLiteOpenHelper opens the database on first use, running onCreate or onUpgrade then, and
	 * returns the same open instance afterwards until close.
	 */
	public SQLiteDatabase getDatabase() {
		return helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	public void updateServer(ServerInfo server) {
		ContentValues args = new ContentValues();
		args.put(SERVER_NAME, server.getName());
		args.put(DESCRIPTION, server.getDescription());
		if (server.hasCredentials()) {
			AesCipher cipher = getCipher();
			args.put(USER_NAME, cipher.encrypt(server.getUserName()));
			args.put(PASSWORD, cipher.encrypt(server.getPassword()));
		} else {
			args.put(USER_NAME, "");
			args.put(PASSWORD, "");
		}
		// Only the low twelve bits of the flags are stored, so 0x1018 is saved as 0x018 and the
		// higher bits are gone on the next readServer.
		args.put(FLAGS, server.getFlags() & 0xfff);
		args.put(FILTERS, server.getFilters());
		args.put(UDN, server.getUdn());
		args.put(CONNECTIONS, server.getConnections());
		args.put(ALARM_FILTERS, server.getAlarmFilters());
		args.put(NOTIFICATIONS_FLAGS, server.getNotificationsFlags());
		args.put(ASSIGNED_TO_RECENT, server.getAssignedToRecent());
		args.put(AC_FILTERS, server.getAcFilters());
		// Matches by id; if no row has that id, nothing is written.
		getDatabase().update(SERVERS_TABLE, args, SERVER_ID + "=?", new String[]{String.valueOf(server.getId())});		
	}

	public void deleteServer(long rowId) {
        getDatabase().delete(SERVERS_TABLE, SERVER_ID + "=?", new String[]{String.valueOf(rowId)});
	}

	/**
	 * Returns null only when the cursor is null. Otherwise it returns a list, possibly empty, of
	 * the servers reporting isNotifiable, in queryAllServers order.
	 */
	public Collection<ServerInfo> getNotifiableServers() {
		Cursor cursor = queryAllServers();
		if (cursor != null) {
			Collection<ServerInfo> result = new ArrayList<ServerInfo>();
			cursor.moveToFirst();
			ServerInfo server;
			while (!cursor.isAfterLast()) {
				server = readServer(cursor);
				if (server.isNotifiable())
					result.add(server);
				cursor.moveToNext();
			}
			cursor.close();
			return result;
		}
		return null;
	}
	
	public void ensureDemoServer() {
		// When the resource flag disables the demo server, nothing happens and any existing demo
		// row is left as it is.
		if (!context.getResources().getBoolean(R.bool.oem_enable_demo_server)) return;
        // Flag bit 16 is added only when the demo address can build a URL with the true argument.
        // The base value 0xd sets bits 1, 4 and 8, the last marking the row as demo.
        boolean addDemoServer = demoServerAddress.buildUrl(true) != null;
        final ServerInfo demoServer = new ServerInfo(
        		0, context.getString(R.string.demo_server_name_non_localized), context.getString(R.string.demo_server_description_non_localized),
        		demoUserName, demoPassword, (addDemoServer ? 16 : 0)
        		| 0xd, "",
        		"", null, "", "", 1, "");
        ArrayList<ServerAddress> addresses = new ArrayList<ServerAddress>(1);
        addresses.add(demoServerAddress);
        demoServer.setAddresses(addresses);
        // The scan stops at the first demo row, and readServer has already replaced that row's
        // name and description with localized text. With no demo row, the expected one is
        // inserted. Otherwise the row is rewritten under its existing id only when isSameAs
        // reports a difference.
        Cursor cursor = queryAllServers();
        boolean demoFound = false;
        ServerInfo server = null;
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast() && !demoFound) {
            	server = readServer(cursor);
            	if (server.isDemo())
            		demoFound = true;
                cursor.moveToNext();
            }
            cursor.close();
        }
        if (!demoFound)
        	insertServer(demoServer);
        else {
        	if (!demoServer.isSameAs(server)) {
	        	ServerInfo update = new ServerInfo(
	        			server.getId(), demoServer.getName(), demoServer.getDescription(),
	        			demoServer.getUserName(), demoServer.getPassword(),
	        			demoServer.getFlags(), demoServer.getFilters(),
	        			demoServer.getUdn(), demoServer.getConnections(),
	        			demoServer.getAlarmFilters(), demoServer.getAcFilters(),
	        			demoServer.getNotificationsFlags(), demoServer.getAssignedToRecent());
	        	updateServer(update);
        	}
        }
	}
	
	public boolean needsSetup() {
		// Returns false for an empty table or one holding only a demo row. It returns true
		// otherwise, including for a null cursor or any table with two or more rows.
		boolean result = true;
		// we don't need to do the setup when the database is empty
		// or only contains demo server
        Cursor cursor = queryAllServers();
        if (cursor != null) {
	        if (cursor.getCount() == 0)
	        	result = false;
	        else if (cursor.getCount() == 1) {
	        	cursor.moveToFirst();
	        	ServerInfo server = readServer(cursor);
	        	if (server.isDemo())
	        		result = false;
	        }
	        cursor.close();
        }
        return result;
	}
	
	public long findDemoServerId() {
        // Returns the id of the first demo row in queryAllServers order, or -1 when none exists.
        long id = -1;
        Cursor cursor = queryAllServers();
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
            	ServerInfo server = readServer(cursor);
            	if (server.isDemo()) {
            		id = server.getId();
            		break;
            	}
                cursor.moveToNext();
            }
            cursor.close();
        }
        return id;
	}
}
