/*
 * Drives logging in from the launcher against StandInServer. Each test stores a server with given
 * credentials through TestSession, launches the app, taps the server's row and follows the
 * activities it starts. Results are judged by ConnectionManager.isConnected for the stored
 * server's id, by error labels turning visible, and by the toasts and dialogs that Robolectric's
 * shadows record. PINs for second-step verification are read back from the server with getLastPin.
 * The server field is replaced when a test restarts the server.
 */
package com.velvoza.ltsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.velvoza.ltsb.standin.StandInServer;
import com.velvoza.ltsb.ux.LoginActivity;
import com.velvoza.ltsb.ux.MainSpinnerActivity;
import com.velvoza.ltsb.ux.SecondStepVerificationActivity;
import com.velvoza.ltsb.ux.ServerListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Logging in, second-step verification, the connection banner and leaving a server, from the launcher, against the
 * server stand-in on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Reassigned when a test restarts the server on its old port, so later calls such as
	 * getLastPin reach the running instance.
	 */
	private StandInServer server;
	private MainApplication app;

	@Before
	public void setUp() throws Exception {
		server = TestSession.startServer();
		app = TestSession.app();
	}

	@After
	public void tearDown() throws Exception {
		TestSession.tearDown();
	}

	// ---- logging in

	@Test
	public void serverWithStoredCredentialsOpensTheMainScreen() throws Exception {
		// The returned ServerInfo's id ties the tapped row to the connection state
		// ConnectionManager reports.
		ServerInfo info = TestSession.storeServer("operator", "operator1");
		Activity list = TestSession.launch();
		TestSession.tap(list, info.getId());

		Activity main = TestSession.open(list, MainSpinnerActivity.class);
		assertTrue(ConnectionManager.isConnected(info.getId()));
		assertEquals("operator", app.getSession().getInfo().getUserName());
		assertFalse(main.isFinishing());
		// the server's co-branding logo is fetched on connect (over plain http here)
		File logo = new File(app.getCobraDir(), info.getSmallLogoFile());
		// The logo file is written in the background, so the test polls for up to 5 s until the
		// file is non-empty.
		assertTrue("co-branding logo downloaded", TestSession.waitFor(5000, () -> logo.length() > 0));
		// commands are sent encrypted, and their plain text (the password among it) is not logged
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertFalse(item.tag, item.msg != null && item.msg.contains("operator1"));
		// restored from saved state while the session lives, the main screen stays open
		ActivityController<MainSpinnerActivity> restored = Robolectric.buildActivity(MainSpinnerActivity.class).setup(new Bundle());
		// Calling setup with an empty Bundle takes the restore path; the screen must not finish
		// itself while the session is alive.
		assertFalse(restored.get().isFinishing());
		// The restored copy is taken through pause, stop and destroy so no extra live activity
		// remains.
		restored.pause().stop().destroy();
	}

	@Test
	public void serverWithoutCredentialsLogsInThroughTheLoginScreen() throws Exception {
		// With null credentials stored, tapping the row leads to the login screen instead of a
		// connection.
		ServerInfo info = TestSession.storeServer(null, null);
		Activity list = TestSession.launch();
		TestSession.tap(list, info.getId());

		Activity login = TestSession.open(list, LoginActivity.class);
		View passwordError = login.findViewById(R.id.passwordErrorMsg);
		// The password error starts hidden and may only appear after the server refuses the wrong
		// password.
		assertEquals(View.GONE, passwordError.getVisibility());
		enter(login, R.id.editUserName, "operator");
		enter(login, R.id.editPassword, "wrong");
		// The save menu item submits the form; the PIN screen below uses the same item id.
		shadowOf(login).clickMenuItem(R.id.item_save_server_edit);
		assertTrue("wrong password message",
				TestSession.waitFor(10000, () -> passwordError.getVisibility() == View.VISIBLE));
		assertFalse(ConnectionManager.isConnected(info.getId()));

		enter(login, R.id.editPassword, "operator1");
		shadowOf(login).clickMenuItem(R.id.item_save_server_edit);
		TestSession.open(login, MainSpinnerActivity.class);
		// The login screen finishes once the main screen opens, so Back does not return to it.
		assertTrue(login.isFinishing());
		assertTrue(ConnectionManager.isConnected(info.getId()));
	}

	@Test
	public void refusedLoginsFromTheServerList() throws Exception {
		ServerInfo locked = TestSession.storeServer("locked", "locked1");
		ServerInfo wrong = TestSession.storeServer("operator", "changed");
		Activity list = TestSession.launch();

		// a user without the right to use mobile clients: a message, no login screen
		TestSession.tap(list, locked.getId());
		String denied = list.getString(R.string.msg_mobile_clients_not_allowed);
		// The latest toast is compared with the string resource and polled, because the refusal
		// only comes back after the server answers.
		assertTrue("rights message", TestSession.waitFor(10000, () -> denied.equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(ConnectionManager.isConnected(locked.getId()));

		// stored credentials the server refuses: the login screen, already marked wrong
		TestSession.tap(list, wrong.getId());
		Activity login = TestSession.open(list, LoginActivity.class);
		// A visible error label at once and a prefilled user name show that the stored credentials
		// were tried and refused before the login screen opened.
		assertEquals(View.VISIBLE, login.findViewById(R.id.passwordErrorMsg).getVisibility());
		assertEquals("operator", ((EditText) login.findViewById(R.id.editUserName)).getText().toString());
		assertFalse(ConnectionManager.isConnected(wrong.getId()));
	}

	@Test
	public void selfSignedServerIsTrustedAfterTheUserAccepts() throws Exception {
		// The extra true argument stores this server in the form that brings up the certificate
		// dialog; the session is later checked to be https.
		ServerInfo info = TestSession.storeServer("operator", "operator1", true);
		Activity list = TestSession.launch();
		TestSession.tap(list, info.getId());

		String title = list.getString(R.string.dlgCertificateCheckTitle);
		// The dialog is matched by its title, since several alert dialogs may be recorded. The
		// latest one must be showing with the certificate-check title.
		assertTrue("certificate dialog", TestSession.waitFor(10000, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
		}));
		// Details lists the certificate's fields; Continue there accepts it
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		String detailsTitle = list.getString(R.string.dlgCertificateDisplayTitle);
		assertTrue("details", TestSession.waitFor(5000,
				() -> detailsTitle.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
		AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
		ListView fields = details.findViewById(R.id.certificate_details_list);
		// The field list must be on screen and hold more than eight rows.
		assertTrue(fields.isShown() && fields.getAdapter().getCount() > 8);
		details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		TestSession.open(list, MainSpinnerActivity.class);
		assertTrue(ConnectionManager.isConnected(info.getId()));
		assertTrue(app.getSession().isHttps());
		// After the certificate is accepted the session is https, and a ping over it must succeed.
		assertTrue(app.pingServer());
	}

	// ---- second-step verification

	@Test
	public void secondStepUserIsLoggedInWithTheRightPinOnly() throws Exception {
		ServerInfo info = TestSession.storeServer("secure", "secure1");
		Activity list = TestSession.launch();
		TestSession.tap(list, info.getId());

		Activity pin = TestSession.open(list, SecondStepVerificationActivity.class);
		// The server records each PIN it sends, so null here means no PIN went out.
		assertNotNull("a PIN was sent", server.getLastPin());
		View pinError = pin.findViewById(R.id.PINErrorMsg);
		// The wrong PIN is chosen to differ from the real one: 111111 when the server sent 000000,
		// otherwise 000000.
		enter(pin, R.id.editCodeVerification, server.getLastPin().equals("000000") ? "111111" : "000000");
		shadowOf(pin).clickMenuItem(R.id.item_save_server_edit);
		assertTrue("wrong PIN message", TestSession.waitFor(10000, () -> pinError.getVisibility() == View.VISIBLE));
		assertFalse(ConnectionManager.isConnected(info.getId()));

		enter(pin, R.id.editCodeVerification, server.getLastPin());
		shadowOf(pin).clickMenuItem(R.id.item_save_server_edit);
		TestSession.open(pin, MainSpinnerActivity.class);
		assertTrue(pin.isFinishing());
		assertTrue(ConnectionManager.isConnected(info.getId()));
	}

	@Test
	public void secondStepNewCodeLogsIn() throws Exception {
		ServerInfo info = TestSession.storeServer("secure", "secure1");
		Activity list = TestSession.launch();
		TestSession.tap(list, info.getId());
		Activity pin = TestSession.open(list, SecondStepVerificationActivity.class);
		String first = server.getLastPin();

		pin.findViewById(R.id.requestNewCodeButton).performClick();
		// The wait needs both a PIN that differs from the first and the latest dialog closed
		// before the new code is typed.
		assertTrue("a new PIN was sent", TestSession.waitFor(10000, () -> !first.equals(server.getLastPin())
				&& !ShadowDialog.getLatestDialog().isShowing()));

		enter(pin, R.id.editCodeVerification, server.getLastPin());
		shadowOf(pin).clickMenuItem(R.id.item_save_server_edit);
		TestSession.open(pin, MainSpinnerActivity.class);
		assertTrue(ConnectionManager.isConnected(info.getId()));
	}

	// ---- the connection banner and leaving a server

	@Test
	public void lostServerShowsTheBannerAndIsReconnectedThenLeft() throws Exception {
		ServerInfo info = TestSession.storeServer("operator", "operator1");
		Activity list = TestSession.launch();
		TestSession.tap(list, info.getId());
		Activity main = TestSession.open(list, MainSpinnerActivity.class);

		// Views must be loaded before the server goes away, so the test covers losing a working
		// session rather than a half-finished login.
		assertTrue("views loaded", TestSession.waitFor(10000, () -> app.getSession().getViews() != null));

		// The port is kept so the server can be started again at the address the app still uses.
		int port = server.getPort();
		server.stop();
		// The app has up to 15 s to notice the server is gone and show the lost-connection dialog.
		assertTrue("lost-connection dialog", TestSession.waitFor(15000, () -> lostDialog() != null));
		ProgressDialog lost = lostDialog();

		// Restarting on the same port lets the app reconnect to its stored address. The wait
		// covers both the dialog closing and ConnectivityStateReceiver reporting CONNECTED.
		server = TestSession.startServer(port);
		assertTrue("reconnected", TestSession.waitFor(20000, () -> !lost.isShowing()
				&& ConnectivityStateReceiver.getState() == ConnectivityStateReceiver.State.CONNECTED));
		assertTrue(ConnectionManager.isConnected(info.getId()));
		assertTrue(app.pingServer());

		// Up leaves for the server list
		shadowOf(main).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(main).getNextStartedActivity();
		assertEquals(ServerListActivity.class.getName(), up.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TOP brings the existing server list back to the top instead of
		// stacking a new one on it.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	// ---- helpers

	/** The lost-connection dialog the banner controller shows, while it is showing. */
	private ProgressDialog lostDialog() {
		// Searches all shown dialogs, not only the latest, because other dialogs may open after
		// it; returns null when none with this title is showing.
		String title = app.getString(R.string.dlgConnectionLostTitle);
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle())))
				return (ProgressDialog) d;
		return null;
	}

	/**
	 * Sets the text directly, with no keyboard involved.
	 */
	private static void enter(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}
}
