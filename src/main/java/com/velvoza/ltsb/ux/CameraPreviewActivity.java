/*
 * Plays one camera from a requested start time, titled with the camera name from the launch
 * intent, using the playback behaviour of its parent activity. While playback is neither playing
 * nor paused, a frame stamped more than two seconds from the requested time replaces the picture
 * with a placeholder icon and a notice. Switching cameras relaunches this activity for the
 * neighbouring camera with the same start time.
 */
package com.velvoza.ltsb.ux;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvoza.ltsb.R;
import com.velvoza.xpmobilesdk.communication.Communicator;

public class CameraPreviewActivity extends PlaybackActivity {
	private long cameraStartTime2;
	private final int timeToleranceMs = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		autoHideEnabled = app.isPlaybackAutoHide();
		Intent intent = getIntent();
		getSupportActionBar().setTitle(intent.getStringExtra("CameraName"));
		cameraStartTime2 = intent.getLongExtra("CameraStartTime", 0);
		playbackTime = cameraStartTime2;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onFrame(Communicator frame) {
		super.onFrame(frame);
		if(frame != null && frame.getData() != null) {
			if(isPlaying() || getPausedState() != null)
				return;
			// The window is ±2000 ms: with a start of 10 000, frames stamped 8 000 to 12 000 are
			// accepted and 12 500 is not.
			if(frame.getTimestamp() > cameraStartTime2 + timeToleranceMs || frame.getTimestamp() < cameraStartTime2 - timeToleranceMs) {
				// Views are touched only through runOnUiThread, whatever thread delivers the
				// frame.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(CameraPreviewActivity.this, getString(R.string.playback_NoVideo), Toast.LENGTH_SHORT).show();
						imageView.setImageResource(R.drawable.alarm_with_cameras_icon);
						imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					}
				});
			}
		}
	}

	@Override
	public void switchCamera(boolean startTimeNow) {
		if(cameraCount < 2)
			return;
		int index = 0;
		if(!startTimeNow) {
			// False steps backwards and true steps forwards, both wrapping: with 3 cameras, index
			// 0 goes back to 2 and index 2 goes forward to 0.
			index = cameraIndex == 0 ? (cameraCount - 1) : (cameraIndex - 1);
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		} else {
			index = cameraIndex == (cameraCount - 1) ? 0 : (cameraIndex + 1);
			overridePendingTransition(android.R.anim.slide_out_right, android.R.anim.slide_in_left);
		}
		stopStream();
		Intent intent = new Intent(this, CameraPreviewActivity.class);
		if(doNotKeepActivity)
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.putExtras(buildCameraBundle(true, index));
		if(!startTimeNow)
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// Passes the original start time, not the current playback time, so each camera opens at
		// the same moment.
		intent.putExtra("CameraStartTime", cameraStartTime2);
		intent.putExtra("VisibleLiveView", pipVisible);
		startActivityForResult(intent, 999);

		if(doNotKeepActivity)
			finish();
	}

}
