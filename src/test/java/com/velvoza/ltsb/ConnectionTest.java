/*
 * Checks that a guest user is refused video from a camera their rights leave out. The test starts
 * StandInServer and initializes ConnectionManager with the application. It then connects both the
 * command and stream channels and requests live video of the parking-lot camera. It expects error
 * code 25 and no video id.
 */
package com.velvoza.ltsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The session as MainApplication runs it against the server stand-in: a camera outside the user's rights. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	private static final String PARKING_LOT = "0b0e5c5e-1a11-4c61-9a11-000000000002";

	private MainApplication app;

	@Before
	public void setUp() throws Exception {
		TestSession.startServer();
		app = TestSession.app();
		ConnectionManager.initialize(app);
	}

	@After
	public void tearDown() throws Exception {
		TestSession.tearDown();
	}

	@Test
	public void cameraOutsideTheUsersRightsIsRefused() throws Exception {
		ServerInfo info = TestSession.storeServer("guest", "guest1");
		// A null result from both connect and connectStream is what the test requires before it
		// asks for video, so the refusal comes from the request itself.
		assertNull(app.connect(info));
		assertNull(app.connectStream(info));

		HashMap<String, Object> refused = app.requestVideoStream(PARKING_LOT, null, new HashMap<>(), "Live", false, "", false);
		assertEquals("rights refused: " + refused, 25, refused.get("ErrorCode"));
		assertNull(refused.get("VideoId"));
	}
}
