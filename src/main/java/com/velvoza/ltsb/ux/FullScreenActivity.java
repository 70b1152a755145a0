/*
 * Shows one camera's live stream over the whole screen, on top of AbstractVideoActivity. onCreate
 * sets the layout, menu and live flag before calling super, then wires the video views, status
 * icons, camera list and audio. onFrame records the time of the latest frame, and openPlayback
 * uses it as the playback start; live segments are downloaded on the executor by handleSegment.
 * Menu items depend on responseParams, and LiveStateListener, present only between onResume and
 * onPause, rebuilds the menu when the stream state changes. PTZ, preset and bookmark calls run on
 * their own threads using the videoId captured when they start.
 */
package com.velvoza.ltsb.ux;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.SegmentDownloader;
import com.velvoza.ltsb.VideoClipInfo;
import com.velvoza.ltsb.VideoStatusBinder;
import com.velvoza.ltsb.AudioPlayer.AudioErrorListener;
import com.velvoza.ltsb.AudioPlayer.AudioIcon;
import com.velvoza.ltsb.AudioPlayer.AudioIconCallback;
import com.velvoza.ltsb.AudioPlayer.AudioStreamPlayer;
import com.velvoza.ltsb.AudioPlayer.ExoAudioPlayer;
import com.velvoza.ltsb.PushToTalk.PushToTalkIcon;
import com.velvoza.ltsb.video.CustomImageView;
import com.velvoza.ltsb.video.segmented.CustomTextureView;
import com.velvoza.xpmobilesdk.communication.CameraCommands;
import com.velvoza.xpmobilesdk.communication.CameraInfo;
import com.velvoza.xpmobilesdk.communication.Communicator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Live video of one camera over the whole screen. Swiping or the camera list in the action bar
 * switches between the cameras of the current view; the menu opens playback of this camera, the
 * PTZ controls and presets, bookmarks, the camera's outputs and a screenshot.
 */
public class FullScreenActivity extends AbstractVideoActivity implements AudioErrorListener, AudioIconCallback {
	/**
	 * Used as the log tag by LiveStateListener.
	 */
	private static final String TAG = FullScreenActivity.class.getSimpleName();

	/**
	 * PTZ directions of the overlay's 3 x 3 cells in arrow-button mode, row by row.
	 */
	private static final String[][] PTZ_MOVES = {
			{ "UpLeft", "Up", "UpRight" },
			{ "Left", "Home", "Right" },
			{ "DownLeft", "Down", "DownRight" } };

	/**
	 * Holds the zoom-in and zoom-out buttons; setPtzActive shows it together with the overlay.
	 */
	private View ptzZoomControls;
	/**
	 * Drives the checked state of the PTZ menu item in onPrepareOptionsMenu.
	 */
	private boolean ptzActive = false;

	/**
	 * Created in onCreate, paused in onPause and released in onDestroy.
	 */
	private AudioStreamPlayer audioPlayer;
	private AudioIcon audioIcon;
	/**
	 * Microphone of the current camera as chosen by refreshAudio, or null when there is none with
	 * a usable id; canEnable passes its id as the session token.
	 */
	private CameraInfo audioItem;
	private PushToTalkIcon pushToTalkIcon;

	/**
	 * Timestamp of the last frame received, the start of playback opened from here.
	 */
	private volatile long lastFrameTime = 0;
	/**
	 * Lets a non-segmented stream hide the placeholder only once; followCamera clears it so the
	 * placeholder comes back for the next camera. Volatile because onFrame and the main thread
	 * both write it.
	 */
	private volatile boolean firstFrameShown = false;

	/**
	 * Receives what=100 / arg1=camera index from PlaybackActivity when the user switches camera
	 * there, so this screen shows that camera live when the user comes back.
	 */
	private final Messenger cameraMessenger = new Messenger(new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Any other message code returns false and is not handled here.
			if (msg.what == 100) {
				followCamera(msg.arg1);
				return true;
			}
			return false;
		}
	}));

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so they are already set while the base class's onCreate
		// runs.
		layoutId = R.layout.full_screen;
		menuId = R.menu.menu_fullscreen;
		isLive = true;
		super.onCreate(savedInstanceState);

		imageView = (CustomImageView) findViewById(R.id.imageView1);
		imageView.setVideoActivity(this);
		textureView = (CustomTextureView) findViewById(R.id.textureView);
		textureView.setSurfaceTextureListener(this);
		textureView.setVideoActivity(this);
		playbackHandler = new PlaybackHandler();

		timeLabel = (TextView) findViewById(R.id.fs_time);
		dateLabel = (TextView) findViewById(R.id.fs_date);
		placeholderView = (ImageView) findViewById(R.id.fs_placeholder);
		overlayView = (ImageView) findViewById(R.id.fs_overlay);
		// The overlay stays hidden until PTZ mode is switched on, so touches reach it only in that
		// mode.
		overlayView.setOnTouchListener(new PtzTouchListener());
		ptzZoomControls = findViewById(R.id.fs_ptz_zoom);
		findViewById(R.id.fs_ptz_zoom_in).setOnClickListener(this);
		findViewById(R.id.fs_ptz_zoom_out).setOnClickListener(this);

		segmentCache = new VideoStatusBinder(statusText, (ImageView) findViewById(R.id.fs_motion),
				(ImageView) findViewById(R.id.fs_recording), null, this);

		// Needs actionBar, cameraCount and cameraIndex, which are in place once super.onCreate has
		// returned.
		setupCameraList();

		audioIcon = (AudioIcon) findViewById(R.id.item_sound);
		audioIcon.setCallbackContext(this);
		pushToTalkIcon = (PushToTalkIcon) findViewById(R.id.item_microphone);
		// refreshAudio uses audioIcon and audioPlayer without null checks, so both must exist
		// before it runs.
		audioPlayer = new ExoAudioPlayer(null, this);
		refreshAudio();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPause sets this to null, so stream state changes while paused do not rebuild the menu.
		stateListener = new LiveStateListener();
		scheduleAutoHide();
	}

	@Override
	protected void onPause() {
		stateListener = null;
		if (audioPlayer != null)
			audioPlayer.pause();
		// Turns the icon off to match the paused player.
		if (audioIcon != null && audioIcon.getVisibility() == View.VISIBLE)
			audioIcon.setAudioStateExplicitly(false);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (audioPlayer != null)
			audioPlayer.release();
		super.onDestroy();
	}

	/**
	 * With more than one camera the title becomes a list of the view's cameras.
	 */
	private void setupCameraList() {
		CameraCommands.CameraInfo[] cameras = app.getCanvasStreams();
		// An out-of-range index would break setSelectedNavigationItem; with three cameras and
		// cameraIndex 3 the method returns and the plain title stays.
		if (cameraCount < 2 || cameras == null || cameras.length < 2 || cameraIndex >= cameras.length)
			return;
		// The default ArrayAdapter views would show toString(); label replaces that text with each
		// camera's name, both in the bar and in the drop-down.
		ArrayAdapter<CameraCommands.CameraInfo> adapter = new ArrayAdapter<CameraCommands.CameraInfo>(
				actionBar.getThemedContext(), android.R.layout.simple_spinner_item, Arrays.asList(cameras)) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return label(super.getView(position, convertView, parent), position);
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				return label(super.getDropDownView(position, convertView, parent), position);
			}

			private View label(View view, int position) {
				((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getName());
				return view;
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cameraAdapter = adapter;
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		// This activity is the navigation listener, so picking an entry in the list is reported
		// back here.
		actionBar.setListNavigationCallbacks(cameraAdapter, this);
		actionBar.setSelectedNavigationItem(cameraIndex);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Read once, so every check below uses the same map even if the field changes meanwhile.
		java.util.Map<String, Object> params = responseParams;
		boolean streaming = videoId != null;
		// Playback stays visible unless the server says false outright, so null params still show
		// it; PTZ and presets below need an explicit true, so with null params both are hidden.
		setVisible(menu, R.id.item_playback, streaming && !Boolean.FALSE.equals(param(params, "Playback")));
		MenuItem ptz = menu.findItem(R.id.item_ptz);
		if (ptz != null) {
			ptz.setVisible(streaming && Boolean.TRUE.equals(param(params, "PTZ")));
			ptz.setChecked(ptzActive);
		}
		setVisible(menu, R.id.item_ptz_presets, streaming && Boolean.TRUE.equals(param(params, "Preset")));
		setVisible(menu, R.id.item_bookmark, streaming);
		// Outputs need a session that has outputs and events and a camera at the current index.
		setVisible(menu, R.id.item_outputs, app.getSession() != null && app.getSession().hasOutputsAndEvents()
				&& app.getCameraAt(cameraIndex) != null);
		return true;
	}

	private static Object param(java.util.Map<String, Object> params, String key) {
		// A missing map counts as a missing key.
		return params != null ? params.get(key) : null;
	}

	private static void setVisible(Menu menu, int id, boolean visible) {
		MenuItem item = menu.findItem(id);
		if (item != null)
			item.setVisible(visible);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.item_playback:
				openPlayback();
				return true;
			case R.id.item_ptz:
				setPtzActive(!ptzActive);
				return true;
			case R.id.item_ptz_presets:
				showPtzPresets();
				return true;
			case R.id.item_bookmark:
				showBookmarkDialog();
				return true;
			case R.id.item_outputs:
				openOutputs();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.fs_ptz_zoom_in:
				sendPtzMove("ZoomIn");
				break;
			case R.id.fs_ptz_zoom_out:
				sendPtzMove("ZoomOut");
				break;
			default:
				break;
		}
	}

	@Override
	public void onFrame(Communicator frame) {
		super.onFrame(frame);
		// Frames with no positive timestamp neither update lastFrameTime nor touch the view.
		if (frame == null || frame.getTimestamp() <= 0)
			return;
		final long ts = frame.getTimestamp();
		lastFrameTime = ts;
		// Frames of segmented streams only describe clips, so their time is shown here.
		final boolean segmented = isSegmentedStream();
		// Segmented streams post to the UI thread on every frame to update the time; other streams
		// post only for the first frame, to hide the placeholder.
		if (segmented || !firstFrameShown) {
			firstFrameShown = true;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (placeholderView != null)
						placeholderView.setVisibility(View.GONE);
					if (segmented)
						updateTimestamp(ts);
				}
			});
		}
	}

	/**
	 * Live segments are downloaded one at a time into filesDir/videoId; onSuccess hands each to
	 * addSegment.
	 */
	@Override
	protected void handleSegment(VideoClipInfo segment) {
		// Without a running executor the segment is dropped and nothing is downloaded.
		if (executor == null || executor.isShutdown())
			return;
		// The download target is the directory named after videoId inside the app's files
		// directory, so each stream keeps its segments apart.
		SegmentDownloader task = new SegmentDownloader(this, segment, app.getTrustManager(), videoCacheDir,
				new StringBuilder(getFilesDir().getAbsolutePath()).append(File.separator).append(videoId).toString(),
				this);
		executor.execute(task);
	}

	@Override
	void showActionBar() {
		// The auto-hide timer restarts on each call, even when the bar is already visible.
		scheduleAutoHide();
		// actionBarShown is true while the bar is hidden, see toggleActionBar
		if (actionBarShown) {
			super.showActionBar();
			actionBarShown = false;
		}
	}

	@Override
	void hideActionBar() {
		if (!actionBarShown) {
			super.hideActionBar();
			actionBarShown = true;
		}
	}

	/**
	 * Opens the camera at the next or previous index (wrapping) and closes this one.
	 */
	public void switchCamera(boolean next) {
		// With a single camera there is nothing to switch to.
		if (cameraCount < 2)
			return;
		int index;
		// Indexes wrap: with four cameras, previous from 0 gives 3 and next from 3 gives 0.
		if (!next)
			index = cameraIndex == 0 ? cameraCount - 1 : cameraIndex - 1;
		else
			index = cameraIndex == cameraCount - 1 ? 0 : cameraIndex + 1;
		// A missing camera at the target index leaves the current one playing.
		if (app.getCameraAt(index) == null)
			return;
		// The stream stops before the new activity starts, and finish() afterwards keeps the back
		// stack from growing with each switch.
		stopStream();
		Intent intent = new Intent(this, FullScreenActivity.class);
		intent.putExtras(buildCameraBundle(true, index));
		if (!next)
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		if (!next)
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		else
			overridePendingTransition(android.R.anim.slide_out_right, android.R.anim.slide_in_left);
		finish();
	}

	/**
	 * Called through the messenger while PlaybackActivity is in front: the camera shown here
	 * changes and its stream starts when this activity comes back (onStart).
	 */
	private void followCamera(int index) {
		// The same index needs no change; otherwise the fields below are overwritten so the stream
		// that starts later uses the new camera.
		if (index == cameraIndex)
			return;
		com.velvoza.xpmobilesdk.communication.model.CameraInfo ci = app.getCameraAt(index);
		if (ci == null)
			return;
		cameraIndex = index;
		cameraId = ci.getId();
		cameraName = ci.getName();
		// A size of 0 from the camera falls back to 1920 x 1200.
		requestWidth = ci.getWidth() != 0 ? ci.getWidth() : 1920;
		requestHeight = ci.getHeight() != 0 ? ci.getHeight() : 1200;
		// Cleared so PTZ and presets stay hidden until the new camera's stream answers.
		responseParams = null;
		firstFrameShown = false;
		lastFrameTime = 0;
		if (placeholderView != null)
			placeholderView.setVisibility(View.VISIBLE);
		actionBar.setTitle(cameraName);
		if (cameraAdapter != null && actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST)
			actionBar.setSelectedNavigationItem(index);
		// PTZ mode does not carry over to the new camera.
		setPtzActive(false);
		refreshAudio();
		invalidateOptionsMenu();
	}

	private Bundle currentCameraBundle() {
		// When the index no longer resolves to a camera, a one-camera bundle from the current
		// fields is built instead, with count 1 and index 0.
		if (app.getCameraAt(cameraIndex) != null)
			return buildCameraBundle(true, cameraIndex);
		Bundle bundle = new Bundle();
		bundle.putString("CameraName", cameraName);
		bundle.putString("CameraId", cameraId);
		bundle.putInt("CameraWidth", requestWidth);
		bundle.putInt("CameraHeight", requestHeight);
		bundle.putInt("CameraCount", 1);
		bundle.putInt("CameraCurrent", 0);
		bundle.putBoolean("DoNotKeepCurrentActivity", doNotKeepActivity);
		return bundle;
	}

	private void openPlayback() {
		// The lock keeps a second tap from opening playback twice; it is released right after
		// startActivity.
		if (!tryMenuLock())
			return;
		try {
			Intent intent = new Intent(this, PlaybackActivity.class);
			intent.putExtras(currentCameraBundle());
			// Playback starts at the last frame received, or at the current time if no frame has
			// come yet.
			intent.putExtra("CameraStartTime", lastFrameTime > 0 ? lastFrameTime : System.currentTimeMillis());
			intent.putExtra("VisibleLiveView", true);
			// Lets PlaybackActivity send back camera switches, which arrive as what=100 through
			// cameraMessenger.
			intent.putExtra("MESSENGER", cameraMessenger);
			startActivity(intent);
		} finally {
			releaseMenuLock();
		}
	}

	private void openOutputs() {
		CameraCommands.CameraInfo camera = app.getCameraAt(cameraIndex);
		if (camera == null)
			return;
		Intent intent = new Intent(this, OutputsActivity.class);
		// The outputs screen gets a list holding only this camera, and the flag is passed as the
		// string "true".
		intent.putExtra("cameras_list", new ArrayList<CameraCommands.CameraInfo>(Arrays.asList(camera)));
		intent.putExtra("from_single_camera", "true");
		startActivity(intent);
	}

	private void showBookmarkDialog() {
		// Captured so the bookmark goes to the stream that was playing when the dialog opened.
		final String id = videoId;
		if (id == null || !tryMenuLock())
			return;
		View dialogView = LayoutInflater.from(this).inflate(R.layout.input_dialog, null);
		final EditText editText = (EditText) dialogView.findViewById(R.id.edit_text);
		new AlertDialog.Builder(this).setTitle(R.string.menu_bookmark).setView(dialogView)
				.setOnCancelListener(new CancelListener())
				.setNegativeButton(R.string.dlgCancelBtn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both buttons release the menu lock; cancelling the dialog goes through
						// CancelListener.
						releaseMenuLock();
					}
				})
				.setPositiveButton(R.string.dlgOKBtn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						releaseMenuLock();
						final String text = editText.getText().toString();
						// createBookmark runs off the main thread, and the toast is posted back to
						// it once the call returns.
						new Thread("Create bookmark " + id) {
							@Override
							public void run() {
								app.createBookmark(id, text);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(FullScreenActivity.this, R.string.bookmark_created, Toast.LENGTH_SHORT).show();
									}
								});
							}
						}.start();
					}
				}).show();
	}

	/**
	 * PTZ mode lays the touch overlay over the video (so swipes steer the camera instead of
	 * switching it) and shows the zoom buttons.
	 */
	private void setPtzActive(boolean active) {
		ptzActive = active;
		if (overlayView != null)
			overlayView.setVisibility(active ? View.VISIBLE : View.GONE);
		if (ptzZoomControls != null)
			ptzZoomControls.setVisibility(active ? View.VISIBLE : View.GONE);
		// Rebuilds the menu so the PTZ item's checked state follows.
		invalidateOptionsMenu();
	}

	private void sendPtzMove(final String move) {
		final String id = videoId;
		// Without a stream no PTZ command is sent.
		if (id == null)
			return;
		// Each PTZ command keeps the controls from auto-hiding.
		scheduleAutoHide();
		new Thread("PTZ move " + move) {
			@Override
			public void run() {
				app.ptzMove(id, move);
			}
		}.start();
	}

	/**
	 * Sends a PTZ gesture: ControlPTZ with Type, CameraId, GestureXPercent, GestureYPercent and
	 * GestureDuration (ms).
	 */
	private void sendPtzGesture(final String type, final int xPercent, final int yPercent, final long durationMs) {
		final String id = videoId;
		final String camera = cameraId;
		if (id == null)
			return;
		scheduleAutoHide();
		new Thread("PTZ gesture " + type) {
			@Override
			public void run() {
				app.controlPtz(type, id, camera, Integer.toString(xPercent), Integer.toString(yPercent),
						Long.toString(durationMs), false);
			}
		}.start();
	}

	private void showPtzPresets() {
		final String id = videoId;
		if (id == null || !tryMenuLock())
			return;
		new Thread("PTZ presets " + id) {
			@Override
			public void run() {
				// Presets are fetched on a background thread; a null answer is treated as no
				// presets.
				Collection<String> presets = app.getPtzPresets(id);
				final List<String> names = presets != null ? new ArrayList<String>(presets) : new ArrayList<String>();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// With no presets the lock is released and a toast appears instead of a
						// dialog.
						if (names.isEmpty()) {
							releaseMenuLock();
							Toast.makeText(FullScreenActivity.this, R.string.ptz_no_presets, Toast.LENGTH_SHORT).show();
							return;
						}
						new AlertDialog.Builder(FullScreenActivity.this).setTitle(R.string.menu_ptz_presets)
								.setOnCancelListener(new CancelListener())
								.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The lock is released as soon as a preset is picked; the
										// move itself runs on its own thread.
										releaseMenuLock();
										final String preset = names.get(which);
										new Thread("PTZ preset " + preset) {
											@Override
											public void run() {
												app.gotoPtzPreset(id, preset);
											}
										}.start();
									}
								}).show();
					}
				});
			}
		}.start();
	}

	/**
	 * Touches on the PTZ overlay, by the mode chosen in the settings: arrow buttons (a tap on a
	 * cell of a 3 x 3 grid moves that way, the centre goes home), swipe (the swipe vector in
	 * percent of the view) or tap and hold (the point held, in percent from the centre).
	 */
	private class PtzTouchListener implements View.OnTouchListener {
		private float downX;
		private float downY;
		private long downTime;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Clamped to at least 1 so the percent divisions below never divide by zero before
			// layout.
			int width = Math.max(1, v.getWidth());
			int height = Math.max(1, v.getHeight());
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getX();
					downY = event.getY();
					// Every action is consumed, so the whole gesture reaches this listener and is
					// read when the finger lifts.
					downTime = event.getEventTime();
					return true;
				case MotionEvent.ACTION_UP:
					long held = event.getEventTime() - downTime;
					// Read on each release, so a change in the settings applies at once.
					int mode = app.resolvePtzControlMode();
					if (mode == MainApplication.PtzControlMode.SWIPE.ordinal()) {
						float dx = event.getX() - downX;
						float dy = event.getY() - downY;
						int slop = ViewConfiguration.get(FullScreenActivity.this).getScaledTouchSlop();
						// Moves within touch slop send nothing. With a width of 1000 and dx 250,
						// the gesture sends 25 percent.
						if (Math.abs(dx) > slop || Math.abs(dy) > slop)
							sendPtzGesture("Swipe", (int) (dx * 100 / width), (int) (dy * 100 / height), held);
					} else if (mode == MainApplication.PtzControlMode.TAP_AND_HOLD.ordinal()) {
						// Percent from the centre: with a width of 1000, a tap at x 750 gives (750
						// - 500) * 100 / 500 = 50, and x 0 gives -100.
						int x = (int) ((event.getX() - width / 2f) * 100 / (width / 2f));
						int y = (int) ((event.getY() - height / 2f) * 100 / (height / 2f));
						// A press held at least the long-press timeout is TapAndHold with its
						// duration; a shorter one is Tap with duration 0.
						boolean hold = held >= ViewConfiguration.getLongPressTimeout();
						sendPtzGesture(hold ? "TapAndHold" : "Tap", x, y, hold ? held : 0);
					} else {
						// Each axis is split into thirds: with a width of 900, x 650 gives 650 * 3
						// / 900 = 2. The clamps keep touches at or past the edge in the grid, so x
						// 900 gives 3, which becomes 2.
						int col = Math.min(2, Math.max(0, (int) (event.getX() * 3 / width)));
						int row = Math.min(2, Math.max(0, (int) (event.getY() * 3 / height)));
						sendPtzMove(PTZ_MOVES[row][col]);
					}
					return true;
				default:
					return true;
			}
		}
	}

	/**
	 * The live audio icon is shown when the server supports incoming audio and the camera has a
	 * microphone; push-to-talk when it supports outgoing audio and the camera has a speaker.
	 */
	private void refreshAudio() {
		// A microphone is looked up only when the session supports incoming audio; otherwise
		// audioItem stays null and the icon is hidden.
		audioItem = null;
		if (app.getSession() != null && app.getSession().supportsIncomingAudio()) {
			audioItem = (CameraInfo) app.getMicrophone(cameraId);
		}
		// A missing or empty id counts as no microphone, and the player is stopped.
		if (audioItem == null || audioItem.getId() == null || audioItem.getId().toString().isEmpty()) {
			audioItem = null;
			audioIcon.setVisibility(View.INVISIBLE);
			audioPlayer.stop();
		} else {
			audioIcon.setVisibility(View.VISIBLE);
			audioIcon.setAudioState(false);
			// With Live set to "No" the icon stays visible but shows insufficient rights; the
			// audio source is still set.
			if (audioItem.getProperty("Live") != null && audioItem.getProperty("Live").equals("No"))
				audioIcon.setIconState(AudioIcon.IconState.INSUFFICIENT_RIGHTS_STATE);
			audioPlayer.setAudioSource(audioItem.getId().toString());
		}

		// The push-to-talk icon is optional in the layout, so without it only the microphone part
		// runs.
		if (pushToTalkIcon == null)
			return;
		CameraInfo speakerItem = null;
		if (app.getSession() != null && app.getSession().supportsOutgoingAudio())
			speakerItem = (CameraInfo) app.getSpeaker(cameraId);
		if (speakerItem == null || speakerItem.getId() == null || speakerItem.getId().toString().isEmpty()) {
			pushToTalkIcon.setVisibility(false);
		} else {
			// Speak set to "No" marks push-to-talk as lacking rights while still showing it with
			// the speaker id.
			pushToTalkIcon.setInsufficientRightsFlag(speakerItem.getProperty("Speak") != null
					&& speakerItem.getProperty("Speak").equals("No"));
			pushToTalkIcon.setSpeakerID(speakerItem.getId().toString());
			pushToTalkIcon.setVisibility(true);
		}
	}

	@Override
	public void onError(final String error) {
		// Errors can come from outside the UI thread, so the toast and icon reset are posted to
		// it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (error != null)
					Toast.makeText(FullScreenActivity.this, error, Toast.LENGTH_LONG).show();
				audioIcon.setAudioState(false);
			}
		});
	}

	@Override
	public boolean canEnable() {
		// Audio is turned on only once the player is ready; the microphone id then becomes the
		// session token, and canDisable clears it to an empty string.
		if (audioPlayer.isReady()) {
			audioPlayer.resume();
			if (audioItem != null && audioItem.getId() != null)
				app.setSessionToken(audioItem.getId().toString());
			return true;
		}
		return false;
	}

	@Override
	public boolean canDisable() {
		if (audioPlayer.isReady()) {
			audioPlayer.stop();
			app.setSessionToken("");
			return true;
		}
		return false;
	}

	@Override
	protected void saveScreenshot() {
		// Storage permission is needed only on API 23 to 28 (later versions use MediaStore).
		if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 29
				&& ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// Request code 125 is matched in onRequestPermissionsResult, which retries the
			// screenshot once it is granted.
			requestPermissions(new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 125);
			return;
		}
		super.saveScreenshot();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a first result equal to 0 (granted) for code 125 saves the screenshot; any other
		// answer goes to the base class.
		if (requestCode == 125 && grantResults.length > 0 && grantResults[0] == 0) {
			super.saveScreenshot();
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Rebuilds the menu once the stream answer (PTZ, Preset, Playback) is known.
	 */
	private class LiveStateListener implements StateListener {
		@Override
		public void onStateChanged(int status) {
			// Every state change is logged with the camera name and then makes the menu rebuild on
			// the UI thread, where menu calls must run.
			LogHelper.logDebug(TAG, "Stream state " + status + " for " + cameraName);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					invalidateOptionsMenu();
				}
			});
		}
	}
}
