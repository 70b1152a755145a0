/*
 * Shows the saved servers as a list backed by a repository cursor and drives connections to them
 * through the static ConnectionManager, whose status messages reach messageHandler only while the
 * activity is resumed. onCreate loads preferences and builds the list. It then routes the
 * launching intent to push handling, to deep-link handling, or to a welcome or splash screen;
 * onActivityResult turns the result of that screen into discovery, a consent form or an
 * auto-login. Push intents either show an alarm at once or connect first and leave the alarm id in
 * the application, and the 'connected' message then opens it. Server registrations that could not
 * be removed from the push service are kept as id-to-retries pairs, persisted through the
 * application and retried on every start.
 */
package com.velvoza.ltsb.ux;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.iid.FirebaseInstanceId;
import com.velvoza.ltsb.ConnectionManager;
import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.ServerInfo;
import com.velvoza.ltsb.ServerRepository;
import com.velvoza.ltsb.addressbook.ServerInfoCallback;
import com.velvoza.ltsb.addressbook.ServerInfoFetcher;
import com.velvoza.ltsb.pushnotifications.PushRegistrationThread;
import com.velvoza.xpmobilesdk.OperationResult;
import com.velvoza.ltsb.ConnectivityStateReceiver;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ListActivity with all servers from database.
 */

public class ServerListActivity extends LocalizedListActivity implements AdapterView.OnItemClickListener {
    /**
     * Tag used for every debug log line written by this activity.
     */
    private static final String logTag = ServerListActivity.class.getSimpleName();

    /**
     * Set in onCreate after the task-root check; most methods dereference it, so they depend on
     * onCreate having got past that check.
     */
    private MainApplication app = null;

    /**
     * Created once in onCreate, queried by every list rebuild and lookup, and closed in onDestroy.
     */
    private ServerRepository serverDatabase;
    /**
     * Cursor behind the current list adapter; releaseResources unmanages and closes the old one
     * before it assigns a new query result.
     */
    private Cursor serverCursor;

    /**
     * Push registration token, read from preferences the first time unregisterFromCloud needs it
     * and then reused by every later call and its threads.
     */
    private String registrationId;
    /**
     * Alarm or event id from the last push intent; handlePushIntent copies it into the application
     * when the alarm must wait for a connection.
     */
    private String pendingAlarmId;
    /**
     * Maps a server UDN to its remaining unregister retries. Example: the persisted string
     * "a,3;b,10" loads as {a=3, b=10}. It is changed only inside blocks synchronized on this
     * activity and is written back through saveServerListToDelete after each change.
     */
    private HashMap<String, Integer> pendingUnregisterRetries = new HashMap<>();

    /**
     * True when onCreate finished this instance because it was not the task root; onResume then
     * returns early and onDestroy does not disconnect the servers, which this instance never
     * touched.
     */
    private boolean finishingAsNonRoot = false;

    /**
     * Held from the moment a menu action starts until the next onResume, so repeated taps while
     * the target screen opens do nothing.
     */
    private ReentrantLock menuLock = new ReentrantLock();

    /**
     * Controller for the connectivity banner.
     */
    private ConnectionBannerController connectionBanner;

    /**
     * Static, so the flag outlives this instance; resetAndRefresh sets it and onBackPressed
     * consumes it.
     */
    private static boolean pendingReset = false;

    /**
     * Handles messages sent by ConnectionManager
     */
    private Handler messageHandler = new Handler() {

        // Every message first redraws the visible rows, then acts on msg.what; codes not listed
        // fall through to default and only get the redraw.
        @Override
        public void handleMessage(Message msg) {

            if (getListView() != null) {
                refreshList();
            }

            switch (msg.what) {

                // The certificate travels in obj, and the server id and address in the data
                // bundle. Without a bundle the dialog receives id -1 and a null address.
                case 4:
                    LogHelper.logDebug(logTag, "Received 'check certificate' message");
                    X509Certificate cert = (X509Certificate) msg.obj;
                    long serverId = -1;
                    String serverUdn = null;
                    Bundle data = msg.getData();
                    if (data != null) {
                        serverId = data.getLong("ServerId");
                        serverUdn = data.getString("ServerAddress");
                    }
                    ConnectionManager.showCertificateDialog(ServerListActivity.this, serverId, serverUdn, cert);
                    break;

                case 0:
                    LogHelper.logDebug(logTag, "Received 'connected' message");
                    // Acts only when a session with info exists. Clearing the click listener
                    // ignores further list taps until onResume sets it again.
                    if (app.getSession() != null && app.getSession().getInfo() != null) {
                        getListView().setOnItemClickListener(null);
                        Intent intent = new Intent(ServerListActivity.this, MainSpinnerActivity.class);
                        app.refreshStreamFiles();
                        new PushRegistrationThread(app).start();
                        // A stored alarm id takes precedence over the main screen. It is cleared
                        // together with its filter, so a later connection opens the plain main
                        // screen.
                        if (app.getLastAlarmId() != null) {
                            LogHelper.logDebug(logTag, "Opening pending alarm: " + app.getLastAlarmId());
                            app.showAlarm(ServerListActivity.this, app.getLastAlarmId(), app.getAlarmFilter());
                            app.setLastAlarmId(null);
                            app.setAlarmFilter(0);
                        } else {
                            startActivity(intent);
                        }
                    }
                    break;

                case 5:
                    Toast.makeText(ServerListActivity.this,
                            getString(R.string.msg_invalid_certificate), Toast.LENGTH_SHORT).show();
                    break;

                case 1:
                    Toast.makeText(ServerListActivity.this,
                            getString(R.string.msg_error_connecting), Toast.LENGTH_SHORT).show();
                    break;

                case 3:
                    // obj must be the ServerInfo the login failed for; its id lets the login
                    // screen reopen that server with the wrong-credentials flag set.
                    ServerInfo serverInfo = (ServerInfo) msg.obj;
                    Intent loginIntent = new Intent(ServerListActivity.this,
                            LoginActivity.class);
                    loginIntent.putExtra("ServerId", serverInfo.getId());
                    loginIntent.putExtra("WrongCredentials", true);
                    startActivity(loginIntent);
                    break;

                case 7:
                    Toast.makeText(ServerListActivity.this,
                            getString(R.string.msg_connect_cancelled), Toast.LENGTH_SHORT).show();
                    break;

                case 2:
                    LogHelper.logDebug(logTag, "Received 'disconnected' message");
                    break;
                case 12:
                    Toast.makeText(ServerListActivity.this,
                            getString(R.string.msg_no_valid_connections), Toast.LENGTH_SHORT).show();
                    break;
                case 11:
                    Toast.makeText(ServerListActivity.this,
                            getString(R.string.msg_access_denied), Toast.LENGTH_SHORT).show();
                    break;
                case 9:
                    LogHelper.logDebug(logTag, "Received 'connecting' message");
                    refreshList();
                    break;
                case 10:
                    LogHelper.logDebug(logTag, "Received 'eula not accepted' message");
                    ConnectionManager.showEulaNotAccepted(ServerListActivity.this);
                    break;
                case 14:
                    Toast.makeText(ServerListActivity.this, getString(
                            R.string.msg_only_secondstep_auth_users_accepted),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 19:
                    Toast.makeText(ServerListActivity.this, getString(
                            R.string.msg_mobile_clients_not_allowed),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 17:
                    Toast.makeText(ServerListActivity.this, getString(
                            R.string.msg_abs_check_server),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 18:
                    Toast.makeText(ServerListActivity.this, getString(
                            R.string.msg_abs_smartconnect_disabled),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 16:
                    Toast.makeText(ServerListActivity.this, getString(
                            R.string.msg_abs_check_network),
                            Toast.LENGTH_SHORT).show();
                    break;

                case 101:
                    // Scroll to connected or connecting item
                    for (int i = 0; i < getListView().getCount(); i++) {
                        long serverItemId = getListView().getItemIdAtPosition(i);
                        if (ConnectionManager.isConnected(serverItemId) || ConnectionManager.isConnecting(serverItemId)) {
                            getListView().setSelection(i);
                            break;
                        }
                    }
                    break;

                case 22:
                    MainApplication.showServerDialog(ServerListActivity.this);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-root instance finishes before any setup, so only the root instance owns the list
        // and the connections.
        if (!this.isTaskRoot()) {
            finishingAsNonRoot = true;
            finish();
            return;
        }

        // Permits every StrictMode check on this thread (onCreate runs on the main thread), so
        // disk or network work done on it later is not reported.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        try {
            // Asks Google Play services to update the security provider if needed; both failure
            // types are only printed, and startup continues without the update.
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException el) {
            el.printStackTrace();
        }

        setContentView(R.layout.main_server_list);

        setSupportActionBar((Toolbar) findViewById(R.id.action_bar));
        getSupportActionBar().setTitle(R.string.tab_access);

        // Initialize application.
        app = (MainApplication) getApplication();
        app.loadPreferences(getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE));
        app.setCurrentActivity(this);
        app.initializeDefaults();

        ConnectionManager.initialize((MainApplication) getApplication());

        connectionBanner = new ConnectionBannerController(this);

        // Init database adapter.
        if (serverDatabase == null) {
            serverDatabase = new ServerRepository(this);
        }

        // Runs before the first query, so any row it adds is already part of the cursor built
        // next.
        serverDatabase.ensureDemoServer();

        // Fill list with servers information
        releaseResources();

        // releaseResources always leaves a freshly queried cursor in serverCursor, so it is
        // non-null when the count is cached here.
        app.setCachedServerCount(serverCursor.getCount());

        registerForContextMenu(getListView());

        // Connect to server by tapping item
        getListView().setOnItemClickListener(this);

        // The push flag wins over a VIEW deep link. The welcome or splash screen is shown only on
        // a fresh start, so an activity recreated with saved state does not show it again.
        Boolean invokedFromPush = getIntent().getBooleanExtra("com.velvoza.InvokedFromPush", false);

        if (invokedFromPush) {
            handlePushIntent(getIntent());
        } else if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            handleDeepLink(getIntent().getData());
        } else if (savedInstanceState == null) {
            // The welcome screen needs both the repository not needing setup and the resource
            // flag; request code 2 or 3 selects the branch taken in onActivityResult.
            if ((!serverDatabase.needsSetup() && getResources().getBoolean(R.bool.oem_enable_welcome_screen))) {
                // Show welcome screen.
                startActivityForResult(new Intent(this, WelcomeScreenActivity.class), 2);
            } else {
                // Show splash screen
                startActivityForResult(new Intent(this, SplashScreenActivity.class), 3);
            }
        }

        if (app.isAutoLoginEnabled()) {
            // The returned token is discarded; the call is made only when auto-login is enabled.
            FirebaseInstanceId.getInstance().getToken();
        }

        // Load registrations which could not be unregistered from the FCM
        // service
        if (!app.getServerListToDelete().equals("")) {
            // Entries are separated by ';' and each is "udn,retries". An entry without a comma
            // throws ArrayIndexOutOfBoundsException, and a non-numeric count throws
            // NumberFormatException, so an unexpected stored string stops onCreate here.
            String[] tokens = app.getServerListToDelete().split(";");
            for (int i = 0; i < tokens.length; i++) {
                String[] serverIdRetries = tokens[i].split(",", -1);
                pendingUnregisterRetries.put(serverIdRetries[0], Integer.valueOf(serverIdRetries[1]));
            }
        }

        // Try deleting the registrations again. In case of failure they are
        // saved once more
        for (Map.Entry<String, Integer> entry : new HashMap<>(pendingUnregisterRetries).entrySet()) {
            unregisterFromCloud(entry.getKey());
        }

        // The add-server button is hidden purely by a resource flag; startServerDiscovery stays
        // reachable through the welcome screen result.
        if (!getResources().getBoolean(R.bool.oem_enable_add_server)) {
            findViewById(R.id.add_server_button).setVisibility(View.GONE);
        }

    }

    /**
     * Needs "Connections" as an array plus "UDN" and "ServerName" strings. A missing key raises
     * JSONException before anything is inserted and ends in the error toast. On success it inserts
     * through a short-lived repository, then rebuilds the cursor and adapter so the new row
     * appears.
     */
    private void addServerFromJson(JSONObject serverJson) {
        LogHelper.logDebug(logTag, "Add server: " + serverJson.toString());
        try {
            JSONArray connections = serverJson.getJSONArray("Connections");
            List<String> endpoints = new ArrayList<>();
            for (int i = 0; i < connections.length(); i++) {
                endpoints.add(connections.getString(i));
            }
            ServerInfo newServer = new ServerInfo(serverJson.getString("UDN"),
                    serverJson.getString("ServerName"), "", endpoints);

            ServerRepository db = new ServerRepository(this);
            db.insertServer(newServer);
            db.close();
            releaseResources();
            refreshList();
            Toast.makeText(this, getString(R.string.msgServerAdded, newServer.getName()), Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.errorUnableToAddServer, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The link must carry a serverid query parameter of exactly 36 characters, the length of a
     * UUID in its usual text form. Anything else gives the error toast without any fetch.
     */
    private void handleDeepLink(Uri data) {
        if (data == null) {
            return;
        }
        LogHelper.logDebug(logTag, "Opened from link: " + data.toString());

        final String serverId = data.getQueryParameter("serverid");

        if (serverId == null || serverId.length() != 36) {
            Toast.makeText(this, R.string.errorUnableToAddServer, Toast.LENGTH_LONG).show();
            return;
        }

        SharedPreferences preferences = getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE);
        // May be null when no client id has been stored; it is passed to the fetcher as is.
        String clientId = preferences.getString("PushNotifications_APPUUID", null);

        // The callback checks the local repository for the requested UDN. A match leads to a
        // confirmation dialog before adding, so a duplicate is added only if the user accepts.
        ServerInfoFetcher.fetchAsync(this, clientId, serverId, new ServerInfoCallback() {
            @Override
            public void onResult(final JSONObject serverInfo, OperationResult error) {
                if (error != null) {
                    Toast.makeText(ServerListActivity.this, R.string.errorUnableToAddServer, Toast.LENGTH_LONG).show();
                    return;
                }

                // The duplicate check uses the id from the link, not the UDN returned in the
                // fetched JSON.
                Cursor udnCursor = serverDatabase.queryServerByUdn(serverId);
                boolean duplicateUdn = udnCursor.getCount() > 0;
                udnCursor.close();
                if (duplicateUdn) {
                    // Duplicate server, display an alert
                    try {
                        // A missing ServerName in the fetched JSON fails while the title is built,
                        // so no dialog appears and the error toast is shown.
                        new AlertDialog.Builder(ServerListActivity.this).setTitle(getString(R.string.titleAddDuplicateServer)
                                + "\n" + serverInfo.getString("ServerName"))
                                .setMessage(R.string.dlgAddDuplicateServer)
                                .setNegativeButton(R.string.dlgCancelBtn, null)
                                .setPositiveButton(R.string.dlgOKBtn,
                                        new AlertDialog.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The add is posted to the UI thread because it
                                                // rebuilds the list adapter.
                                                runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        // serverInfo is final so this inner callback can use
                                                        // the JSON fetched above.
                                                        addServerFromJson(serverInfo);
                                                    }
                                                });
                                            }
                                        }).setCancelable(true).show();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(ServerListActivity.this, R.string.errorUnableToAddServer, Toast.LENGTH_LONG)
                                .show();
                    }

                } else {
                    addServerFromJson(serverInfo);
                }

            }
        });
    }

    /**
     * Expects non-null extras. The order of branches decides the outcome: no server id, then no
     * alarm id, then the alarm belongs to the current connection, otherwise reconnect to the
     * alarm's server.
     */
    private void handlePushIntent(Intent invokingIntent) {
        LogHelper.logDebug(logTag, "Invoked from Push");
        // Push notification opened activity.
        // Is user connected to the server?
        Bundle extras = invokingIntent.getExtras();
        // The id is read from eventId, or from alarmId when eventId is missing.
        if (extras.getString("eventId") == null) {
            // eventId takes priority; alarmId is only read when eventId is absent, and both may be
            // absent.
            pendingAlarmId = extras.getString("alarmId");
        } else {
            pendingAlarmId = extras.getString("eventId");
        }

        String serverIdFromIntent = extras.getString("serverId");
        int sourceType = 0;
        if (extras.getString("sourceType") != null) {
            // sourceType defaults to 0 when absent; a non-numeric value throws
            // NumberFormatException.
            sourceType = Integer.valueOf(extras.getString("sourceType"));
        }

        // Without a server id the alarm can only be opened on whatever connection already exists.
        // Example: serverId "", connected, alarmId "x" opens alarm x there.
        if (serverIdFromIntent == null || serverIdFromIntent.equals("")) {
            // Empty server ID.
            if (!app.isConnected()) {
                Toast.makeText(this, R.string.cannot_open_notification,
                        Toast.LENGTH_SHORT).show();
            } else {
                // This is an anonymous notification, but we happen to be connected
                app.showAlarm(this, pendingAlarmId, sourceType);
            }
        } else if (pendingAlarmId == null || pendingAlarmId.equals("")) {
            // With no alarm id only source type 0 is accepted, and only to check that the server
            // is still saved; an unknown server gets its cloud registration removed.
            if (sourceType != 0) {
                Toast.makeText(this, R.string.cannot_open_notification, Toast.LENGTH_SHORT).show();
            } else {
                // No action, but check to see whether the server is saved anywhere
                ServerInfo server = findServerById(serverIdFromIntent);
                if (server == null) {
                    Toast.makeText(this, R.string.cannot_process_notification, Toast.LENGTH_SHORT).show();
                    // The server was not found in the database.
                    // Try to disable this registration in the cloud.
                    unregisterFromCloud(serverIdFromIntent);
                }
            }
        } else if (app.isConnected()
                && app.getSession() != null
                && app.getSession().getInfo() != null
                && app.getSession().getInfo().getUdn().equalsIgnoreCase(serverIdFromIntent)
                && ConnectionManager.getCurrentServer() != null
                && ConnectionManager.getCurrentServer().getUdn().equalsIgnoreCase(serverIdFromIntent)) {
            // The alarm belongs to the server currently connected to.
            app.showAlarm(this, pendingAlarmId, sourceType);
        } else {
            // The alarm belongs to another server, maybe the wrong one to
            // which we currently are connected.
            ConnectionManager.cancelConnection();

            // Reached when the alarm names a server other than the current session, or when there
            // is no session. The connection attempt in progress is cancelled first, then the
            // server is looked up by UDN.
            ServerInfo server = findServerById(serverIdFromIntent);

            if (server != null) {
                // connectToServer clears the last alarm id and filter, so they are stored after
                // the call; the 'connected' message later opens the alarm from them.
                connectToServer(server.getId());
                // Open alarm later when server is connected
                app.setLastAlarmId(pendingAlarmId);
                app.setAlarmFilter(sourceType);
            } else {
                Toast.makeText(this, R.string.cannot_process_notification,
                        Toast.LENGTH_SHORT).show();
                unregisterFromCloud(serverIdFromIntent);
            }
        }
    }

    @Nullable
    private ServerInfo findServerById(String serverIdFromIntent) {
        Cursor cursor = serverDatabase.queryServerByUdn(serverIdFromIntent);
        ServerInfo server = null;
        if (cursor.getCount() > 0) {
            server = serverDatabase.readServer(cursor);
        }
        cursor.close();
        return server;
    }

    /**
     * Callers use this to rebuild the list: the old cursor is unmanaged and closed, and a new
     * query and adapter are installed. Visible servers are queried only when the repository needs
     * setup and the application hides the demo server; every other case lists all servers.
     */
    public void releaseResources() {
        // release cursor
        if (serverCursor != null) {
            stopManagingCursor(serverCursor);
            serverCursor.close();
            serverCursor = null;
        }

        if (serverDatabase.needsSetup() && app.isHideDemoServer()) {
            serverCursor = serverDatabase.queryVisibleServers();
        } else {
            serverCursor = serverDatabase.queryAllServers();
        }
        // Managed so the activity lifecycle handles the cursor until the next rebuild unmanages
        // it.
        startManagingCursor(serverCursor);
        setListAdapter(new ServerListAdapter(this, serverCursor, R.layout.server_list_item));
    }

    @Override
    protected void onStop() {
        // Only delegates to the framework.
        super.onStop();
    }

    /**
     * The demo server cannot be edited. Request code 1 makes onActivityResult clear the pending
     * reset and rebuild the list when the form returns.
     */
    protected void openServerDetails(long serverId) {
        ServerInfo server = serverDatabase.getServer(serverId);
        if (server.isDemoServer()) {
            return;
        }
        startActivityForResult(new Intent().setAction(Intent.ACTION_EDIT)
                .setClass(this, ServerDetailsForm.class)
                .putExtra(Intent.EXTRA_UID, serverId), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // onPause cleared the reference while the child screen was in front, so it is restored
        // before any branch runs.
        app.setCurrentActivity(this);
        switch (requestCode) {
            case 3: {
                // Attempt auto-login
                if (app.isConsentFormEnabled() && (app.getAnalyticsMode() == -1 || app.getAnalyticsMode() == -2)) {

                    startActivityForResult(new Intent(this, ConsentFormActivity.class), 4);
                } else {
                    attemptAutoLogin();
                }
                break;
            }
            case 2: {
                // Has the user tapped button
                if (resultCode == 1) { // connect to the demo server.
                    long demoServerId = serverDatabase.findDemoServerId();
                    if (demoServerId >= 0) {
                        connectToServer(demoServerId);
                    }
                } else if (resultCode == 2) { // Add Server screen.
                    startServerDiscovery();
                }
                break;
            }
            case 4: {
                attemptAutoLogin();
                break;
            }
            case 1:
                // Code 1 comes from both the details form and discovery. The pending reset is
                // cleared without disconnecting, then the cursor is re-queried.
                resetAndRefresh(false);
                releaseResources();
                break;
            default:
                break;
        }
    }

    /**
     * @return the pendingReset
     */
    public static boolean isPendingReset() {
        return pendingReset;
    }

    /**
     * @param pendingReset the pendingReset to set
     */
    public static void setPendingReset(boolean pendingReset) {
        ServerListActivity.pendingReset = pendingReset;
    }

    /**
     * true disconnects every server and marks a pending reset; false only clears the flag. Both
     * redraw the rows.
     */
    public void resetAndRefresh(boolean resetRequestCameras) {
        if (resetRequestCameras) {
            ConnectionManager.disconnectAll();
        }
        setPendingReset(resetRequestCameras);
        refreshList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.serverlist_menu, menu);

        // Assumes the inflated menu has at least one item; the first one gets the white icon.
        Drawable wrappedDrawable = getResources().getDrawable(R.drawable.menu_white);
        menu.getItem(0).setIcon(wrappedDrawable);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        switch (item.getItemId()) {
            case R.id.item_about:
                // The lock is only released in onResume, so once an action has taken it, later
                // taps are ignored until this activity resumes.
                if (tryAcquireMenuLock()) {
                    Intent settingsIntent = new Intent();
                    settingsIntent.setClass(this, SettingsDetailsActivity.class);
                    settingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    settingsIntent.putExtra("SettingsId", 0);
                    settingsIntent.putExtra("SettingsTitle", getString(R.string.lbl_about_client));
                    startActivity(settingsIntent);
                }
                return true;
            case R.id.item_settings_page:
                if (tryAcquireMenuLock()) {
                    startActivity(new Intent(this, SettingsPage.class));
                }
                return true;
            case R.id.item_milestone:
                if (tryAcquireMenuLock())
                    app.openHelpLink();
                return true;
        }
        // Unknown item ids are also reported as handled.
        return true;
    }

    protected boolean tryAcquireMenuLock() {
        LogHelper.logDebug(logTag, "AB Menu action isLocked: " + menuLock.isLocked() + ".");
        // ReentrantLock.tryLock succeeds again for the thread that already holds it, and menu
        // callbacks all run on the main thread. The isLocked check is what makes a second tap
        // fail.
        return !menuLock.isLocked() && menuLock.tryLock();
    }

    protected void releaseMenuLock() {
        try {
            // unlock from a thread that does not hold the lock throws
            // IllegalMonitorStateException; any such exception is swallowed, so release never
            // fails the caller.
            if (menuLock.isLocked()) {
                LogHelper.logDebug(logTag, "AB Menu action release lock.");
                menuLock.unlock();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Cancels a pending attempt and drops every connection before discovery; request code 1
     * rebuilds the list on return.
     */
    private void startServerDiscovery() {
        if (ConnectionManager.isConnecting()) {
            ConnectionManager.cancelConnection();
        }
        ConnectionManager.disconnectAll();
        startActivityForResult(new Intent(this, ServerDiscoveryActivity.class), 1);
    }

    private void onServerItemSelected(View view, long id) {
        // Tapping the connected server opens the main screen. Tapping another server while
        // connected, or any server while connecting, only cancels; a new connection starts only
        // when nothing is connected or connecting.
        if (ConnectionManager.isConnected(id)) {
            startActivity(new Intent(this, MainSpinnerActivity.class));
        } else if (ConnectionManager.isConnected() && !ConnectionManager.isConnected(id)) {
            ConnectionManager.cancelConnection();
        } else if (ConnectionManager.isConnecting()) {
            ConnectionManager.cancelConnection();
        } else {
            connectToServer(id);
        }
    }

    @Override
    public void onDestroy() {
        // A non-root instance never connected anything, so it leaves the connections of the root
        // instance alone.
        if (!finishingAsNonRoot) {
            ConnectionManager.disconnectAll();
        }

        // Release database adapter if it is initialized.
        if (serverDatabase != null) {
            serverDatabase.close();
        }

        clearActivityReference();

        super.onDestroy();
    }

    private void clearActivityReference() {
        // Forget current activity
        if (app != null && this.equals(app.getCurrentActivity())) {
            app.setCurrentActivity(null);
        }
    }

    /**
     * Nothing happens when no server is notifiable. With more than one, the last connected server
     * is preferred only if the set contains it. Example: three suitable servers and last id 7 not
     * among them falls back to the first one the iterator returns.
     */
    private void attemptAutoLogin() {
        LogHelper.logDebug(logTag, "Attempting auto-login...");
        Collection<ServerInfo> suitableServers = serverDatabase.getNotifiableServers();

        if (!suitableServers.isEmpty()) {
            ServerInfo server = null;
            if (suitableServers.size() > 1) {
                long lastConnected = ConnectionManager.getLastConnectionId();
                if (lastConnected >= 0) {
                    server = serverDatabase.getServer(lastConnected);
                    if (!suitableServers.contains(server)) {
                        server = null;
                    }
                }
            }
            if (server == null) {
                LogHelper.logDebug(logTag, "... will connect to the first suitable server");
                server = suitableServers.iterator().next();
            }
            connectToServer(server.getId());
        }
    }

    @Override
    public void onPause() {
        // From here on, ConnectionManager messages are not handled and the banner stops until
        // onResume adds them back.
        clearActivityReference();
        super.onPause();
        ConnectionManager.removeHandler(messageHandler);
        connectionBanner.stop();
    }

    @Override
    public void onResume() {
        getListView().setOnItemClickListener(this);

        // The flag is cleared before the launch intent starts, so the restart happens once.
        // CLEAR_TOP and the ResetNeeded extra make onNewIntent recreate the activity.
        boolean needsReset = app.getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE).getBoolean("NeedsReset",
                false);
        if (needsReset) {
            Intent mStartActivity = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mStartActivity.putExtra("ResetNeeded", true);

            SharedPreferences pref = getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean("NeedsReset", false);
            edit.apply();

            startActivity(mStartActivity);

        }

        // A non-root instance stops here, before the lock release, the list rebuild or the handler
        // registration.
        if (finishingAsNonRoot) {
            return;
        }

        app.setCurrentActivity(this);
        super.onResume();
        app.initializeDefaults();

        // Release menu lock
        releaseMenuLock();

        // Reload cursor
        releaseResources();

        // Add connection status notification handler
        ConnectionManager.addHandler(messageHandler);

        // Check if banner should be displayed
        connectionBanner.start();
        // The connectivity check runs only when the banner reports a server connection and the
        // application is not offline.
        if (connectionBanner.isConnectedToServer() && !app.isOffline()) {
            ConnectivityStateReceiver.checkConnection();
        }

        if (ConnectionManager.isConnected() || ConnectionManager.isConnecting()) {
            // The scroll message is delayed 384 ms after the adapter was rebuilt above; it is only
            // queued when something is connected or connecting.
            messageHandler.sendEmptyMessageDelayed(101, 384);
        }

        // Open pending server details, if any
        if (app.getLastSeekTime() != null) {
            ConnectionManager.disconnectAll();
            openServerDetails(app.getLastSeekTime());
        }
    }

    @Override
    public void onBackPressed() {
        // Back first clears a pending reset, then cancels an active or pending connection; only
        // when neither applies does it leave the activity.
        if (isPendingReset()) {
            resetAndRefresh(false);
        } else if (ConnectionManager.isConnected() || ConnectionManager.isConnecting()) {
            ConnectionManager.cancelConnection();
            refreshList();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Refresh list.
     */
    public void refreshList() {
        // Redraws the existing rows without re-querying, so changes in connection state show but
        // new or removed servers do not.
        if (getListView() != null) {
            getListView().invalidateViews();
        }
    }

    /**
     * Asks user to confirm deleting server.
     *
     * @param serverInfo Information about server
     */
    public void confirmDeleteServer(final ServerInfo serverInfo) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons share this listener; only the positive one acts.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (ConnectionManager.isConnected(serverInfo.getId())) {
                        ConnectionManager.disconnect(serverInfo.getId());
                    }
                    if (!deleteServer(serverInfo.getId())) {
                        Toast.makeText(ServerListActivity.this,
                                R.string.failed_to_delete_server, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        // Only notifiable servers with a UDN have a registration to remove. If
                        // queryDuplicateUdns still lists the UDN, another saved server uses it and
                        // the registration is kept. An empty cursor is after the last row at once,
                        // so the loop does nothing.
                        if (serverInfo.isNotifiable() && serverInfo.getUdn() != null && !serverInfo.getUdn().equals("")) {
                            // Do not delete the registration in the cloud if
                            // another server with the same UDN is present in
                            // the database
                            Cursor cursor = serverDatabase.queryDuplicateUdns();
                            cursor.moveToFirst();

                            HashSet<String> cloudServers = new HashSet<>();

                            while (!cursor.isAfterLast()) {
                                String cloudUdn = cursor.getString(0);

                                cloudServers.add(cloudUdn);

                                cursor.moveToNext();
                            }
                            cursor.close();

                            if (!cloudServers.contains(serverInfo.getUdn()))
                                unregisterFromCloud(serverInfo.getUdn());
                        }
                    }
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(serverInfo.getName())
                .setMessage(R.string.dlgDeleteServerMessage)
                .setPositiveButton(R.string.dlgYesBtn, listener)
                .setNegativeButton(R.string.dlgNoBtn, listener);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);

        AlertDialog dialog = builder.create();
        dialog.show();
        // The width is set after show so it applies to the window that is displayed; the height
        // wraps the content.
        dialog.getWindow().setLayout(MainApplication.getScreenWidthPixels(this),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Clears any stored alarm, so a connection started here opens the main screen. Every server is
     * disconnected first, so only the requested one connects.
     */
    protected void connectToServer(long id) {
        app.setLastAlarmId(null);
        app.setAlarmFilter(0);
        ConnectionManager.disconnectAll();
        refreshList();

        LogHelper.logDebug(logTag, "Server id: " + id);
        ServerInfo server = serverDatabase.getServer(id);
        LogHelper.logDebug(logTag, "ServerInfo for server: " + server);
        ConnectionManager.connect(this, server);
    }

    private boolean deleteServer(long serverId) {
        // Rebuilds the cursor right after the delete so the removed row disappears.
        serverDatabase.deleteServer(serverId);
        releaseResources();
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The application locale is reapplied before the framework processes the new
        // configuration.
        app.applyLocale(null);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent invokingIntent) {
        super.onNewIntent(invokingIntent);
        // After recreate is requested, the same intent is still checked for push and deep-link
        // data.
        if (invokingIntent.getBooleanExtra("ResetNeeded", false))
            recreate();
        Boolean invokedFromPush = invokingIntent.getBooleanExtra("com.velvoza.InvokedFromPush", false);

        if (invokedFromPush) {
            handlePushIntent(invokingIntent);
        } else if (invokingIntent.getAction() != null && invokingIntent.getAction().equals(Intent.ACTION_VIEW)) {
            handleDeepLink(invokingIntent.getData());
        }
    }

    /**
     * Synchronized on this activity, like the thread below. When push is disabled nothing is sent
     * or recorded. Online, a background call is made; offline, the UDN is only queued with 10
     * retries.
     */
    private synchronized void unregisterFromCloud(final String serverId) {
        if (app.isPushDisabled()) {
            return;
        }

        if (registrationId == null) {
            SharedPreferences prefs = app.getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE);
            registrationId = prefs.getString("PushNotifications_RegistrationId", null);
        }

        if (ConnectivityStateReceiver.isNetworkAvailable(this)) {
            Thread unregisterThread = new Thread("Unregister device from cloud") {
                @Override
                public void run() {
                    // A non-zero result from registerOnS with false counts as failure.
                    boolean failed = app.registerOnS(registrationId, serverId, false) != 0;
                    synchronized (ServerListActivity.this) {
                        // The first failure stores 10; each later failure stores one less.
                        // Example: stored 10, then a failed retry stores 9. Success removes the
                        // entry. Every outcome is saved.
                        if (failed) {
                            int retries = 10;
                            if (pendingUnregisterRetries.containsKey(serverId)) {
                                retries = pendingUnregisterRetries.get(serverId) - 1;
                            }
                            pendingUnregisterRetries.put(serverId, retries);
                        } else {
                            pendingUnregisterRetries.remove(serverId);
                        }
                        // Save to preferences
                        app.saveServerListToDelete(pendingUnregisterRetries);
                    }
                }
            };

            unregisterThread.start();
        } else {
            // Offline, an entry that is already queued keeps its count; only new UDNs are added.
            if (!pendingUnregisterRetries.containsKey(serverId)) {
                pendingUnregisterRetries.put(serverId, 10);
                // Save to preferences
                app.saveServerListToDelete(pendingUnregisterRetries);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The view and position are not used for the decision; the adapter row id selects the
        // server.
        onServerItemSelected(view, id);
    }

    /**
     * Has a View parameter so it can serve as a click handler; opens server discovery like result
     * 2 of the welcome screen.
     */
    public void addNewServer(View v) {
        startServerDiscovery();
    }

}
