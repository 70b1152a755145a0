package com.velvoza.ltsb;

import android.content.Context;

import com.velvoza.ltsb.standin.StandInServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Earlier name of {@link TestSession}'s helpers, kept for the tests that use it. Prefer TestSession. */
final class StandInSession {
	static final String ENTRANCE = TestSession.ENTRANCE;

	private StandInSession() {
	}

	static StandInServer start(int port) throws IOException {
		return TestSession.startServer(port);
	}

	static ServerInfo store(Context context, StandInServer server, String user, String password) {
		return TestSession.storeServer(user, password);
	}

	static boolean waitFor(long ms, BooleanSupplier cond) throws InterruptedException {
		return TestSession.waitFor(ms, cond);
	}

	static void cleanUp(MainApplication app, StandInServer server) throws Exception {
		TestSession.tearDown();
	}
}
