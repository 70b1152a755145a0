/*
 * Plays back recorded video for one camera, limited to a time window taken from the intent extras,
 * and optionally shows a timeline of recordings with a position marker. onCreate reads the window,
 * the requested start time and the playback direction, and fetchStreamInfo sends them as stream
 * request headers. Each incoming frame goes to the segmented or the plain frame handler. Frames
 * inside the window reach the parent player. Frames outside it show a start or end toast, stop
 * playback and clear the cache. The startNotified/endNotified, beforeStart/afterEnd and
 * initialSeek flags are shared by both handlers, PreviewHandler and PreviewListener, which
 * consumes initialSeek to seek to the requested time.
 */
package com.velvoza.ltsb.ux;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.RecordingsHelper;
import com.velvoza.ltsb.VideoClipInfo;
import com.velvoza.ltsb.video.player.PlayerState;
import com.velvoza.xpmobilesdk.OperationResult;
import com.velvoza.xpmobilesdk.communication.Communicator;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class InvestigationCameraPreviewActivity extends PlaybackActivity
{
	/**
	 * Sent as the InvestigationId header; a null value is sent as an empty string.
	 */
	private String investigationId;
	private LinearLayout recordsSpread;
	private View recordsMarker;
	/**
	 * Window start. It is compared with frame timestamps and with clip starts plus duration times
	 * 1000, and it is the zero point of the marker position.
	 */
	private long cameraStartTime3;
	private long cameraEndTime;
	private boolean cameraSnapshot;
	private boolean showRecords;
	private boolean showLivePiP;
	/**
	 * startNotified and endNotified are set once a boundary toast and seek have been issued, so
	 * repeated out-of-window frames don't repeat them; any in-window frame clears both.
	 */
	private boolean startNotified = false;
	private boolean endNotified = false;
	/**
	 * True while the requested CameraUpdateTime still has to be applied; PreviewListener consumes
	 * it on state 55, and any in-window frame or clip clears it.
	 */
	private boolean initialSeek = false;
	/**
	 * 1 = playing forward, -1 = playing backward, 0 = not playing, matching what switchCamera puts
	 * in the CameraPlayback extra.
	 */
	private int playbackDirection = 0;
	private long seekTime = 0;
	private String seekType = "Time";
	/**
	 * Set by handleSegmentedMessage when a clip lies wholly before the window start or after the
	 * window end; read by openRecentHistory and PreviewHandler.
	 */
	private boolean beforeStart;
	private boolean afterEnd;
	/**
	 * Listener installed before onResume put PreviewListener in place; states PreviewListener does
	 * not handle are forwarded to it.
	 */
	private StateListener previousListener = null;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		// Keeps the screenshot button hidden after the parent's configuration handling, as
		// onCreate does.
		final View v = findViewById(R.id.button_screenShot);
		v.setVisibility(View.INVISIBLE);			
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		getSupportActionBar().setTitle(intent.getStringExtra("CameraName"));
		investigationId = intent.getStringExtra("InvestigationId");
		cameraStartTime3 = intent.getLongExtra("CameraStartTime", 0);
		cameraEndTime = intent.getLongExtra("CameraEndTime", 0);
		cameraSnapshot = intent.getBooleanExtra("CameraSnapshot", false);
		showRecords = intent.getBooleanExtra("CameraShowRecords", false) && !cameraSnapshot;
		showLivePiP = intent.getBooleanExtra("CameraShowLivePiP", false);
		seekTime = intent.getLongExtra("CameraUpdateTime", 0);
		playbackDirection = intent.getIntExtra("CameraPlayback", 0);
		// A zero-length window or a stopped player asks for the exact time; otherwise the
		// direction picks the side: -1 gives TimeOrBefore, 1 gives TimeOrAfter.
		seekType = (cameraStartTime3 == cameraEndTime || playbackDirection == 0)
			? "Time"
			: (playbackDirection < 0)
			? "TimeOrBefore"
			: "TimeOrAfter";
		initialSeek = true;

		View v = findViewById(R.id.button_screenShot);
		v.setVisibility(View.INVISIBLE);

		v = findViewById(R.id.linearLayout);
		v.setEnabled(false);

		// A requested time outside the window, e.g. a missing extra read as 0 with a window
		// starting at 1000, falls back to the window start with a forward search and no direction,
		// and drops initialSeek so PreviewListener won't seek again.
		if (seekTime < cameraStartTime3 || seekTime > cameraEndTime)
		{
			seekTime = cameraStartTime3;
			seekType = "TimeOrAfter";
			playbackDirection = 0;
			initialSeek = false;
		}

		if (showRecords)
		{
			// The container counts as loaded on every path: loaded is set and message 2 is sent
			// whether or not recordings were found. The timeline view itself is added on the UI
			// thread.
			RecordingsHelper.loadRecordings(app, cameraId, investigationId, cameraStartTime3, cameraEndTime, new RecordingsHelper.RecordingsCallback() {
				@Override
				public void onRecordingsLoaded(OperationResult operationResult, final ArrayList<RecentHistoryDialog.HistoryEntry> recordingsList) {
					// Only a null result with at least one entry builds the timeline; an error or
					// an empty list just marks loading done, and recordsSpread then stays null.
					if (operationResult == null && recordingsList.size() != 0)
					{
						final View recordsView = RecordingsHelper.createTimelineView(InvestigationCameraPreviewActivity.this, cameraStartTime3, cameraEndTime, recordingsList);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// notify that the container is loaded
								loaded = true;
								uiHandler.sendEmptyMessage(2);

								ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT,
										ViewGroup.LayoutParams.MATCH_PARENT);
								recordsView.setLayoutParams(lparams);

								recordsSpread = (LinearLayout) findViewById(R.id.playbackRecordsSpread);
								recordsSpread.addView(recordsView);
								recordsSpread.setVisibility(View.VISIBLE);
							}
						});
					}
					else
					{
						// notify that the container is loaded
						loaded = true;
						uiHandler.sendEmptyMessage(2);
					}
				}
			});
			// recordsMarker is assigned only when showRecords is true, and the code that touches
			// it first checks recordsSpread, which is only set in this branch.
			recordsMarker = findViewById(R.id.playbackRecordsMarker);
		}
		else
		{
			// notify that the container is loaded
			loaded = true;
			uiHandler.sendEmptyMessage(2);
		}

		if (cameraSnapshot)
		{
			findViewById(R.id.playbackButtons).setVisibility(View.INVISIBLE);
		}
		// Replacing the handler lets PreviewHandler act on messages 7 and 5 before passing every
		// message to the parent handler.
		this.playbackHandler = new PreviewHandler(); 
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Keeps whatever listener was active after the parent's onResume so unmatched states can
		// still reach it, then installs PreviewListener.
		if (this.stateListener != null)
		{
			this.previousListener = this.stateListener;
		}
		this.stateListener = new PreviewListener();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		this.previousListener = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void setupLiveView(int streamLengthMs, int pipWidth, int pipHeight)
	{
		// The live picture-in-picture is set up only when the intent asked for it.
		if (showLivePiP)
		{
			super.setupLiveView(streamLengthMs, pipWidth, pipHeight);			
		}
	}

	@Override
	protected HashMap<String, Object> fetchStreamInfo(String host, String port, HashMap<String, String> headers, String token, boolean trustUntrusted, String application, boolean preventCache)
	{
		// These headers restrict the stream to the investigation export and place the first frame
		// using seekType and seekTime from onCreate.
		headers.put("InvestigationId", investigationId == null ? "" : investigationId);
		headers.put("ForcePlaybackFromExport", "Yes");
		headers.put("SeekType", seekType);
		headers.put("Time", Long.toString(seekTime));

		return app.requestVideoStream(host, port, headers, token, trustUntrusted, application, preventCache);
	}

	@Override
	public void onFrame(Communicator frame)
	{ 
		setStreamType(frame.getStreamType());
		if (isSegmentedStream())
			handleSegmentedMessage(frame);
		else
			handleFrameMessage(frame);
	}

	/**
	 * Segmented frames carry a JSON clip description. Clip end = first frame + duration × 1000;
	 * e.g. first 10000 and duration 2.5 give 12500. A clip ending exactly at the window start
	 * counts as before it, and a clip starting exactly at the window end counts as inside.
	 */
	public void handleSegmentedMessage(Communicator frame) {
		if (frame == null || frame.getPayload() == null)
		{
			return;
		}

		long timestamp = frame.getTimestamp();

		// Snapshot mode drops frames less than 4000 from the window start on either side.
		if (cameraSnapshot)
		{
			if (Math.abs(timestamp - cameraStartTime3) < 4000)
			{
				return;
			}
		}

		VideoClipInfo videoClip = parseSegment(frame);
		if (videoClip == null) {
			return;
		}

		long clipEnd = videoClip.getFirstFrameTimestampUtc() + (long) (videoClip.getDuration() * 1000);

		if (clipEnd < cameraStartTime3 && videoClip.getFirstFrameTimestampUtc() > cameraEndTime)
		{
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(InvestigationCameraPreviewActivity.this, getString(R.string.investigationPlayback_NoRecordings), Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}
		else if (clipEnd <= cameraStartTime3) //before start
		{
			beforeStart = true;

			// When the player for the current direction is waiting for a segment and its current
			// clip covers the window start, the start toast and stop run on the UI thread;
			// otherwise a later message 5 carrying a clip repeats this check.
			PlayerState currentState = updateSpeedLabel();
			VideoClipInfo currentClip = showSpeedDialog();

			if ((PlayerState.WAITING_FOR_SEGMENT.equals(currentState) && isTimeInSegment(cameraStartTime3, currentClip)))
			{
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						openRecentHistory();
					}
				});
			}
		}
		else if (videoClip.getFirstFrameTimestampUtc() > cameraEndTime) //after end
		{
			afterEnd = true;
			
			PlayerState currentState = updateSpeedLabel();
			VideoClipInfo currentClip = showSpeedDialog();

			if ((PlayerState.WAITING_FOR_SEGMENT.equals(currentState) && isTimeInSegment(cameraEndTime, currentClip)))
			{
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						openRecentHistory();
					}
				});
			}
		}
		else
		{
			beforeStart = false;
			afterEnd = false;
			initialSeek = false;
			super.onFrame(frame);
		}
	}

	/**
	 * Returns null, after logging, for a non-Segmented stream type, an empty payload, or a payload
	 * that is not valid UTF-8 JSON for VideoClipInfo.
	 */
	private VideoClipInfo parseSegment(Communicator frame) {
		String header = frame.getStreamType();

		if (!"Segmented".equals(header))
		{
			LogHelper.logError("InvestigationCameraPreviewActivity", "Received non segmented payload");
			return null;
		}

		String json = null;

		try
		{
			if (frame.getPayloadLength() > 0)
			{
				json = new String(frame.getPayload(), "UTF-8");

				return new VideoClipInfo(json);
			}
		}
		catch (JSONException e)
		{
			LogHelper.logError("InvestigationCameraPreviewActivity", "Could not parse the json " + json);
		}
		catch (UnsupportedEncodingException e)
		{
			LogHelper.logError("InvestigationCameraPreviewActivity",  "This error is not expected as UTF-8 should be supported", e);
		}

		return null;
	}

	/**
	 * The parent gets every frame first, even out-of-window ones, and the window checks run
	 * afterwards. In snapshot mode, frames within 4000 of the start only move the marker.
	 */
	public void handleFrameMessage(Communicator frame)
	{
		super.onFrame(frame);

		if (frame == null || frame.getPayload() == null)
		{
			return;
		}

		long timestamp = frame.getTimestamp();

		if (cameraSnapshot)
		{
			if (Math.abs(timestamp - cameraStartTime3) < 4000)
			{
				updateMarkerPosition(timestamp);
				return;
			}
		}

		if (timestamp < cameraStartTime3)
		{
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					InvestigationCameraPreviewActivity.this.imageView.setImageResource(android.R.color.transparent);
				}
			});
			// If the end was the last boundary notified, landing before the start means nothing
			// was recorded between them. Otherwise the first such frame shows the start toast and
			// seeks to the start. Speed and cache are reset on every frame before the start.
			if (endNotified)
			{
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(InvestigationCameraPreviewActivity.this, getString(R.string.investigationPlayback_NoRecordings), Toast.LENGTH_SHORT).show();
					}
				});
				endNotified = false;
			}
			else if (!startNotified)
			{
				// notify that the start is reached
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(InvestigationCameraPreviewActivity.this, getString(R.string.investigationPlayback_startReached), Toast.LENGTH_SHORT).show();
					}
				});

				// seek to the start
				seek(5, cameraStartTime3);
				startNotified = true;
			}
			setSpeed(0.0);
			clearCacheDir();
			return;
		}

		if (timestamp > cameraEndTime)
		{
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					InvestigationCameraPreviewActivity.this.imageView.setImageResource(android.R.color.transparent);
				}
			});
			// Mirror of the before-start case, except that speed and cache are reset only when the
			// end is first notified.
			if (startNotified)
			{
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(InvestigationCameraPreviewActivity.this, getString(R.string.investigationPlayback_NoRecordings), Toast.LENGTH_SHORT).show();
					}
				});
				startNotified = false;
			}
			else if (!endNotified)
			{
				// notify that the end is reached
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(InvestigationCameraPreviewActivity.this, getString(R.string.investigationPlayback_endReached), Toast.LENGTH_SHORT).show();
					}
				});

				// seek to the end
				seek(6, cameraEndTime);
				endNotified = true;
				setSpeed(0.0);
				clearCacheDir();
			}
			return;
		}
		else
		{
			startNotified = false;
			endNotified = false;
			initialSeek = false;
		}

		updateMarkerPosition(timestamp);
	}

	private void updateMarkerPosition(final long timestamp)
	{
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// update the marker
				if (showRecords && recordsSpread != null && recordsSpread.getVisibility() == View.VISIBLE)
				{
					if (recordsMarker.getVisibility() != View.VISIBLE)
					{
						recordsMarker.setVisibility(View.VISIBLE);
					}

					// Marker x is the timestamp's fraction of the window times the strip width;
					// e.g. window 1000–5000, timestamp 2000 and width 400 give 0.25 × 400 = 100
					// px.
					float x = (timestamp - cameraStartTime3) / (float)(cameraEndTime - cameraStartTime3) * recordsSpread.getWidth();
					recordsMarker.setX(x);
				}
			}
		});
	}

	@Override
	public void switchCamera(boolean toNext)
	{
		// Index wraps at both ends; e.g. with 3 cameras, forward from index 2 gives 0 and back
		// from 0 gives 2.
		if (cameraCount < 2)
			return;

		int cameraIndexNew = 0;
		if (!toNext)
		{
			cameraIndexNew = cameraIndex == 0 ? (cameraCount - 1) : (cameraIndex - 1);
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
		else
		{
			cameraIndexNew = cameraIndex == (cameraCount - 1) ? 0 : (cameraIndex + 1);
			overridePendingTransition(android.R.anim.slide_out_right, android.R.anim.slide_in_left);
		}

		// The current stream stops before a new instance of this activity starts for the
		// neighbouring camera.
		stopStream();
		Intent intent = new Intent(this, InvestigationCameraPreviewActivity.class);
		if (doNotKeepActivity)
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		}
		intent.putExtras(buildCameraBundle(true, cameraIndexNew));
		if (!toNext)
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}
		intent.putExtra("InvestigationId", investigationId);
		intent.putExtra("CameraStartTime", cameraStartTime3);
		intent.putExtra("CameraEndTime", cameraEndTime);
		intent.putExtra("CameraSnapshot", cameraSnapshot);
		intent.putExtra("CameraShowLivePiP", showLivePiP);
		intent.putExtra("CameraShowRecords", showRecords);
		// Passes the current playback time, so the new camera resumes at the same moment and
		// direction; if that time is outside the window, onCreate falls back to the window start.
		intent.putExtra("CameraUpdateTime", playbackTime);
		// 1 = playing forward, -1 = playing backward, 0 = not playing
		intent.putExtra("CameraPlayback", isPlaying() ? isForward() ? 1 : -1 : 0);

		startActivityForResult(intent, 999);
	}

	/**
	 * Both clip ends are inclusive; a null clip is never a match.
	 */
	private boolean isTimeInSegment(long currentTime, VideoClipInfo clip)
	{
		if (clip == null)
		{
			return false;
		}

		long segmentEnd = clip.getFirstFrameTimestampUtc() + (long)(clip.getDuration() * 1000);

		return currentTime >= clip.getFirstFrameTimestampUtc()
				&& currentTime <= segmentEnd;
	}

	private void openRecentHistory() {
		// If both flags are set, the start message wins; either way playback stops and the cache
		// is cleared. Callers run it on the UI thread.
		if (beforeStart || afterEnd)
		{ 
			Toast.makeText(InvestigationCameraPreviewActivity.this, getString(beforeStart ? R.string.investigationPlayback_startReached : R.string.investigationPlayback_endReached), Toast.LENGTH_SHORT).show();
			
			setSpeed(0.0);
			clearCacheDir();
		}
	}

	/**
	 * Returns the state of the player for the current direction, or UNINITIALIZED when that player
	 * is null.
	 */
	private PlayerState updateSpeedLabel()
	{
		if (isForward() && videoPlayer != null)
		{
			return videoPlayer.getState();
		}
		else if (!isForward() && backwardPlayer != null)
		{
			return backwardPlayer.getState();
		}

		return PlayerState.UNINITIALIZED;
	}

	/**
	 * Returns the current clip of the player for the current direction, or null when that player
	 * or its clip is missing.
	 */
	private VideoClipInfo showSpeedDialog()
	{
		VideoClipInfo currentClip = null;
		if (isForward() && videoPlayer != null)
		{
			currentClip = videoPlayer.getCurrentClip();
		}
		else if (!isForward() && backwardPlayer != null)
		{
			currentClip = backwardPlayer.getCurrentClip();
		}

		return currentClip != null ? currentClip : null;
	}
	
	@Override
	void showActionBar() {
		super.showActionBar();
		
		if (recordsSpread != null)
		{
			// One animation instance drives both the strip and the marker, and its end clears the
			// animation from both.
			final Animation fadeInForActionBar = AnimationUtils.loadAnimation(this, R.anim.fadein);
			fadeInForActionBar.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					recordsSpread.clearAnimation();
					recordsMarker.clearAnimation();
				}
				public void onAnimationRepeat(Animation animation) { }
				public void onAnimationStart(Animation animation) { }
			});
	
			recordsSpread.setVisibility(View.VISIBLE);
			recordsMarker.setVisibility(View.VISIBLE);
			recordsSpread.startAnimation(fadeInForActionBar);
			recordsMarker.startAnimation(fadeInForActionBar);
		}
	}

	@Override
	void hideActionBar() {
		super.hideActionBar();
		
		// Hides the strip and marker together with the action bar; recordsSpread is null when no
		// timeline was built.
		if (recordsSpread != null)
		{	
			recordsSpread.setVisibility(View.GONE);
			recordsMarker.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Shows an empty menu: nothing is inflated and the parent is not called.
		return true;
	}

	class PreviewHandler extends MessageHandler
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// Message 7 moves the marker to the start of the clip it carries.
			case 7:
				VideoClipInfo currentClip = (VideoClipInfo) msg.obj;
				updateMarkerPosition(currentClip.getFirstFrameTimestampUtc());
				break;
			// Message 5 stops playback at a boundary only if its clip covers the boundary that
			// handleSegmentedMessage flagged as crossed.
			case 5:
				VideoClipInfo videoClip = (VideoClipInfo) msg.obj;
				if ((beforeStart && isTimeInSegment(cameraStartTime3, videoClip)) ||
						(afterEnd && isTimeInSegment(cameraEndTime, videoClip)))
				{
					openRecentHistory();
				}
				break;
			}

			super.handleMessage(msg);
		}

	}

	/**
	 * States 53 and 54 show the start or end toast and then stop. Every handled state ends with
	 * speed 0 and a cleared cache, except the initial seek and the default case on segmented
	 * streams.
	 */
	protected class PreviewListener implements StateListener
	{
		@Override
		public void onStateChanged(int state)
		{
			switch (state)
			{
			case 53:
				
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(InvestigationCameraPreviewActivity.this, getString(R.string.investigationPlayback_startReached), Toast.LENGTH_SHORT).show();
					}
				});		
				break;
			case 54:
				
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(InvestigationCameraPreviewActivity.this, getString(R.string.investigationPlayback_endReached), Toast.LENGTH_SHORT).show();
					}
				});
				break;
			case 55:

				// The return skips the stop at the bottom, so playback runs after the initial seek.
				if (initialSeek)
				{
					if (playbackDirection > 0)
					{
						endNotified = true;
						seek(6, seekTime);
					}
					else if (playbackDirection < 0)
					{
						startNotified = true;
						seek(5, seekTime);
					}
					else
					{
						seek(4, seekTime);
					}
					initialSeek = false;
					return;
				}
				
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						InvestigationCameraPreviewActivity.this.imageView.setImageResource(android.R.color.transparent);
						Toast.makeText(InvestigationCameraPreviewActivity.this, getString(R.string.investigationPlayback_NoRecordings), Toast.LENGTH_SHORT).show();
					}
				});
				break;
			default:
				// Unmatched states go to the earlier listener; for segmented streams only the
				// cache is cleared and the speed is left alone.
				if (previousListener != null)
				{
					previousListener.onStateChanged(state);
				}
				if (isSegmentedStream())
				{
					clearCacheDir();
					return;
				}
				break;
			}
			setSpeed(0.0);
			clearCacheDir();
		}
	}
}
