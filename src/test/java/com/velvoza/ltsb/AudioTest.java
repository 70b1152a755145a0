/*
 * Tests the door details screen's microphone and speaker icons after opening "Front door" through
 * AccessControlTest's helpers. The test server's record of audio channels is used to check the
 * sent packets and the pulled bytes. RECORD_AUDIO is granted before login so that push-to-talk can
 * start.
 */
package com.velvoza.ltsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velvoza.ltsb.AudioPlayer.AudioIcon;
import com.velvoza.ltsb.PushToTalk.PushToTalkIcon;
import com.velvoza.ltsb.standin.StandInServer;
import com.velvoza.ltsb.ux.DoorDetailsActivity;
import com.velvoza.ltsb.ux.MainSpinnerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Push-to-talk and listening to camera audio on the door details screen, whose camera (Entrance) has a
 * speaker and a microphone, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	private StandInServer server;
	private Activity door;

	@Before
	public void setUp() throws Exception {
		server = TestSession.startServer();
		shadowOf(TestSession.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		MainSpinnerActivity main = (MainSpinnerActivity) TestSession.login("operator", "operator1");
		AccessControlTest.click(AccessControlTest.openTab(main), R.id.door_name, "Front door");
		door = TestSession.open(main, DoorDetailsActivity.class);
	}

	@After
	public void tearDown() throws Exception {
		TestSession.tearDown();
	}

	@Test
	public void holdingTheMicrophoneStreamsToTheCameraSpeaker() throws Exception {
		PushToTalkIcon microphone = door.findViewById(R.id.item_microphone);
		assertEquals(View.VISIBLE, microphone.getVisibility());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // presses closer than 1 s are ignored
		microphone.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		assertTrue("talking", TestSession.waitFor(10000, microphone::isStreaming));
		// The id of the last AudioPush channel the server opened identifies the stream whose
		// packets are counted; more than one packet must arrive.
		String streamId = server.getLastChannelId("AudioPush");
		assertTrue("audio packets received", TestSession.waitFor(10000, () -> server.getReceivedPackets(streamId) > 1));

		microphone.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		assertTrue("stopped", TestSession.waitFor(5000, () -> !microphone.isStreaming()));
		// The count is taken after streaming stops and compared again after a 1 s pause to prove
		// that nothing more was sent.
		int sent = server.getReceivedPackets(streamId);
		TestSession.waitFor(1000, () -> false);
		assertEquals("no packets after release", sent, server.getReceivedPackets(streamId));

		// a touch that the system cancels (the finger slides onto the list) stops talking as a release does
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		microphone.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		assertTrue("talking again", TestSession.waitFor(10000, microphone::isStreaming));
		microphone.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL));
		assertTrue("stopped on cancel", TestSession.waitFor(5000, () -> !microphone.isStreaming()));
	}

	@Test
	public void tappingTheSpeakerPlaysTheCameraMicrophone() throws Exception {
		AudioIcon speaker = door.findViewById(R.id.item_sound);
		assertEquals(View.VISIBLE, speaker.getVisibility());
		speaker.performClick();
		assertEquals("audio_icon_on_state", speaker.getContentDescription());
		// The speaker pulls from the last "Audio" channel; more than 20000 bytes must have been
		// served.
		assertTrue("audio pulled", TestSession.waitFor(10000, () -> {
			String id = server.getLastChannelId("Audio");
			return id != null && server.getChannelBytes(id) > 20000;
		}));
		// past the player's 3 s buffering timeout: still playing, no error shown
		assertEquals("audio_icon_on_state", speaker.getContentDescription());
		// No toast at all may appear, so no error message was shown.
		assertNull(ShadowToast.getLatestToast());
	}

	private static MotionEvent touch(int action) {
		// Down time and event time are the same, and the point (10, 10) lies inside the icon.
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, 10, 10, 0);
	}
}
