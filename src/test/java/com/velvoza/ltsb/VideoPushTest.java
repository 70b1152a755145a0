/*
 * Drives the video push screen through Robolectric against a StandInServer. setUp starts the
 * server, grants camera and location permissions and registers one back-facing camera, and
 * tearDown ends the session and clears that camera. The test logs in and opens the push frame from
 * the menu, then the standalone push page. It waits for streaming and feeds preview frames,
 * counting the packets the server receives on the push channel. It then adds a bookmark, stops the
 * push, and checks that a picked file is refused. Every check that depends on background work
 * polls with TestSession.waitFor.
 */
package com.velvoza.ltsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvoza.ltsb.standin.StandInServer;
import com.velvoza.ltsb.ux.VideoPushActivity;
import com.velvoza.ltsb.ux.VideoPushFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** Video push from the phone camera, and a bookmark on it, from the main screen's menu, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoPushTest {
	/**
	 * Set anew in each setUp, and used to read the channel ids, packet counts, payloads and
	 * bookmark attributes that the app sent.
	 */
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSession.startServer();
		MainApplication app = TestSession.app();
		// Granted to the application before login, so the activities under test find these
		// permissions already held.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// Registers one camera at index 0, back-facing with orientation 90, so that the push
		// fragment has a device to open.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
	}

	@After
	public void tearDown() throws Exception {
		TestSession.tearDown();
		// ShadowCamera keeps camera info statically, so without this the next test's setUp would
		// add index 0 on top of a leftover entry.
		ShadowCamera.clearCameraInfo();
	}

	@Test
	public void cameraFramesArePushedToTheServer() throws Exception {
		Activity main = TestSession.login("operator", "operator1");
		shadowOf(main).clickMenuItem(R.id.item_video_push);
		// The menu item starts a VideoPushActivity that shows the logged-in user name, and its
		// push button starts a second VideoPushActivity, which is the page used below.
		Activity frame = TestSession.open(main, VideoPushActivity.class);
		assertEquals("operator", ((TextView) frame.findViewById(R.id.user)).getText().toString());
		frame.findViewById(R.id.button_videoPush).performClick();
		AppCompatActivity page = TestSession.open(frame, VideoPushActivity.class);

		// the stand-alone page asks the server for an upload stream by itself and then shows "stop"
		Button push = page.findViewById(R.id.button_videoPush);
		// The button turns to the stop string only once streaming has begun, so this polls for up
		// to 10 s.
		assertTrue("streaming", TestSession.waitFor(10000,
				() -> page.getString(R.string.videopush_record_stop).contentEquals(push.getText())));
		Fragment fragment = page.getSupportFragmentManager().getFragments().get(0);
		// Reads the fragment's private camera field by reflection, so the test can call its
		// preview callback directly.
		Camera camera = ReflectionHelpers.getField(fragment, "camera");
		// The last channel of type VideoPush is taken as this push's stream, and the packet counts
		// and the bookmark's CameraId are checked against it.
		String videoId = server.getLastChannelId("VideoPush");
		assertNotNull(videoId);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 is a full luma plane plus a half-size interleaved chroma plane, so 1.5 bytes per
		// pixel. For example, a 640×480 preview gives 640*480*3/2 = 460800 zero bytes.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		for (int i = 0; i < 3; i++) {
			// The count is read before each frame, so every one of the three frames must raise it
			// on its own.
			int before = server.getReceivedPackets(videoId);
			shadowOf(camera).invokePreviewCallback(nv21);
			assertTrue("frame " + i + " received", TestSession.waitFor(5000, () -> server.getReceivedPackets(videoId) > before));
		}
		// (Robolectric's YuvImage encodes no JPEG, so the payload is not checked further)
		assertNotNull(server.getLastPayload(videoId));

		// a bookmark on the pushed video is kept with its text, at the push time
		long before = System.currentTimeMillis();
		// Opens the bookmark input, whose text field and send button are then found by id on the
		// same page.
		shadowOf(page).clickMenuItem(R.id.bookmark);
		((EditText) page.findViewById(R.id.videoPush_BookmarkText)).setText("Gate left open");
		page.findViewById(R.id.button_videoPushSend).performClick();
		// The server stores bookmarks by their text, and the CameraId kept with this one must be
		// the push channel id.
		assertEquals(videoId, server.getBookmarkAttribute("Gate left open", "CameraId"));
		// Compares against the clock read before the menu click, so a Time stamped earlier than
		// the bookmark action fails.
		assertTrue(Long.parseLong(server.getBookmarkAttribute("Gate left open", "Time")) >= before);

		// the button stops the push
		push.performClick();
		// After the stop click the button must go back to the record string within 5 s.
		assertTrue("stopped", TestSession.waitFor(5000,
				() -> page.getString(R.string.videopush_record).contentEquals(push.getText())));

		// a picked file whose size its provider does not give is refused with a message
		shadowOf(page).clickMenuItem(R.id.item_upload_footage);
		// The upload item starts a picker for a result, and that request is answered with
		// RESULT_OK and a content Uri, as if the user had chosen that file.
		Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.files/clip.mp4")));
		// The null check covers the time before any dialog exists, then the latest dialog's
		// message must be the upload error string.
		assertTrue("refused", TestSession.waitFor(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& page.getString(R.string.error_uploading).contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}
}
