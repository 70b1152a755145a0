package com.velvoza.ltsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.velvoza.ltsb.standin.StandInServer;
import com.velvoza.ltsb.ux.MainSpinnerActivity;
import com.velvoza.ltsb.ux.ServerListActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Shared test support: the server stand-in on a free port of this machine with the app's settings for fixed addresses
 * pointed at it, servers stored as the server details form stores them, the launcher and the screens the app starts
 * (each screen underneath paused as a user leaves it), waits that run Robolectric's paused main looper along with real
 * time, and a teardown that closes the screens and leaves the static connection state as a fresh start has it.
 *
 * <pre>
 * &#64;Before server = TestSession.startServer();  // or startServer(port)
 * Activity main = TestSession.login("operator", "operator1");   // the MainSpinnerActivity, logged in
 * &#64;After TestSession.tearDown();
 * </pre>
 */
public final class TestSession {
	/** Camera "Entrance" of the stand-in's data set (microphone, speaker, recordings). */
	public static final String ENTRANCE = "0b0e5c5e-1a11-4c61-9a11-000000000001";

	private static StandInServer server;
	private static final List<ActivityController<?>> controllers = new ArrayList<>();
	private static final Set<ActivityController<?>> paused = new HashSet<>();

	private TestSession() {
	}

	/** Starts the stand-in on a free port and points the push and address book settings at it. */
	public static StandInServer startServer() throws IOException {
		return startServer(0);
	}

	/** Starts the stand-in on port (0 = a free one), e.g. again on the port of a stopped one. */
	public static StandInServer startServer(int port) throws IOException {
		// real spinner selection: Robolectric's default calls onItemSelected on every setSelection, even an unchanged
		// one, which a listener that sets its own selection turns into endless recursion
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// frames only as the clock advances (waitFor advances it): by default each frame advances the clock itself, so
		// an endless animation (the banner ticker) keeps idle() running forever
		ShadowChoreographer.setPaused(true);
		if (System.getenv("LTSB_TEST_LOG") != null)
			ShadowLog.stream = System.out; // LTSB_TEST_LOG=1 mvn ...: the app's log on stdout
		server = StandInServer.start(port);
		System.setProperty("ltsb.push.url", "http://127.0.0.1:" + server.getPort());
		System.setProperty("ltsb.addressbook.url", server.getBaseUrl() + "api/v1/GetServerConfiguration");
		return server;
	}

	public static StandInServer server() {
		return server;
	}

	public static MainApplication app() {
		return (MainApplication) RuntimeEnvironment.getApplication();
	}

	/** Stores a server at the stand-in's address as the details form does; credentials saved when user is not null. */
	public static ServerInfo storeServer(String user, String password) {
		return storeServer(user, password, false);
	}

	/** As storeServer(user, password), secure = only its https port (the stand-in's self-signed TLS, same port). */
	public static ServerInfo storeServer(String user, String password, boolean secure) {
		int flags = 0x4 | (user != null ? 0x1 : 0) | (secure ? 0x10 : 0);
		ServerInfo info = new ServerInfo(-1, "Stand-in", "", user, password, flags, "", "", null, "", "", 0, "");
		info.setServerAddress(secure ? new ServerAddress("127.0.0.1", -1, server.getPort())
				: new ServerAddress("127.0.0.1", server.getPort(), -1));
		ServerRepository repository = new ServerRepository(app());
		long id = repository.insertServer(info);
		ServerInfo stored = repository.getServer(id);
		repository.close();
		return stored;
	}

	/** Stores a server with these credentials, taps it in the launcher's list and returns the main screen it opens. */
	public static Activity login(String user, String password) throws Exception {
		ServerInfo info = storeServer(user, password);
		Activity list = launch();
		tap(list, info.getId());
		Activity main = open(list, MainSpinnerActivity.class);
		assertTrue("connected", ConnectionManager.isConnected(info.getId()));
		return main;
	}

	/** Starts the app from its launcher intent: the server list. */
	public static Activity launch() throws Exception {
		Context context = app();
		Activity list = start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		assertEquals(ServerListActivity.class, list.getClass());
		return list;
	}

	/** Creates, starts and resumes the activity of intent; the screen underneath is paused. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) throws Exception {
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		for (ActivityController<?> c : controllers)
			if (paused.add(c))
				c.pause();
		controllers.add(controller);
		controller.setup();
		idle();
		return controller.get();
	}

	/** Waits up to 15 s for `from` to start a `cls` (skipping others, e.g. the splash screen) and starts it. */
	public static <T extends Activity> T open(Activity from, Class<T> cls) throws Exception {
		List<String> seen = new ArrayList<>();
		Intent[] found = { null };
		waitFor(15000, () -> {
			Intent next;
			while ((next = shadowOf(from).getNextStartedActivity()) != null) {
				if (cls.getName().equals(next.getComponent().getClassName())) {
					found[0] = next;
					return true;
				}
				seen.add(next.getComponent().getShortClassName());
			}
			return false;
		});
		if (found[0] == null)
			fail(from.getClass().getSimpleName() + " did not start " + cls.getSimpleName() + ", only " + seen);
		return start(found[0]);
	}

	/** Taps the server's row in the server list. */
	public static void tap(Activity list, long serverId) {
		ListView view = list.findViewById(android.R.id.list);
		assertNotNull(view);
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			if (view.getAdapter().getItemId(i) == serverId) {
				view.performItemClick(view.getAdapter().getView(i, null, view), i, serverId);
				return;
			}
		}
		fail("no row for server " + serverId);
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Polls cond for up to ms of real time, running the main looper (and advancing its clock) along. */
	public static boolean waitFor(long ms, BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			idle();
			if (cond.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		}
	}

	/** Closes the screens, ends the session, stops the stand-in and resets the static connection state. */
	public static void tearDown() throws Exception {
		for (int i = controllers.size() - 1; i >= 0; i--) {
			ActivityController<?> c = controllers.get(i);
			c.close();
		}
		controllers.clear();
		paused.clear();
		ConnectionManager.ConnectionThread thread = ConnectionManager.connectionThread;
		if (thread != null) {
			thread.interrupt();
			synchronized (ConnectionManager.ConnectionThread.secondStepLock) {
				ConnectionManager.ConnectionThread.secondStepResult = false;
				ConnectionManager.ConnectionThread.secondStepLock.notifyAll();
			}
			thread.join(5000);
		}
		ConnectionManager.connectionThread = null;
		ConnectionManager.currentServer = null;
		for (long id = 0; id < 20; id++)
			ConnectionManager.setState(id, 0);
		app().stopAllVideoChannels();
		app().disconnect();
		ConnectivityStateReceiver.notifyConnected();
		idle();
		if (server != null)
			server.stop();
		server = null;
		System.clearProperty("ltsb.push.url");
		System.clearProperty("ltsb.addressbook.url");
	}
}
