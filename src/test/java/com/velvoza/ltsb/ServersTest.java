/*
 * Drives server setup and management from the launcher intent. StandInServer also answers SSDP on
 * localhost, and ltsb.demo.address and ltsb.ssdp.address point at it for the length of each test.
 * Activities are started by hand: start builds one from an intent and keeps its controller, and
 * open takes the intent an activity recorded, pauses that activity and starts the child.
 * returnResult or back finishes the child, closes it, passes its result on and resumes the parent.
 * frame advances the paused main looper by 20 ms so posted work and one layout pass run; closeAll
 * closes controllers newest first, and tearDown clears both properties.
 */
package com.velvoza.ltsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvoza.ltsb.pushnotifications.MyFirebaseMessagingService;
import com.velvoza.ltsb.standin.StandInServer;
import com.velvoza.ltsb.ux.ConnectionsDetailsActivity;
import com.velvoza.ltsb.ux.ConsentFormActivity;
import com.velvoza.ltsb.ux.MainSpinnerActivity;
import com.velvoza.ltsb.ux.ServerAddByIDActivity;
import com.velvoza.ltsb.ux.ServerConnectionsActivity;
import com.velvoza.ltsb.ux.ServerDetailsForm;
import com.velvoza.ltsb.ux.ServerDiscoveryActivity;
import com.velvoza.ltsb.ux.ServerListActivity;
import com.velvoza.ltsb.ux.SettingsDetailsActivity;
import com.velvoza.ltsb.ux.SettingsPage;
import com.velvoza.ltsb.ux.SplashScreenActivity;
import com.velvoza.ltsb.ux.WelcomeScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The first start, the demo server, adding, discovering and managing servers, settings and push notifications, run
 * from the launcher against the server stand-in (server, address book, push service and SSDP on localhost).
 */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
	/**
	 * Server id used for the address-book lookup, the link and push messages. The test also
	 * derives a wrong id from it by replacing each 6 with 7, and a short one by cutting it to 35
	 * characters.
	 */
	private static final String SERVER_ID = "6f1d2c3b-4a59-4e8d-9b7a-1c2d3e4f5a6b";

	private StandInServer server;
	/**
	 * Every activity this class starts, in start order, so controller can find each one and
	 * closeAll can close them newest first.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<>();
	/**
	 * Activities paused by open. A parent is resumed only if it is in this set, so no activity is
	 * paused or resumed twice.
	 */
	private final Set<Activity> paused = new HashSet<>();

	@Before
	public void setUp() throws Exception {
		// the stand-in, with the push and address book settings pointed at it
		server = TestSession.startServer();
		System.setProperty("ltsb.demo.address", "127.0.0.1:" + server.getPort());
		// The SSDP port is the one startSsdp reports when asked for port 0.
		System.setProperty("ltsb.ssdp.address", "127.0.0.1:" + server.startSsdp(0));
	}

	@After
	public void tearDown() throws Exception {
		// Activities close before the session is torn down, and both properties are cleared so
		// later tests do not inherit them.
		closeAll();
		TestSession.tearDown();
		System.clearProperty("ltsb.demo.address");
		System.clearProperty("ltsb.ssdp.address");
	}

	// ---- first start

	@Test
	public void firstStartShowsWelcomeSplashAndConsentAndKeepsTheAnswer() throws Exception {
		// On a fresh start the list opens the welcome screen, which in turn opens the splash
		// screen.
		Activity list = launch();
		Activity welcome = open(list, WelcomeScreenActivity.class);
		Activity splash = open(welcome, SplashScreenActivity.class);
		// Advancing the looper 2 s lets the splash screen's delayed finish run.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue("splash closes after 2 s", splash.isFinishing());
		returnResult(welcome, splash);
		Activity consent = open(welcome, ConsentFormActivity.class);
		consent.findViewById(R.id.consent_scr_OK_btn).performClick();
		assertTrue(consent.isFinishing());
		// The OK button stores 1 under AnalyticsMode; -2 is only the default returned when the key
		// is missing.
		assertEquals(1, prefs().getInt("AnalyticsMode", -2));

		// the answer is kept: the next start shows welcome and splash but no consent form
		closeAll();
		welcome = open(launch(), WelcomeScreenActivity.class);
		splash = open(welcome, SplashScreenActivity.class);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		returnResult(welcome, splash);
		// null means the welcome screen started nothing after the splash returned, so no consent
		// form was opened.
		assertEquals(null, shadowOf(welcome).getNextStartedActivity());
	}

	// ---- the demo server

	@Test
	public void demoServerRowConnectsAndHidesOnlyBesideServersOfTheUsers() throws Exception {
		ServerListActivity list = launch();
		Activity welcome = open(list, WelcomeScreenActivity.class);
		// The splash screen is dropped without running it; skip only asserts its class.
		skip(SplashScreenActivity.class);
		welcome.findViewById(R.id.btn_open_demo_server).performClick();
		returnResult(list, welcome);
		// Connecting happens in the background, so the test waits for the main screen's start
		// instead of reading it at once.
		waitForStart(list, MainSpinnerActivity.class);
		long demoId = new ServerRepository(list).findDemoServerId();
		assertTrue(ConnectionManager.isConnected(demoId));
		assertEquals(list.getString(R.string.srv_connected), description(list, list.getString(R.string.demo_server_name)));

		// "hide demo server" leaves the demo row while it is the only one
		prefs().edit().putBoolean("HideDemoServer", true).commit();
		closeAll();
		// The relaunched list still shows the demo row, because no other server is stored.
		assertEquals(List.of("Demo server"), rows(launch()));
	}

	// ---- adding a server by address

	@Test
	public void serversAddedByAddressShowInTheList() throws Exception {
		ServerListActivity list = launch();
		// welcome screen: "set up a server"
		Activity welcome = open(list, WelcomeScreenActivity.class);
		welcome.findViewById(R.id.welcome_setup_server).performClick();
		returnResult(list, welcome);
		// The first add saves once without a name to see the error, then fills the name in and
		// saves again.
		addManually(list, "Office", true);
		// "+" on the list
		list.findViewById(R.id.add_server_button).performClick();
		addManually(list, "Warehouse", false);
		assertEquals(List.of("Demo server", "Office", "Warehouse"), rows(list));
		// The description of an unconnected server's row is the server's base URL.
		assertEquals(server.getBaseUrl(), description(list, "Warehouse"));
	}

	private void addManually(ServerListActivity list, String name, boolean withMistake) throws Exception {
		// Walks from discovery to the manual form and back; each finished child passes its result
		// up through returnResult, the form first and then discovery.
		Activity discovery = open(list, ServerDiscoveryActivity.class);
		discovery.findViewById(R.id.btn_add_server_manually).performClick();
		ServerDetailsForm form = open(discovery, ServerDetailsForm.class);
		type(form, R.id.editServerAddress, "127.0.0.1");
		type(form, R.id.editPort, String.valueOf(server.getPort()));
		// The secure port is left empty so only the plain port is given.
		type(form, R.id.editSecurePort, "");
		type(form, R.id.editUserName, "operator");
		type(form, R.id.editPassword, "operator1");
		if (withMistake) {
			// Saving without a name must keep the form open, show the name error and toast the
			// invalid-data message.
			menu(form, R.id.item_save_server_edit);
			assertFalse(form.isFinishing());
			assertEquals(View.VISIBLE, form.findViewById(R.id.ServerNameErrorMsg).getVisibility());
			assertEquals(form.getString(R.string.msg_invalid_server_data), ShadowToast.getTextOfLatestToast());
		}
		type(form, R.id.editServerName, name);
		menu(form, R.id.item_save_server_edit);
		returnResult(discovery, form);
		returnResult(list, discovery);
	}

	// ---- discovering servers on the LAN

	@Test
	public void discoveredServerIsSavedAndARescanFindsItAgain() throws Exception {
		ServerListActivity list = launch();
		list.findViewById(R.id.add_server_button).performClick();
		ServerDiscoveryActivity discovery = open(list, ServerDiscoveryActivity.class);
		waitFor("discovery", () -> rows(discovery).contains("Stand-in server"));

		// swipe to rescan
		SwipeRefreshLayout swipe = discovery.findViewById(R.id.serverDiscoveryRefreshLayout);
		// SwipeRefreshLayout keeps its listener in the private field mListener, so reflection
		// fetches it and calls onRefresh directly in place of a swipe gesture. The lookup depends
		// on that field name in the support library.
		java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		// Right after onRefresh the server is no longer listed, so the wait that follows proves
		// the rescan found it again.
		assertFalse(rows(discovery).contains("Stand-in server"));
		waitFor("rescan", () -> rows(discovery).contains("Stand-in server"));
		assertEquals(3, rows(discovery).size());

		ListView found = discovery.findViewById(android.R.id.list);
		// The discovered row is checked and then saved through the menu.
		found.setItemChecked(rows(discovery).indexOf("Stand-in server"), true);
		menu(discovery, R.id.item_save_changes);
		returnResult(list, discovery);
		assertEquals(List.of("Demo server", "Stand-in server"), rows(list));
		assertEquals(server.getBaseUrl(), description(list, "Stand-in server"));
	}

	// ---- adding a server by server ID

	@Test
	public void serverAddedByIdAndAgainThroughALink() throws Exception {
		ServerListActivity list = launch();
		list.findViewById(R.id.add_server_button).performClick();
		Activity discovery = open(list, ServerDiscoveryActivity.class);
		discovery.findViewById(R.id.btn_add_server_id).performClick();
		Activity byId = open(discovery, ServerAddByIDActivity.class);
		// A 35-character id must show the id error label.
		type(byId, R.id.id_editServerID, SERVER_ID.substring(0, 35));
		menu(byId, R.id.item_save_id);
		assertEquals(View.VISIBLE, byId.findViewById(R.id.IDErrorText).getVisibility());
		// A well-formed id that differs from the known one gets the unknown-id answer in the
		// status label.
		type(byId, R.id.id_editServerID, SERVER_ID.replace('6', '7'));
		menu(byId, R.id.item_save_id);
		TextView status = byId.findViewById(R.id.id_lblABSStatus);
		waitFor("address book answer", () -> status.getText().length() > 0);
		assertEquals(byId.getString(R.string.add_server_with_id_unknown_id), status.getText().toString());
		type(byId, R.id.id_editServerID, SERVER_ID);
		menu(byId, R.id.item_save_id);
		// With the known id, the activity finishes once the address book has answered.
		waitFor("address book answer", byId::isFinishing);
		returnResult(discovery, byId);
		returnResult(list, discovery);
		assertEquals(List.of("Demo server", "Stand-in server"), rows(list));
		assertEquals(server.getBaseUrl(), description(list, "Stand-in server"));

		// a link with the same server id asks before adding it a second time
		controller(list).newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.example/add?serverid=" + SERVER_ID)));
		waitFor("duplicate question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		frame();
		// Confirming the question stores a second row with the same name.
		assertEquals(List.of("Demo server", "Stand-in server", "Stand-in server"), rows(list));
	}

	// ---- managing stored servers

	@Test
	public void rowMenuConnectsDisconnectsDeletesAndStarMarksTheDefault() throws Exception {
		long office = store("Office");
		store("Warehouse");
		ServerListActivity list = launch();
		skip(SplashScreenActivity.class);

		// The star button on the row sets the default; both the toast and the stored isDefault
		// value confirm it.
		click(row(list, "Office").findViewById(R.id.imageDefaultServer));
		assertEquals(list.getString(R.string.msg_server_set_default, "Office"), ShadowToast.getTextOfLatestToast());
		assertTrue(new ServerRepository(list).getServer(office).isDefault());

		rowMenu(list, "Office", R.id.item_connect_server);
		waitForStart(list, MainSpinnerActivity.class);
		assertEquals(list.getString(R.string.srv_connected), description(list, "Office"));
		// After disconnecting, the description goes back from connected to the base URL.
		rowMenu(list, "Office", R.id.item_disconnect_server);
		waitFor("disconnected", () -> !ConnectionManager.isConnected(office));
		assertEquals(server.getBaseUrl(), description(list, "Office"));

		rowMenu(list, "Warehouse", R.id.delete_server);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Deleting asks first, and only the positive button removes the row.
		assertEquals(list.getString(R.string.dlgDeleteServerMessage), shadowOf(confirm).getMessage().toString());
		click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(List.of("Demo server", "Office"), rows(list));
	}

	@Test
	public void autoLoginAtStartSkipsTheDeletedLastServer() throws Exception {
		prefs().edit().putInt("AnalyticsMode", 1).commit(); // consent answered at an earlier start
		store("Office");
		store("Warehouse");
		store("Depot");
		ServerListActivity list = launch();
		skip(SplashScreenActivity.class);
		for (String name : List.of("Office", "Warehouse", "Depot"))
			click(row(list, name).findViewById(R.id.imageDefaultServer));
		// Office is connected and then deleted, so it is the server used last and is no longer
		// stored.
		rowMenu(list, "Office", R.id.item_connect_server);
		waitForStart(list, MainSpinnerActivity.class);
		rowMenu(list, "Office", R.id.delete_server);
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));

		// the next start logs in to another starred server once the splash screen is done
		list = launch();
		// The new launch starts the splash screen; the test hands RESULT_OK back to the list
		// itself instead of running the splash.
		Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		shadowOf(list).receiveResult(splash, Activity.RESULT_OK, null);
		frame();
		waitForStart(list, MainSpinnerActivity.class);
	}

	@Test
	public void editedServerKeepsNewNameAddressAndNotificationChoice() throws Exception {
		long office = store("Office");
		ServerListActivity list = launch();
		skip(SplashScreenActivity.class);
		rowMenu(list, "Office", R.id.edit_server);
		ServerDetailsForm form = open(list, ServerDetailsForm.class);
		type(form, R.id.editServerName, "Head office");

		click(form.findViewById(R.id.btn_server_connections));
		Activity connections = open(form, ServerConnectionsActivity.class);
		click(connections.findViewById(R.id.btn_add_address));
		Activity details = open(connections, ConnectionsDetailsActivity.class);
		type(details, R.id.server_address, "localhost");
		// 70000 is above 65535, the highest TCP port, so the save is refused with the port error.
		type(details, R.id.server_port, "70000");
		menu(details, R.id.item_save_server_edit);
		assertFalse(details.isFinishing());
		assertEquals(View.VISIBLE, details.findViewById(R.id.ServerPortErrorMsg).getVisibility());
		// a valid secure port beside it does not let the wrong port through
		type(details, R.id.server_secure_port, String.valueOf(server.getPort()));
		menu(details, R.id.item_save_server_edit);
		assertFalse(details.isFinishing());
		assertEquals(View.VISIBLE, details.findViewById(R.id.ServerPortErrorMsg).getVisibility());
		type(details, R.id.server_secure_port, "");
		// With the secure port cleared and the server's real port entered, the save goes through.
		type(details, R.id.server_port, String.valueOf(server.getPort()));
		menu(details, R.id.item_save_server_edit);
		returnResult(connections, details);
		ViewGroup addresses = connections.findViewById(R.id.connections_lst);
		assertTrue(texts(addresses).contains("localhost"));
		// the first address goes through its row menu, after a confirmation
		for (int i = 0; i < addresses.getChildCount(); i++)
			if (texts(addresses.getChildAt(i)).contains("127.0.0.1")) {
				choose(addresses.getChildAt(i).findViewById(R.id.menu_button), R.id.item_delete_connection);
				break;
			}
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertFalse(texts(addresses).contains("127.0.0.1"));
		menu(connections, android.R.id.home);
		returnResult(form, connections);

		click(form.findViewById(R.id.btn_notifications_settings));
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		// Toggling the alarms switch and confirming changes the server's stored flags, which are
		// checked at the end with hasFlag.
		click(options.findViewById(R.id.switchAlarms));
		click(options.getButton(DialogInterface.BUTTON_POSITIVE));
		menu(form, R.id.item_save_server_edit);
		returnResult(list, form);

		assertEquals(List.of("Demo server", "Head office"), rows(list));
		// The description now shows the localhost address with the server's port, as an http URL.
		assertEquals("http://localhost:" + server.getPort() + "/", description(list, "Head office"));
		assertTrue("alarms off", new ServerRepository(list).getServer(office).hasFlag(0x4));
	}

	// ---- settings, language and push notifications

	@Test
	public void settingsShowTheVersionAndHideTheDemoServer() throws Exception {
		store("Office");
		ServerListActivity list = launch();
		skip(SplashScreenActivity.class);
		menu(list, R.id.item_about);
		Activity about = open(list, SettingsDetailsActivity.class);
		// The about screen lists the version line built from the version-text and app_version
		// resources.
		assertTrue(listTexts(about).contains(about.getString(R.string.label_version_text, about.getString(R.string.app_version))));
		back(list, about);

		menu(list, R.id.item_settings_page);
		Activity page = open(list, SettingsPage.class);
		// Goes through settings, the miscellaneous page and its hide-demo-server row; back then
		// closes both pages before the list is checked.
		clickRow(page, page.getString(R.string.lbl_misc_settings));
		Activity other = open(page, SettingsDetailsActivity.class);
		clickRow(other, other.getString(R.string.hide_demoserver_title));
		back(page, other);
		back(list, page);
		assertTrue(prefs().getBoolean("HideDemoServer", false));
		// With a server of the user's stored, the hide setting removes the demo row.
		assertEquals(List.of("Office"), rows(list));
	}

	@Test
	public void localeChangeRestartsTheAppAtTheServerList() throws Exception {
		ServerListActivity list = launch();
		skip(WelcomeScreenActivity.class);
		Intent localeChanged = new Intent(Intent.ACTION_LOCALE_CHANGED);
		// in the foreground: at once
		list.sendBroadcast(localeChanged);
		frame();
		// In the foreground the broadcast restarts straight away at the server list.
		Intent restart = shadowOf(list).getNextStartedActivity();
		assertEquals(ServerListActivity.class.getName(), restart.getComponent().getClassName());
		// in the background: when the app comes back, with an intent that has the list recreated
		controller(list).pause();
		list.sendBroadcast(localeChanged);
		frame();
		// While the list is paused the broadcast only sets NeedsReset; resuming starts the list
		// with ResetNeeded set.
		assertTrue(prefs().getBoolean("NeedsReset", false));
		controller(list).resume();
		restart = shadowOf(list).getNextStartedActivity();
		assertEquals(ServerListActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue(restart.getBooleanExtra("ResetNeeded", false));
		// The default here is true, so a missing key would fail; the flag must be stored as false.
		assertFalse(prefs().getBoolean("NeedsReset", true));
	}

	@Test
	public void pushTokenIsRegisteredAndATappedAlarmNotificationOpensTheAlarm() throws Exception {
		// The server is stored with SERVER_ID as its udn, which the push message names in
		// serverId.
		store("Office", SERVER_ID);
		String alarm = "9f4c1e33-0000-4000-8000-000000000001";
		// an alarm of that server
		Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("serverId", SERVER_ID)
				.putExtra("eventId", alarm).putExtra("sourceType", "1").putExtra("title_loc_key", "Motion at the entrance")
				.putExtra("subtitle", "Entrance");
		// The service receives the message intent through startCommand with flags 0 and start id
		// 2.
		Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 2);
		List<Notification> shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
				.getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Entrance", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

		// tapping it starts the app, which connects to that server and then opens the alarm
		ServerListActivity list = start(shadowOf(shown.get(0).contentIntent).getSavedIntent());
		waitFor("alarm", () -> shadowOf(list).peekNextStartedActivity() != null);
		Intent opened = shadowOf(list).getNextStartedActivity();
		assertEquals(MainSpinnerActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(alarm, opened.getStringExtra("alarmId"));
		// The intent must carry StartupSpinnerItemId 2; -1 is only the default when the extra is
		// missing.
		assertEquals(2, opened.getIntExtra("StartupSpinnerItemId", -1));
		// the push service handed the app its token as the app started; once connected, the app registered it with
		// the server and the push service
		String token = prefs().getString("PushNotifications_RegistrationId", null);
		assertNotNull(token);
		// The server must record two push registrations. One must have User operator and one must
		// have the token under X, and the two checks may match the same record.
		waitFor("push registration", () -> server.getPushRegistrations().size() == 2);
		assertTrue(server.getPushRegistrations().stream().anyMatch(r -> "operator".equals(r.get("User"))));
		assertTrue(server.getPushRegistrations().stream().anyMatch(r -> token.equals(r.get("X"))));

		// the title key is optional: a message without it is shown as well
		Robolectric.buildService(MyFirebaseMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
				.putExtra("serverId", SERVER_ID).putExtra("eventId", "9f4c1e33-0000-4000-8000-000000000002")
				.putExtra("sourceType", "1").putExtra("subtitle", "Parking lot")).create().startCommand(0, 3);
		// The count rising to two shows the second message added a notification rather than
		// replacing the first.
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
				.getAllNotifications().size());
	}

	// ---- rules the jobs rest on

	@Test
	public void storedServerKeepsAddressesCredentialsAndFlagsAndOlderFormsAreRewritten() {
		ServerRepository repository = new ServerRepository(RuntimeEnvironment.getApplication());
		// as the address book lists a server: an http and an https URL of one host are one address, and a server
		// with an https URL prefers https, falling back to http where an address has no secure port
		ServerInfo listed = new ServerInfo(SERVER_ID, "Site", "", List.of("http://h.example:8081/", "https://h.example:8082/",
				"other.example"));
		listed.setCredentials("operator", "operator1", true);
		// A manual address with no plain port (-1) and secure port 8443 is added after the listed
		// URLs.
		listed.addAddress(new ServerAddress("manual.example", -1, 8443));
		long id = repository.insertServer(listed);
		ServerInfo stored = repository.getServer(id);
		// Expected order: the manual address first, as https. Next comes the h.example host,
		// merged to its https URL. Last is other.example, which has no scheme and so becomes http
		// on port 80.
		assertEquals(List.of("https://manual.example:8443/", "https://h.example:8082/", "http://other.example:80/"),
				new ArrayList<>(stored.getUrls()));
		assertEquals("operator1", stored.getPassword());
		// A server just inserted and read back has nothing left to save, so isDirty is false.
		assertTrue(stored.hasCredentials() && stored.isSecured() && stored.isAddressBookEnabled() && !stored.isDirty());
		assertTrue(stored.isSameAs(listed));

		// connections as the database upgrade to version 6 wrote them are read, then rewritten in today's form
		ContentValues old = new ContentValues();
		// The raw JSON goes straight into the CONNECTIONS column, bypassing the repository's own
		// writing.
		old.put(ServerRepository.CONNECTIONS,
				"[ [], [{ \"ConnectionHost\": \"old.example\", \"ConnectionPort\": \"8081\", \"ConnectionSecurePort\": \"-1\"}] ]");
		repository.getDatabase().update(ServerRepository.SERVERS_TABLE, old, "_id=?", new String[] { String.valueOf(id) });
		// Reading it gives the old address as an http URL on port 8081.
		assertEquals("http://old.example:8081/", repository.getServer(id).getAddress());
		// saveDirtyServers writes the server back. Column 8 of the row then holds the same JSON
		// without whitespace, and the password survives the rewrite.
		repository.saveDirtyServers();
		Cursor row = repository.queryServerById(id);
		assertEquals("[[],[{\"ConnectionHost\":\"old.example\",\"ConnectionPort\":\"8081\",\"ConnectionSecurePort\":\"-1\"}]]",
				row.getString(8));
		row.close();
		assertEquals("operator1", repository.getServer(id).getPassword());
	}

	// ---- helpers

	private ServerListActivity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The activity is whatever the package declares as its launcher; the caller's type is
		// unchecked, so a different class fails where the result is assigned.
		return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T start(Intent intent) throws Exception {
		// The class is loaded by the intent's component name, so start can build any activity the
		// app asked for.
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		// Recorded before setup, so an activity that fails during setup is still closed by
		// closeAll.
		controllers.add(controller);
		controller.setup();
		frame();
		return controller.get();
	}

	/** Starts the activity `from` asked for, which must be a `cls`; `from` goes to the background. */
	private <T extends Activity> T open(Activity from, Class<T> cls) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(from.getClass().getSimpleName() + " started nothing", next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		// The starter is paused only once, even when it opens several children in turn.
		if (paused.add(from))
			controller(from).pause();
		return start(next);
	}

	/** Drops the next started activity, which must be a `cls`: the test does not show it. */
	private static void skip(Class<?> cls) {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
	}

	/** A finished activity goes away and hands its result to the one that started it, which comes back. */
	private void returnResult(Activity parent, Activity child) {
		assertTrue(child.getClass().getSimpleName() + " is finished", child.isFinishing());
		controller(child).close();
		// receiveResult hands the parent the child's own starting intent together with its result
		// code and data.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		// Only a parent that open paused is resumed here.
		if (paused.remove(parent))
			controller(parent).resume();
		frame();
	}

	private void closeAll() {
		// Newest first, so children close before the activities that started them.
		for (int i = controllers.size() - 1; i >= 0; i--)
			controllers.get(i).close();
		controllers.clear();
		paused.clear();
	}

	private <T extends Activity> ActivityController<T> controller(T activity) {
		for (ActivityController<?> c : controllers)
			if (c.get() == activity) {
				@SuppressWarnings("unchecked")
				ActivityController<T> found = (ActivityController<T>) c;
				return found;
			}
		// Only activities built through start have a controller here.
		throw new AssertionError("not started here: " + activity);
	}

	/** Waits for the background connection to make `from` start a `cls`. */
	private static void waitForStart(Activity from, Class<?> cls) throws InterruptedException {
		// peek leaves the intent queued; the get that follows takes it off, so the next check
		// starts clean.
		waitFor(cls.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
		assertEquals(cls.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}

	/** A server of the user's at the stand-in, with saved credentials. */
	private long store(String name) {
		// Passes an empty udn.
		return store(name, "");
	}

	private long store(String name, String udn) {
		ServerInfo info = new ServerInfo(-1, name, "", "operator", "operator1", 0x45, "", udn, null, "", "", 0, "");
		info.setServerAddress(new ServerAddress("127.0.0.1", server.getPort(), -1));
		return new ServerRepository(RuntimeEnvironment.getApplication()).insertServer(info);
	}

	/** The user goes back from child to parent. */
	private void back(Activity parent, Activity child) {
		// onBackPressed is called directly, and the child must have finished itself as a result.
		child.onBackPressed();
		frame();
		assertTrue(child.getClass().getSimpleName() + " is finished", child.isFinishing());
		controller(child).close();
		if (paused.remove(parent))
			controller(parent).resume();
		frame();
	}

	private static List<String> listTexts(Activity activity) {
		// Uses the first ListView found depth first in the decor view.
		ListView list = find(activity.getWindow().getDecorView(), ListView.class);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.addAll(texts(list.getAdapter().getView(i, null, list)));
		return texts;
	}

	/** Taps the row of the activity's list that shows this text. */
	private static void clickRow(Activity activity, String text) {
		ListView list = find(activity.getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(text)) {
				// The adapter's id for the position is passed as the row id.
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				frame();
				return;
			}
		}
		fail("no row " + text);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void menu(Activity activity, int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		frame();
	}

	private static void click(View view) {
		view.performClick();
		frame();
	}

	/** Runs what is due and one frame: the choreographer is paused, and a pending layout holds up the handlers. */
	private static void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	private static View row(Activity list, String name) {
		ListView view = list.findViewById(android.R.id.list);
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			View row = view.getAdapter().getView(i, null, view);
			// The whole title text must match exactly; when no row matches, the error lists the
			// rows that are shown.
			if (name.equals(((TextView) row.findViewById(R.id.title)).getText().toString()))
				return row;
		}
		throw new AssertionError("no row " + name + " in " + rows(list));
	}

	private static String description(Activity list, String name) {
		return ((TextView) row(list, name).findViewById(R.id.description)).getText().toString();
	}

	/** Opens a row's menu and chooses an item. */
	private static void rowMenu(Activity list, String name, int itemId) {
		choose(row(list, name).findViewById(R.id.menu_button), itemId);
	}

	/** Opens the popup menu of a row's menu button and chooses an item. */
	private static void choose(View menuButton, int itemId) {
		click(menuButton);
		// The popup is the latest one the application recorded, so choose must run right after the
		// button opens it.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView items = find(popup.getContentView(), ListView.class);
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
				// The popup's adapter items are MenuItems; the click passes no view and uses the
				// position as the id.
				items.performItemClick(null, i, i);
				frame();
				return;
			}
		fail("no menu item " + itemId);
	}

	private static <V extends View> V find(View root, Class<V> cls) {
		// Depth first: returns the root itself when it matches, the first match among its children
		// otherwise, and null when nothing matches.
		if (cls.isInstance(root))
			return cls.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				V found = find(((ViewGroup) root).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		return null;
	}

	private static List<String> texts(View root) {
		List<String> texts = new ArrayList<>();
		// Collects texts depth first, the root's own before its children's; an EditText counts
		// too, as it is a TextView.
		if (root instanceof TextView)
			texts.add(((TextView) root).getText().toString());
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
		return texts;
	}

	private static SharedPreferences prefs() {
		// The private preferences where the tests read AnalyticsMode, HideDemoServer, NeedsReset
		// and the push token.
		return RuntimeEnvironment.getApplication().getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls for up to 20 s, longer than the other tests' waits, and names what was awaited
		// when it times out.
		assertTrue("timed out waiting for " + what, TestSession.waitFor(20000, condition));
	}

	private static List<String> rows(Activity activity) {
		ListView list = activity.findViewById(android.R.id.list);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Every row must have a title view.
			names.add(((TextView) row.findViewById(R.id.title)).getText().toString());
		}
		return names;
	}
}
