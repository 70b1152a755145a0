package com.velvoza.ltsb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.velvoza.ltsb.standin.StandInServer;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helper: runs the server stand-in on a free port of this machine, points the app's settings for fixed
 * addresses at it, stores servers the way the server details form does, waits for asynchronous results (advancing
 * Robolectric's paused main looper with real time), and leaves the static connection state as a fresh start has it.
 */
final class StandInSession {
	static final String ENTRANCE = "0b0e5c5e-1a11-4c61-9a11-000000000001";

	private StandInSession() {
	}

	/** Starts the stand-in on port (0 = a free one) and points the push and address book settings at it. */
	static StandInServer start(int port) throws IOException {
		StandInServer server = StandInServer.start(port);
		System.setProperty("ltsb.push.url", "http://127.0.0.1:" + server.getPort());
		System.setProperty("ltsb.addressbook.url", server.getBaseUrl() + "api/v1/GetServerConfiguration");
		return server;
	}

	/** Stores a server at the stand-in's address as the details form does (credentials saved when user is not null). */
	static ServerInfo store(Context context, StandInServer server, String user, String password) {
		int flags = 0x4 | (user != null ? 0x1 : 0);
		ServerInfo info = new ServerInfo(-1, "Stand-in", "", user, password, flags, "", "", null, "", "", 0, "");
		info.setServerAddress(new ServerAddress("127.0.0.1", server.getPort(), -1));
		ServerRepository repository = new ServerRepository(context);
		long id = repository.insertServer(info);
		ServerInfo stored = repository.getServer(id);
		repository.close();
		return stored;
	}

	/** Polls cond for up to ms of real time, running the main looper (and its clock) along. */
	static boolean waitFor(long ms, BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		}
	}

	/** Ends the session and resets the static connection state for the next test. */
	static void cleanUp(MainApplication app, StandInServer server) throws InterruptedException {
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
		for (long id = 0; id < 10; id++)
			ConnectionManager.setState(id, 0);
		if (app != null) {
			app.stopAllVideoChannels();
			app.disconnect();
		}
		ConnectivityStateReceiver.notifyConnected();
		if (server != null)
			server.stop();
		System.clearProperty("ltsb.push.url");
		System.clearProperty("ltsb.addressbook.url");
	}
}
