package com.velvoza.ltsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velvoza.ltsb.standin.StandInServer;
import com.velvoza.xpmobilesdk.communication.CameraCommands.CameraInfo;
import com.velvoza.xpmobilesdk.communication.CameraCommands.ViewInfo;
import com.velvoza.xpmobilesdk.communication.Communicator;
import com.velvoza.xpmobilesdk.communication.LiveStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The session as MainApplication runs it against the server stand-in: connect, log in, views, live video. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	private static final String PARKING_LOT = "0b0e5c5e-1a11-4c61-9a11-000000000002";

	private StandInServer server;
	private MainApplication app;

	@Before
	public void setUp() throws Exception {
		server = TestSession.startServer();
		app = TestSession.app();
		ConnectionManager.initialize(app);
	}

	@After
	public void tearDown() throws Exception {
		TestSession.tearDown();
	}

	@Test
	public void connectsLogsInListsViewsAndReceivesLiveFrames() throws Exception {
		ServerInfo info = TestSession.storeServer("operator", "operator1");

		assertNull(app.connect(info));
		assertNull(app.connectStream(info));
		assertTrue(app.isConnected());
		assertTrue(app.getSession().hasVideoPush());

		HashMap<String, ArrayList<ViewInfo>> views = app.getCameraMap();
		ViewInfo outside = null;
		for (ViewInfo view : views.get("PUBLIC_VIEWS_ID"))
			if (view.getName().equals("Outside"))
				outside = view;
		assertNotNull("shared view Outside", outside);
		List<String> names = new ArrayList<>();
		for (CameraInfo camera : outside.getCameras())
			names.add(camera.getName());
		assertEquals(List.of("Entrance", "Parking lot"), names);

		HashMap<String, Object> stream = app.requestScaledVideoStream(TestSession.ENTRANCE, null, 320, 180, "Live",
				false, "", false);
		String videoId = (String) stream.get("VideoId");
		assertNotNull("VideoId in " + stream, videoId);
		LiveStream channel = app.getVideoChannel(videoId);
		List<Communicator> frames = new CopyOnWriteArrayList<>();
		channel.addFrameListener(frames::add);

		assertTrue("live frames", TestSession.waitFor(10000, () -> frames.size() >= 3));
		Communicator frame = frames.get(2);
		byte[] jpeg = frame.getPayload();
		assertEquals(0xFF, jpeg[0] & 0xFF);
		assertEquals(0xD8, jpeg[1] & 0xFF);
		assertEquals(320, frame.header.getWidth());
		assertTrue(frame.getFrameCount() > frames.get(0).getFrameCount());

		app.stopVideoChannel(videoId);
		assertNull(app.getVideoChannel(videoId));
	}

	@Test
	public void cameraOutsideTheUsersRightsIsRefused() throws Exception {
		ServerInfo info = TestSession.storeServer("guest", "guest1");
		assertNull(app.connect(info));
		assertNull(app.connectStream(info));

		HashMap<String, Object> refused = app.requestVideoStream(PARKING_LOT, null, new HashMap<>(), "Live", false, "", false);
		assertEquals("rights refused: " + refused, 25, refused.get("ErrorCode"));
		assertNull(refused.get("VideoId"));
	}
}
