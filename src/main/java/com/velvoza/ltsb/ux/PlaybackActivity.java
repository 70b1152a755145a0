/*
 * Plays back recorded video of one camera, with forward and backward play, speed choice, frame
 * stepping, seeking by date or recent history, a movable live picture in picture of the same
 * camera, and optional audio. For non-segmented streams the speed and seek commands go to the
 * server through app and frames arrive in onFrame. For segmented streams each segment description
 * passes through handleSegment: forward segments are downloaded on executor and reach videoPlayer
 * through addSegment, while backward segments are downloaded and split into bitmaps on
 * backwardExecutor and reach the ReversePlayerTask through onClipReady. The shared flags forward,
 * playing, paused, seekPending, directionChanging and waitForPauseSegment are read on the UI
 * thread, on worker threads and in these callbacks to decide whether an arriving segment is
 * played, queued or deleted. Server states reach StreamEventListener, which exists only between
 * onResume and onPause, and player events reach MessageHandler.
 */
package com.velvoza.ltsb.ux;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.googlecode.melvono.widgets.DateSlider.DateSlider;
import com.velvoza.ltsb.CachedVideoClip;
import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.SegmentDownloader;
import com.velvoza.ltsb.SegmentDownloaderExtractor;
import com.velvoza.ltsb.VideoClipInfo;
import com.velvoza.ltsb.AudioPlayer.AudioErrorListener;
import com.velvoza.ltsb.AudioPlayer.AudioIcon;
import com.velvoza.ltsb.AudioPlayer.AudioIcon.IconState;
import com.velvoza.ltsb.AudioPlayer.AudioIconCallback;
import com.velvoza.ltsb.AudioPlayer.AudioStreamPlayer;
import com.velvoza.ltsb.AudioPlayer.ExoAudioPlayer;
import com.velvoza.ltsb.video.CustomImageView;
import com.velvoza.ltsb.video.SizeListener;
import com.velvoza.ltsb.video.VideoImageView;
import com.velvoza.ltsb.video.VideoStreamChangedListener;
import com.velvoza.ltsb.video.VideoTextureView;
import com.velvoza.ltsb.video.VideoZoomHelper;
import com.velvoza.ltsb.video.player.PlayerState;
import com.velvoza.ltsb.video.player.ReversePlayerTask;
import com.velvoza.ltsb.video.segmented.CustomTextureView;
import com.velvoza.ltsb.video.segmented.SegmentExtractor.ExtractionMode;
import com.velvoza.ltsb.video.segmented.SegmentExtractor.FrameCallback;
import com.velvoza.xpmobilesdk.communication.CameraInfo;
import com.velvoza.xpmobilesdk.communication.Communicator;
import com.velvoza.xpmobilesdk.communication.LiveStream;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlaybackActivity extends AbstractVideoActivity implements View.OnTouchListener, AudioErrorListener, AudioIconCallback, SizeListener, VideoStreamChangedListener, FrameCallback {
	private final static String TAG = PlaybackActivity.class.getSimpleName();
	/**
	 * Controls that are rebound to this activity after every inflation in setupControls and
	 * enabled or disabled together in setControlsEnabled; an id missing from the current
	 * orientation's layout is skipped.
	 */
	private static final int[] controlIds = new int[] { R.id.button_playForward,
			R.id.button_playBackward, R.id.button_seekForward,
			R.id.button_seekBackward, R.id.button_playSpeed,
			R.id.button_screenShot, R.id.linearLayout };
	/**
	 * Single-thread executor for the download-and-extract tasks of reverse playback. It is created
	 * in onResume for segmented streams, and it is shut down and replaced whenever queued reverse
	 * work has to be dropped (pause, backward jump while reversing, onPause).
	 */
	private ExecutorService backwardExecutor;
	private VideoTextureView liveTextureView;
	private View liveView;
	/**
	 * Magnitude of the chosen speed; the speed dialog stores only positive values from
	 * indexToSpeed, and the sign for direction is added when it is passed to setSpeed.
	 */
	protected double playSpeed = 1.0;
	private boolean forward = true; // The video is playing forward
	/**
	 * True while the video advances in either direction; together with forward it decides the
	 * button icons and what each play button does in onClick.
	 */
	private boolean playing = false;
	private LinearLayout timeLayout = null;
	private ImageButton screenshotButton = null;
	protected ImageButton playBackwardButton = null;
	protected ImageButton playForwardButton = null;
	protected Button speedButton = null;
	protected ImageButton seekBackwardButton = null;
	protected ImageButton seekForwardButton = null;
	protected View controlsView;
	/**
	 * Reverse player that shows extracted bitmaps; it is created by the first clip in onClipReady
	 * and released in onPause.
	 */
	protected ReversePlayerTask backwardPlayer;
	/**
	 * Channel id of the live picture in picture stream, taken from the requestScaledVideoStream
	 * response; stopStream stops this channel.
	 */
	private String liveVideoId = null;
	private LinearLayout liveViewLayout = null;
	private LinearLayout liveViewParent = null;
	/**
	 * Which top corner the picture in picture occupies; SwipeListener flips it, and
	 * PlaybackHandler picks the exit animation from it.
	 */
	private boolean pipOnLeft = true;
	protected boolean pipVisible = true;
	/**
	 * Timestamp of the last frame seen by onFrame, initialised from the CameraStartTime extra; it
	 * is the current time for non-segmented streams.
	 */
	protected long playbackTime = 0;
	/**
	 * Last known or requested position, kept so startStream and state 1 can restore it after the
	 * stream is recreated; set by time seeks, onFrame and message 7, and set back to 0 once
	 * consumed.
	 */
	private long seekTime = 0;

	/**
	 * Truncates speed times ten to find the position in playback_speed_options, e.g. 0.5 gives 5
	 * and index 1, 16 gives 160 and index 6; any value outside the table, negative values
	 * included, gives index 0.
	 */
	private static int speedToIndex(double speed) {
		int speedIndex = 0;
		switch ((int) (speed * 10)) {
		case 1: // 0.1
			speedIndex = 0;
			break;
		case 5: // 0.5
			speedIndex = 1;
			break;
		case 10: // 1.0
			speedIndex = 2;
			break;
		case 20: // 2.0
			speedIndex = 3;
			break;
		case 40: // 4.0
			speedIndex = 4;
			break;
		case 80: // 8.0
			speedIndex = 5;
			break;
		case 160: // 16.0
			speedIndex = 6;
			break;
		}
		return speedIndex;
	}

	/**
	 * Inverse of speedToIndex for a dialog position; any index outside 0 to 6 falls back to 1x.
	 */
	private static double indexToSpeed(final int index) {
		switch (index) {
		case 0:
			return 0.1;
		case 1:
			return 0.5;
		case 2:
			return 1;
		case 3:
			return 2;
		case 4:
			return 4;
		case 5:
			return 8;
		case 6:
			return 16;
		default:
			return 1;
		}
	}

	/**
	 * Detects a double tap on the picture in picture; created in setupLiveView and used only in
	 * onClick.
	 */
	private PlaybackHandler tapHandler = null;
	/**
	 * Picture in picture size in pixels, set to 30 percent of the screen by setupLiveView;
	 * onSizeChanged later recomputes pipHeight from the video's aspect ratio.
	 */
	private int pipWidth = 0;
	private int pipHeight = 0;
	/**
	 * Set from the Sequences response parameter in state 1; enables the recent history menu item.
	 */
	private boolean sequencesAvailable = false;
	/**
	 * True when the server reports that AVI or JPEG export is possible; for sessions with limited
	 * export this decides whether the export item is visible.
	 */
	private boolean exportAllowed = false;
	/**
	 * Last value applied by setControlsEnabled, reapplied after a rotation rebuilds the controls
	 * in their enabled state.
	 */
	private boolean controlsEnabled = true;
	/**
	 * Position returned by the investigation activity, or -1 when none; onFrame resets it once a
	 * frame with exactly that timestamp arrives.
	 */
	private long exportSeekTime = -1;
	/**
	 * Boxed so getPausedState can hand it out; playback starts paused, set in onCreate.
	 */
	private Boolean paused = null;
	
	/**
	 * True from a seek request until the first segment or clip for the new position arrives;
	 * meanwhile onClick ignores input on segmented streams, and addSegment or onClipReady starts
	 * the player at the sought time.
	 */
	private boolean seekPending = false;
	/**
	 * Time picked in the date slider with timeOffset removed; addSegment starts the forward player
	 * there, and 0 means no picker seek is waiting.
	 */
	private long datePickerTime = 0;
	/**
	 * Used only to resolve the application files directory, under which a folder named after
	 * videoId receives downloaded segments.
	 */
	private ContextWrapper contextWrapper = new ContextWrapper(this);
	private boolean waitForPauseSegment = false; //true while segments are skipped until one with expectedSpeed arrives
	private double expectedSpeed = 0.0; //the speed of the segment to wait for
	
	private boolean directionChanging = false; //true while the playback direction is being changed
	/**
	 * Set when state 53 arrives while the reverse player is not waiting for a segment; message 5
	 * then resets the play buttons.
	 */
	private boolean databaseStartPending = false;
	private boolean pipCreated = false; // Indicates the fact that the picture in picture element has been created
	private boolean frameByFrame = false; // Switch between playback normal mode and frame by frame mode
	private boolean noRecordings = false;	//True only if data is missing for the entire time period indicated by the user
	private boolean liveStopped = false; // Set once the live picture in picture stream has been stopped
	private int surfaceSize = 0; // Larger side of the video area, for rescaling extracted frames
	protected boolean videoStartDisabled = false; // A subclass sets this to keep startStream from requesting video
	
	/**
	 * Audio Support
	 */
	private AudioStreamPlayer audioPlayer = null;
	/**
	 * Audio toggle in the controls; setupControls looks it up again after each inflation because
	 * the inflated layout contains a new instance.
	 */
	private AudioIcon audioIcon = null;
	/**
	 * Loaded only when the session supports incoming audio.
	 */
	private CameraInfo cameraInfo = null;
	/**
	 * Set by any speed change, date picker or history seek; switchCamera then passes the current
	 * time to the next camera instead of the original start time.
	 */
	private boolean timeChanged;

	/**
	 * Title bar over the picture in picture, resized to pipWidth in onSizeChanged.
	 */
	private View titleBar;

	/**
	 * Live channel shown in the picture in picture; requestLiveStream obtains it, onPause closes
	 * it, and its target view switches between the image and texture views.
	 */
	private LiveStream liveStream;
	private TextView liveErrorText;
	private VideoImageView liveImageView;
	/**
	 * Recognises horizontal flings on the picture in picture to move it between the two top
	 * corners.
	 */
	private GestureDetector gestureDetector;
	private View.OnTouchListener liveViewTouchListener;
		
	/**
	 * Completion callback of SegmentDownloader; the result is treated as a VideoClipInfo and goes
	 * through the same checks in addSegment as every other forward segment.
	 */
	@Override
	public void onSuccess(Object segment) {
		addSegment((VideoClipInfo)segment);
	}
	
	/**
	 * Sends the playback range on a new thread; when not playing it follows with a time seek to
	 * the current position so that a paused view receives a frame for that time.
	 */
	public void requestFrames(final int backward, final int forward, final int pastFrames, final int pastSeq, final int nextFrames, final int nextSeq) {
		new Thread("Request new frame for playback")
		{
			@Override
			public void run()
			{
				app.sendPlaybackRange(videoId, backward, forward, pastFrames, pastSeq, nextFrames, nextSeq);
				if (!playing) {
					// If the current speed is 0 we send this time to be
					// displayed
					seek(4, getCurrentTime());
				}
			}
		}.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogHelper.logInfo(TAG, "onCreate in PlaybackActivity");

		// These fields are assigned before super.onCreate so they are already in place when the
		// parent's onCreate runs.
		isLive = false;
		layoutId = R.layout.playback;
		menuId = R.menu.menu_playback;
		clientTag = "pbva";
		super.onCreate(savedInstanceState);
		imageView = (CustomImageView) findViewById(R.id.imageView1);
		imageView.setVideoActivity(this);
		imageView.setOnClickListener(this);
        if (isSegmentedStream())
        	imageView.setSegmentedMode();
		textureView = (CustomTextureView) findViewById(R.id.textureView);
		textureView.setSurfaceTextureListener(this);
		textureView.setVideoActivity(this);
		// Player events from the segmented players are routed to MessageHandler; pendingFlush and
		// paused start the screen in a paused state.
		playbackHandler = new MessageHandler();
		pendingFlush = true;
		paused = true;
		playbackTime = getIntent().getLongExtra("CameraStartTime", 0);
		// The camera thumbnail, scaled to the camera size, is shown until the first real frame; a
		// scaling failure is ignored and the source bitmap is recycled in both cases.
		Bitmap bitmap = app.loadThumbnail(cameraId);
		if (bitmap != null) {
			try {
				imageView.showFrame(Bitmap.createScaledBitmap(bitmap, cameraWidth, cameraHeight, false), null);
			} catch (Throwable e) {
			}
			bitmap.recycle();
		}
		
		int orientation = getResources().getConfiguration().orientation;
		setupControls(orientation);

		// The picture in picture is built here only if the display size is already known;
		// otherwise onLayoutChange builds it once the layout has a size.
		if (hasDisplaySize())
			setupLiveView(orientation, displayWidth, displayHeight);

		if (!getIntent().getBooleanExtra("VisibleLiveView", true))
			pipVisible = false;
		
		//Audio Support
		audioIcon = (AudioIcon)findViewById(R.id.item_sound);
		audioIcon.setVisibility(View.INVISIBLE);
		audioIcon.setCallbackContext(this);
		// The audio icon is shown only when the session supports incoming audio and the camera has
		// a non-empty audio source; a Playback right of No puts it in the insufficient-rights
		// state, which setSpeed then never overrides.
		if (app.getSession() != null && app.getSession().supportsIncomingAudio()) {
			cameraInfo = app.getCameraInfo(cameraId);
			if (cameraInfo != null && cameraInfo.getAudioSource() != null && !cameraInfo.getAudioSource().toString().isEmpty()) {
				audioIcon.setVisibility(View.VISIBLE);
				if (cameraInfo.getRight("Playback") != null && cameraInfo.getRight("Playback").equals("No"))
					audioIcon.setIconState(IconState.INSUFFICIENT_RIGHTS_STATE);
				audioPlayer = new ExoAudioPlayer(null, this);
				audioPlayer.setAudioSource(cameraInfo.getAudioSource().toString());
			}
		}
	}

	@Override
	protected void onPause() {
		if (audioPlayer != null) {
			audioPlayer.pause();
		}
		stateListener = null;
		// Direction is reset to forward so the next startStream restores the position through
		// streamParams.
		forward = true;
		paused = true;
		
		if (isSegmentedStream()) {
			// Interrupts queued download-and-extract tasks; onResume creates a new executor, so
			// this must stay paired with that call.
			backwardExecutor.shutdownNow();
			if (liveTextureView != null) {
				liveTextureView.stop();
				liveTextureView.release();
				liveTextureView = null;
				// Lets setupLiveView build the picture in picture again, because the live texture view
				// was released.
				pipCreated = false;
			}
			if (backwardPlayer != null) {
				backwardPlayer.release();
				backwardPlayer = null;
			}
		}
		if (liveStream != null) {
			liveStream.close();
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		updateViewVisibility();

		if (isSegmentedStream()) {
			backwardExecutor = Executors.newSingleThreadExecutor();
			if (liveTextureView != null) {
				liveTextureView.start();
			}
		}
		super.onResume();
		// The state listener is installed only after super.onResume, so states raised during the
		// parent's resume are not handled here.
		stateListener = new StreamEventListener();
	}

	/**
	 * Start video on live view
	 */
	@Override
	protected void startStream() {
		// Starts the playback stream through the parent unless a subclass disabled it. In forward
		// direction the current position, or the saved seekTime when the segmented players report
		// 0, goes into streamParams under Time so the new stream starts there; a playing video is
		// paused first and the controls redrawn. The live stream is then requested, except for
		// InvestigationCameraPreviewActivity.
		if (!videoStartDisabled) {
			super.startStream();
			
			if (forward) {
				// When we resume playback after onPause we check if the current time is known and save it so that
				// when the player is ready we seek to the known time
				long currentTime = getCurrentTime();
				if (isSegmentedStream() && currentTime == 0)
					currentTime = seekTime;
				LogHelper.logDebug(TAG, "startStream at time " + currentTime);
				if (currentTime > 0) {
					if (streamParams == null)
						streamParams = new HashMap<String, String>();
					streamParams.put("Time", Long.toString(currentTime));

					if(playing){
					setSpeed(0.0);
					setupControls(getResources().getConfiguration().orientation);
					}
					
					if (isSegmentedStream()) {
						// The saved time is consumed here, so state 1 of StreamEventListener does
						// not seek to it a second time.
						seekTime = 0;
					} 
				}
			}
			if (!(this instanceof InvestigationCameraPreviewActivity)) {
				requestLiveStream();
			}
		}
	}
	
	/**
	 * Builds the picture in picture once, guarded by pipCreated, which onPause resets when it
	 * releases the texture view. Width is 30 percent of height in portrait and of width otherwise,
	 * height is always 30 percent of height, e.g. landscape 1920x1080 gives 576x324. Segmented
	 * streams use liveTextureView, which downloads its own segments into the videoId folder,
	 * others use liveImageView.
	 */
	protected void setupLiveView(int orientation, int width, int height) {
		if (!pipCreated) {
			pipCreated = true;
			
			int orientationSize = orientation == Configuration.ORIENTATION_PORTRAIT ? height : width;

			pipWidth = (int) (orientationSize * 0.3);
			pipHeight = (int) (height * 0.3);

			liveViewLayout = (LinearLayout) findViewById(R.id.playback_liveView);
			liveViewLayout.removeAllViews();
			// The layout is hidden when the VisibleLiveView extra turned pipVisible off.
			liveViewLayout.setVisibility(pipVisible ? View.VISIBLE : View.GONE);

			// Add the images above the video
			liveView = getLayoutInflater().inflate(R.layout.playback_liveview, liveViewLayout);
			liveView.setOnClickListener(this);

			// The picture in picture starts in the top left corner, matching the initial pipOnLeft
			// of true.
			liveViewLayout.setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.TOP | Gravity.LEFT));

			liveViewLayout.bringToFront();

			liveImageView = (VideoImageView) liveView.findViewById(R.id.playback_liveview_image);
			liveImageView.setPipCallback(this);
			liveImageView.setAdjustViewBounds(true);
			ImageView motionView = (ImageView) liveView
					.findViewById(R.id.liveview_motion);
			ImageView recordingView = (ImageView) liveView
					.findViewById(R.id.liveview_recording);
			liveErrorText = (TextView) liveView
					.findViewById(R.id.playback_liveView_error_text);

			liveImageView.init(this, motionView, recordingView, null, liveErrorText);

			liveImageView.setVideoStreamChangedListener(this);

			liveTextureView = (VideoTextureView) liveView
					.findViewById(R.id.playback_liveview_texture);
			liveTextureView.setPipCallback(this);
			liveTextureView.init(this, motionView, recordingView, null, liveErrorText);

			liveTextureView.setVideoStreamChangedListener(this);

			if (isSegmentedStream()) {
				liveImageView.setVisibility(View.GONE);
				liveTextureView.setVisibility(View.VISIBLE);
				liveTextureView.setHandleFileDownload(true);
				liveTextureView.setDownloadSettings(app, videoCacheDir,
						new StringBuilder(contextWrapper.getFilesDir()
								.getAbsolutePath()).append(File.separator)
								.append(videoId).toString());
				liveTextureView.start();
			} else {
				liveTextureView.setVisibility(View.GONE);
				liveImageView.setVisibility(View.VISIBLE);
			}
			titleBar = liveView.findViewById(R.id.title_bar);

			// Clicks on liveView reach onClick and double-tap detection there; flings go through
			// liveViewTouchListener to SwipeListener.
			tapHandler = new PlaybackHandler();

			gestureDetector = new GestureDetector(new SwipeListener());
			// Returns true only for a recognised fling, so plain taps still reach the click
			// listener.
			liveViewTouchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (gestureDetector.onTouchEvent(event))
						return true;
					return false;
				}
			};

			liveView.setOnTouchListener(liveViewTouchListener);
		}
	}

	/**
	 * Asks the server for a scaled live stream on a background thread and binds it to the picture
	 * in picture view. Success raises state 51 on the state listener; failure raises 52, or 56
	 * when the response carries ErrorCode 25. No state is raised when the listener is null, e.g.
	 * after onPause.
	 */
	protected void requestLiveStream() {
		liveImageView = (VideoImageView) findViewById(R.id.playback_liveview_image);

		new Thread("Request LiveView stream") {
			@Override
			public void run() {
				
				// Without camera dimensions the size defaults to pipHeight and pipWidth. Otherwise
				// imgWidth is pipWidth times height/width, capped at pipHeight, and then imgHeight
				// is recomputed from the ratio. E.g. pipWidth 576, pipHeight 324, camera
				// 1920x1080: ar 0.5625, imgWidth 324, not above the cap, imgHeight stays 576; a
				// 1080x1920 camera gives 1024, capped to 324, imgHeight 182.
				int imgWidth = pipHeight;
				int imgHeight = pipWidth;

				if (cameraWidth != 0 && cameraHeight != 0) {
					// calculate the aspect ratio to keep the ratio for the
					// picture
					float ar = (float) cameraHeight / (float) cameraWidth;

					imgWidth = (int) (pipWidth * ar);
					if (imgWidth > pipHeight) {
						imgWidth = pipHeight;
						imgHeight = (int) (imgWidth / ar);
					}
				}

				HashMap<String, Object> response = app.requestScaledVideoStream(
						cameraId, null, imgHeight, imgWidth, "Live", false, ", lv", 
						isSegmentedStream());
				if (response != null) {
					liveVideoId = (String) response.get("VideoId");
				}
				liveStream = app.getVideoChannel(liveVideoId);
				if (liveStream == null) {
					Log.e(TAG,
							"Live Video Thread has not been created!!!");
					int errorCode = 52;
					if (stateListener != null) {
						if (response != null) {
							// check if there is an error code
							Integer ec = (Integer) response.get("ErrorCode");
							if (ec != null && ec.intValue() == 25)
								errorCode = 56;
						}

						stateListener.onStateChanged(errorCode);
					}
				} else {
					// Choosing the target view and changing visibility must run on the UI thread,
					// while this request runs on its own thread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (isSegmentedStream() == false) {
								liveStream.setTarget(liveImageView);

								liveImageView.setVisibility(View.VISIBLE);
								if (liveTextureView != null) {
									liveTextureView.setVisibility(View.GONE);
								}
							} else {
								liveStream.setTarget(liveTextureView);
								liveImageView.setVisibility(View.GONE);
								if (liveTextureView != null) {
									liveTextureView.setVisibility(View.VISIBLE);
								}
							}
						}
					});
					if (stateListener != null)
						stateListener.onStateChanged(51);
				}
			}
		}.start();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem item = menu.findItem(R.id.item_playback_toggle_pip);
		if (item != null) {
			item.setTitle(pipVisible ? R.string.menu_playback_hide_pip
							: R.string.menu_playback_show_pip);
		}

		MenuItem menuItem = menu.findItem(R.id.item_export);
		if (videoId != null && !noRecordings) {
			if (menuItem != null)
				menuItem.setEnabled(true);
		} else {
			if (menuItem != null)
				menuItem.setEnabled(false);
		}
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem menuItem = menu.findItem(R.id.item_recent_history);
		if (menuItem != null)
			menuItem.setEnabled(sequencesAvailable);
		menuItem = menu.findItem(R.id.item_export);
		if (menuItem != null) {
			if (app.getSession() != null)
				menuItem.setVisible(app.getSession().hasExports() || ( app.getSession().isLimitedExportAllowed() && exportAllowed));
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.item_export: {
			// Request code 1 ties the result to the export branch of onActivityResult, which may
			// seek to the position chosen there.
			if (canInteract()) {
				// Create a new activity
				Intent intent = new Intent(this,
						CreateInvestigationActivity.class);
				intent.putExtra("CameraName", cameraName);
				intent.putExtra("CameraId", cameraId);
				intent.putExtra("ExportSeekTime", getCurrentTime());
				startActivityForResult(intent, 1);
			}
		}
			break;
		case R.id.item_playback_toggle_pip: {
			// The screenshot hooks are reused: onScreenshotStart hides the picture in picture,
			// onScreenshotDone shows it with the view that fits the stream kind.
			if (pipVisible) {
				onScreenshotStart();
			} else {
				onScreenshotDone();
			}
			pipVisible = !pipVisible;
			invalidateOptionsMenu();
			break;
		}
		case R.id.item_recent_history:
			showRecentHistory();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void showRecentHistory() {
		// Opens the history dialog with request code 0; segmented players are paused while it is
		// open, and a chosen time is handled in onActivityResult.
		if (!canInteract())
			return;
		Intent intent = new Intent(this, RecentHistoryDialog.class);
		intent.putExtra("CameraID", cameraId);
		startActivityForResult(intent, 0);
		if(isSegmentedStream()){
			if (videoPlayer != null)
				videoPlayer.pause();
			if (backwardPlayer != null)
				backwardPlayer.pause();
		}
	}

	/**
	 * Called when a task is finished. Mainly used from RecentHistoryDialog
	 * and CreateInvestigationActivity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 0 with RESULT_OK seeks to a positive chosen timestamp; for segmented streams
		// frame stepping ends and pending segments are dropped so clips for the old position are
		// not played, and seekPending makes addSegment start at the new time. Request 1 with
		// result 1 seeks to ExportSeekTime only when it differs from the current time.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			// from RecentHistoryDialog
			long time = data.getLongExtra("Timestamp", 0);
			if (time > 0) {
				timeChanged = true;
				seekPending = true;
				if (isSegmentedStream()) {
					frameByFrame = false;
					clearPendingSegments();
				}
				seek(4, time);
			}
		} else if (requestCode == 1 && resultCode == 1) {
			// from CreateInvestigationActivity
			if (data != null) {
				long time = data.getLongExtra("ExportSeekTime", -1);
				if (time != -1 && time != getCurrentTime()) {
					exportSeekTime = time;
					seek(4, time);
				}			
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Inflates the portrait or landscape controls into playbackButtons, rebinds listeners and sets
	 * icons from playing and forward: while playing, the running direction shows a pause icon and
	 * the seek buttons jump; while paused they step frames. Called from onCreate, rotation, the
	 * date picker and startStream, so it must stay safe to call repeatedly.
	 */
	protected void setupControls(int orientation) {
		LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.playbackButtons);
		buttonsLayout.removeAllViews();

		LayoutInflater inflater = getLayoutInflater();
		controlsView = null;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			controlsView = inflater.inflate(R.layout.playback_port, buttonsLayout);

		} else {
			controlsView = inflater.inflate(R.layout.playback_land, buttonsLayout);
		}
		
		//Dynamic views (landscape-portrait)
		for (int i : controlIds)
			setClickListener(controlsView, i);
	    timeLayout = (LinearLayout) findViewById(R.id.linearLayout);
		timeLayout.setOnClickListener(this);
		timeLayout.setOnTouchListener(this);

		screenshotButton = (ImageButton) findViewById(R.id.button_screenShot);
		screenshotButton.setOnClickListener(this);

		playBackwardButton = (ImageButton) findViewById(R.id.button_playBackward);
		playForwardButton = (ImageButton) findViewById(R.id.button_playForward);
		seekBackwardButton = (ImageButton) findViewById(R.id.button_seekBackward);
		seekForwardButton = (ImageButton) findViewById(R.id.button_seekForward);
		
		if (playing) {
			if (forward) {
				playForwardButton.setImageResource(R.drawable.ic_pauseplay_selector);
				playBackwardButton.setImageResource(R.drawable.ic_back_selector);
	
			} else {
				playForwardButton.setImageResource(R.drawable.ic_play_selector);
				playBackwardButton.setImageResource(R.drawable.ic_pauseback_selector);
			}
			seekBackwardButton.setImageResource(R.drawable.ic_jumpback_selector);
			seekForwardButton.setImageResource(R.drawable.ic_jumpto_selector);
		} else {
			playForwardButton.setImageResource(R.drawable.ic_play_selector);
			playBackwardButton.setImageResource(R.drawable.ic_back_selector);
			
			seekBackwardButton.setImageResource(R.drawable.ic_framestepback_selector);
			seekForwardButton.setImageResource(R.drawable.ic_framestepforward_selector);
		}

		speedButton = (Button) findViewById(R.id.button_playSpeed);
		updateSpeedButton();
		timeLabel = (TextView) findViewById(R.id.playBack_Time);
		dateLabel = (TextView) findViewById(R.id.playBack_Date);
		
		//Carry the audio icon state over to the newly inflated views
		boolean audioState = false;
		boolean audioIsClickable = true;
		IconState iconState = IconState.DISABLED_STATE;
		int oldVisibility = View.INVISIBLE;
		if (audioIcon != null) {
			audioState = audioIcon.getAudioState();
			audioIsClickable = audioIcon.isClickable();
			iconState = audioIcon.getIconState();
			oldVisibility = audioIcon.getVisibility();
		}
		audioIcon = (AudioIcon)findViewById(R.id.item_sound);
		if (audioIcon != null) {
			// An enabled icon keeps its on or off audio state; any other icon state is copied as
			// it is.
			if (iconState != IconState.ENABLED_STATE)
				audioIcon.setIconState(iconState);
			else
				audioIcon.setAudioStateExplicitly(audioState);
			audioIcon.setClickable(audioIsClickable);
			audioIcon.setCallbackContext(this);
			audioIcon.setVisibility(oldVisibility);
		}
		updateTimestamp(playbackTime);
	}

	/**
	 * Shows the label for playSpeed; does nothing before setupControls has found the button.
	 */
	private void updateSpeedButton() {
		if (speedButton == null)
			return;

		String[] speedSelections = getResources().getStringArray(R.array.playback_speed_options);
		int speedIndex = speedToIndex(playSpeed);
		
		speedButton.setText(speedSelections[speedIndex]);
	}

	/**
	 * Ids absent from the current orientation's layout are skipped instead of failing.
	 */
	protected void setClickListener(View v, int id) {
		View b = v.findViewById(id);
		if (b != null)
			b.setOnClickListener(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		setupControls(newConfig.orientation);
		if (!controlsEnabled)
			setControlsEnabled(controlsEnabled);
		super.onConfigurationChanged(newConfig);
		invalidateOptionsMenu();
	}

	/**
	 * Records the longer side of the video area for rescaling extracted frames, builds the picture
	 * in picture once the first size is known, and forwards to the parent only when the size
	 * differs from the stored display size.
	 */
	@Override
	public void onLayoutChange(View v, int left, int top, int right,
			int bottom, int oldLeft, int oldTop, int oldRight,
			int oldBottom) {
		surfaceSize = Math.max(right - left, bottom - top);
		if (!pipCreated)
			setupLiveView(getResources().getConfiguration().orientation, right - left, bottom - top);
		if (displayWidth != (right - left) || displayHeight != (bottom - top))
			super.onLayoutChange(v, left, top, right, bottom, oldLeft,
					oldTop, oldRight, oldBottom);
	}

	/**
	 * Highlights the date and time while the finger is held down on them
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the date and time area reacts; the colour is reset on both up and cancel so it
		// cannot stay highlighted.
		if (v.getId() == R.id.linearLayout) {
			if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
				timeLabel.setTextColor(Color.parseColor("#339ae5"));
				dateLabel.setTextColor(Color.parseColor("#339ae5"));
			} else if (event != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
				timeLabel.setTextColor(Color.WHITE);
				dateLabel.setTextColor(Color.WHITE);
			}
		}
		// do not consume the event
		return false;
	}

	@Override
	public void onClick(View view) {
		//Ignore clicks while a seek or direction change is pending or while there is no player
		if (isSegmentedStream() && (seekPending || directionChanging || videoPlayer == null && backwardPlayer == null))
			return;

		// Remembers the play state before the action, so the seek button icons below are swapped
		// only when playing actually changed.
		boolean animate = playing;
		// Pause/play the video
		switch (view.getId()) {
		case R.id.button_screenShot:
			takeScreenshot();
			break;
		// Pressing play while playing forward pauses; while playing backward it switches to
		// forward at playSpeed; while paused it leaves frame stepping and plays forward.
		case R.id.button_playForward:
			if (playing) { // play button clicked while the video was playing
				if (forward) {
					playForwardButton.setImageResource(R.drawable.ic_play_selector);
					setSpeed(0.0);
				} else {
					setSpeed(playSpeed);
					playBackwardButton.setImageResource(R.drawable.ic_back_selector);
					playForwardButton.setImageResource(R.drawable.ic_pauseplay_selector);
				}
			} else { // play button clicked and video was paused
				frameByFrame = false;
				setSpeed(playSpeed);
				playForwardButton.setImageResource(R.drawable.ic_pauseplay_selector);
			}
			break;
		// Mirror of the forward button: pauses a backward play, reverses a forward play with
		// -playSpeed, or starts backward play from pause.
		case R.id.button_playBackward:
			if (playing) { // play button clicked while the video was playing
				if (forward) {
					setSpeed(-playSpeed);
					playForwardButton.setImageResource(R.drawable.ic_play_selector);
					playBackwardButton.setImageResource(R.drawable.ic_pauseback_selector);
				} else {
					playBackwardButton.setImageResource(R.drawable.ic_back_selector);
					setSpeed(0.0);
				}
			} else { // play button clicked and video was paused
				frameByFrame = false;
				setSpeed(-playSpeed);
				playBackwardButton.setImageResource(R.drawable.ic_pauseback_selector);
			}
			break;
		case R.id.button_seekForward:
			// On segmented streams a playing video drops pending segments and jumps to the next
			// sequence. While paused forward the player steps itself; while paused backward the
			// direction changes to forward with seekAndPause, so the forward player starts paused
			// at the reverse player's position.
			if (isSegmentedStream()) {
				if (playing) {
					clearPendingSegments();
					seek(1, 0);
				} else {
					frameByFrame = true;
					if (forward) {
						videoPlayer.stepForward();
					} 
					else
						changeSegmentedSpeed(1.0, true);
				}
			} else {
				if (playing)
					seek(1, 0);
				else
					seek(3, 0);
			}
			break;
		case R.id.button_seekBackward:
			// While playing, pending clips are dropped and the previous sequence requested, and in
			// reverse the extraction queue is restarted. Paused forward switches to paused
			// backward. Paused backward: the first press after normal play seeks to the current
			// time and extracts the current segment again in frame-by-frame mode; later presses
			// step back one extracted frame.
			if (isSegmentedStream()) {
				if (playing) {
					clearPendingSegments();
					seek(0, 0);
					if (!forward){
						backwardExecutor.shutdownNow();
						backwardExecutor = Executors.newSingleThreadExecutor();
					}
				} else {
					boolean toggleFrameByFrame = !frameByFrame;
					frameByFrame = true;
					if (forward){
						changeSegmentedSpeed(-1.0, true);
					}
					else if (toggleFrameByFrame) { 
						seekPending = true;
						clearPendingSegments();
						seek(4, getCurrentTime());
						downloadAndExtractSegment(backwardPlayer.getCurrentSegment());
					}
					else
						backwardPlayer.stepBackward();
				}
			} else {
				if (playing)
					seek(0, 0);
				else
					seek(2, 0);
			}
			break;
		case R.id.linearLayout:
			showDatePicker();
			break;
		case R.id.button_playSpeed:
			showSpeedDialog();
			break;
		// A first tap waits DOUBLE_TAP_TIMEOUT; a second tap before message 0 fires turns it into
		// message 1, which closes the activity.
		case R.id.playback_liveView:
			if (tapHandler.hasMessages(0)) {
				tapHandler.removeMessages(0);
				tapHandler.sendEmptyMessage(1);
			} else {
				tapHandler.sendEmptyMessageDelayed(0, VideoZoomHelper.DOUBLE_TAP_TIMEOUT);
			}
			return;
		default:
			return;
		}

		if (animate != playing) {
			if (playing) {
				seekBackwardButton.setImageResource(R.drawable.ic_jumpback_selector);
				seekForwardButton.setImageResource(R.drawable.ic_jumpto_selector);
			} else {
				seekBackwardButton.setImageResource(R.drawable.ic_framestepback_selector);
				seekForwardButton.setImageResource(R.drawable.ic_framestepforward_selector);
			}
		}
	}

	@Override
	public void onFrame(Communicator info) {
		if (!isForward()) { 
			if ("Segmented".equals(info.getStreamType()) && "Transcoded".equals(streamType)) {
				if (backwardPlayer == null)
					seek(2, 0);
			}
		}
		if (isSegmentedStream() && isForward() && backwardPlayer != null) {
			if (videoPlayer == null) {
				pendingFlush = false;
				seek(3, 0);
			}
		}
		super.onFrame(info);
		
		// The first frame after a no-recordings state hides the status text, enables the date and
		// time area again, resets the buttons and keeps the video paused.
		if (info.getFrameCount() > 0 && statusText.getVisibility() == View.VISIBLE) {
			//remove message and start video or do nothing if the video is playing
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					statusText.setVisibility(View.GONE);
					findViewById(R.id.linearLayout).setEnabled(true);
					resetPlayButtons();
					if (!isPlaying())
						setSpeed(0.0);
				}
			});
			noRecordings = false;
		}

		playbackTime = info.getTimestamp();
		// Keeps the last known time so startStream can resume there after onPause.
		if (getCurrentTime() > 0)
			seekTime = getCurrentTime();

		// Status flags are tested in this order, so at most one state is raised per frame: 0x40
		// gives 55 and sets noRecordings, which keeps setControlsEnabled from enabling controls,
		// else 0x10 gives 53, else 0x20 gives 54.
		if (info.status != null) {
			int flags = info.status.getFlags();
			if (stateListener != null) {
				if ((flags & 0x40) == 0x40) {
					noRecordings = true;
					stateListener.onStateChanged(55);
				} else if ((flags & 0x10) == 0x10) {
					stateListener.onStateChanged(53);
				} else if ((flags & 0x20) == 0x20) {
					stateListener.onStateChanged(54);
				}
			}	
		}
		// The export position counts as reached only when a frame has exactly that timestamp.
		if (exportSeekTime != -1 && info.getFrameCount() > 0) {
			if (exportSeekTime == info.getTimestamp())
				exportSeekTime = -1;
		}
	}
	
	/**
	 *Show if a video thread is running currently
	 */
	public boolean isPlaying() {
		return playing;
	}
	
	/**
	 * Show the direction of playback
	 */
	public boolean isForward() {
		return forward;
	}

	/**
	 * Show the current speed of the playback
	 */
	public double getPlaySpeed() {
		return playSpeed;
	}

	/**
	 * For segmented streams the position comes from the player of the current direction, or 0 when
	 * that player is missing or stopped; callers such as startStream then fall back to seekTime.
	 * Other streams use the timestamp of the last frame.
	 */
	public long getCurrentTime() {
		if(isSegmentedStream()){
			if (forward && videoPlayer != null && !videoPlayer.isStopped())
				return videoPlayer.getCurrentTime();
			else if (!forward && backwardPlayer != null && !backwardPlayer.isStopped())
				return backwardPlayer.getCurrentTime();
			return 0L;
		}
		return playbackTime;
	}

	/**
	 * Besides the parent's playback stream, stops the live channel on a background thread;
	 * exceptions there are only logged.
	 */
	@Override
	protected void stopStream() {
		super.stopStream();

		new Thread("Stop live video stream " + videoId)
		{
			@Override
			public void run()
			{
					try {
						app.stopVideoChannel(liveVideoId);
					} catch (Exception e) {
						Log.w(TAG, "Exception while stopping liveView video",
								e);
					}
				
			}
		}.start();
		
		liveStopped = true;
	}

	/**
	 * Marks the video paused and resets all four icons on the UI thread; no speed command is sent,
	 * so callers that need the server paused call setSpeed as well.
	 */
	protected void resetPlayButtons() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				playing = false;
				paused = true;
				playForwardButton.setImageResource(R.drawable.ic_play_selector);
				playBackwardButton.setImageResource(R.drawable.ic_back_selector);
				
				seekBackwardButton.setImageResource(R.drawable.ic_framestepback_selector);
				seekForwardButton.setImageResource(R.drawable.ic_framestepforward_selector);
			}
		});
	}

	/**
	 * The chosen speed goes straight to both segmented players whether playing or not; a
	 * non-segmented stream receives it through setSpeed only while playing, with the sign taken
	 * from forward.
	 */
	private void showSpeedDialog() {
		if (!canInteract())
			return;

		new AlertDialog.Builder(this)
				.setTitle(R.string.dlgTitlePlaybackSpeed)
				.setOnCancelListener(new CancelListener())
				.setItems(R.array.playback_speed_options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface arg0, final int arg1) {
						
						playSpeed = indexToSpeed(arg1);
						arg0.dismiss();
						scheduleAutoHide();
						updateSpeedButton();
						if(isSegmentedStream()){
							if (videoPlayer != null)
								videoPlayer.setSpeed(playSpeed);
							if (backwardPlayer != null)
								backwardPlayer.setSpeed(playSpeed);
						}
						if (playing && !isSegmentedStream()) {
							if (forward)
								setSpeed(playSpeed);
							else
								setSpeed(-playSpeed);
						}
					}
				}).show();
	}

	/**
	 * Single entry for speed changes: 0 pauses and the sign gives the direction. Audio is enabled
	 * only at exactly 1.0, so reverse and other speeds disable it, unless the icon shows
	 * insufficient rights. timeChanged is set and the work is passed to the segmented or plain
	 * variant.
	 */
	protected void setSpeed(final double speed) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (audioIcon.getIconState() != IconState.INSUFFICIENT_RIGHTS_STATE)
					setAudioEnabled(speed == 1.0);
			}
		});

		timeChanged = true;
		if (isSegmentedStream()) {
			changeSegmentedSpeed(speed, false);
		} else {
			changeSpeed(speed);
		}
	}
	
	/**
	 * Disabling pauses the audio player and greys out the icon; enabling makes it clickable but
	 * switched off, so audio restarts only when the user taps it and canEnable runs.
	 */
	private void setAudioEnabled(boolean playAudio) {
		if (!playAudio) {
			if (audioPlayer != null)
				audioPlayer.pause();
			if (audioIcon != null) {
				audioIcon.setIconState(IconState.DISABLED_STATE);
				audioIcon.setClickable(false);
			}
		} else {
			if (audioIcon != null) {
				audioIcon.setIconState(IconState.ENABLED_STATE);
				audioIcon.setClickable(true);
				audioIcon.setAudioStateExplicitly(false);
			}
		}
	}

	/**
	 * Segmented speed change. Pausing clears pending segments unless already paused, sets
	 * waitForPauseSegment with expectedSpeed 0 so handleSegment drops segments until one at speed
	 * 0 arrives, pauses both players, replaces both executors to cancel queued downloads and asks
	 * the server to seek and stop at the current time. A nonzero speed plays in the direction of
	 * its sign.
	 */
	private void changeSegmentedSpeed(final double speed, boolean seekAndPause) {
		if (speed == 0.0) {
			LogHelper.logDebug(TAG, "Pause video");
			if(!paused)
				clearPendingSegments();
			playing = false;
			paused = true;
			waitForPauseSegment = true;
			expectedSpeed = 0;
			
			if (videoPlayer != null)
				videoPlayer.pause();
			
			if (backwardPlayer != null) {
				backwardPlayer.pause();
				LogHelper.logDebug(TAG, "Resetting backwards download and extract executor");
				backwardExecutor.shutdownNow();
				backwardExecutor = Executors.newSingleThreadExecutor();
			}
			LogHelper.logDebug(TAG, "Resetting forward download executor");
			executor.shutdownNow();
			executor = Executors.newSingleThreadExecutor();
			
			//request the corresponding segment for the time the video is paused
			new Thread("Thread to seek and pause video.")
			{
				@Override
				public void run()
				{
					String seekTime = Long.toString(getCurrentTime());
					LogHelper.logDebug(TAG,
							"seekAndPauseVideo ToTime=" + seekTime);
					app.seekStreamStopped(videoId, "Time", seekTime);
				}
			}.start();
		} else {
			LogHelper.logDebug(TAG, "Play video at speed " + speed);
			boolean changeDirection = false;
			// E.g. forward with -2.0, or backward with 1.0, is a direction change; queued segments
			// of the old direction are dropped.
			if ((forward && speed < 0) || (!forward && speed > 0)) {
				clearPendingSegments();
				changeDirection = true;
				LogHelper.logDebug(TAG, "Speed direction change requested");
			}

			// Taken before forward changes, so the time comes from the player of the old
			// direction.
			final long currentTime = getCurrentTime();
			paused = false;
			playing = true;

			if (speed > 0) {
				forward = true;
				if (changeDirection) {
					if (backwardPlayer != null)
						backwardPlayer.pause();
					// seekAndPause, passed by the frame-step buttons, makes the new direction
					// start paused rather than playing.
					paused = seekAndPause;
					playing = !paused; //if we are pausing we must not play
					textureView.showInsteadOf(imageView);
				}
				if (videoPlayer != null) {
					// The forward player continues from the reverse player's segment and time, so
					// the picture does not jump.
					if (changeDirection)
						videoPlayer.startFrom(backwardPlayer.getCurrentSegment(), backwardPlayer.getCurrentTime(), seekAndPause);
					else
						videoPlayer.play();
				}
			} else {				
				forward = false;
				if (changeDirection) {
					if (videoPlayer != null)
						videoPlayer.pause();
					paused = seekAndPause;
					playing = !paused; //if we are pausing we must not play
					// The forward player's current segment is downloaded again and split into
					// frames for reverse playback; directionChanging stays true until
					// onClipReady or message 11 clears it.
					downloadAndExtractSegment(videoPlayer.getCurrentSegment());
					imageView.showInsteadOf(textureView);
				} else {
					if (backwardPlayer != null)
						backwardPlayer.play();
				}
			}
			// expectedSpeed is the new signed speed, so handleSegment skips segments of the old
			// direction until the server sends one at this speed.
			if (changeDirection) {
				directionChanging = true;
				waitForPauseSegment = true;
				expectedSpeed = speed;
			}

			// On a direction change the server first seeks and stops at the saved time, then
			// receives the speed; both calls run off the UI thread.
			new Thread("Thread to change video play speed.") {
				@Override
				public void run() {
					if (directionChanging) {
						LogHelper.logDebug(TAG,
								"SeekAndPause when changing the speed. Seek to " + currentTime);
						// When changing the direction we have to seek to the previous position and pause the stream 
						app.seekStreamStopped(videoId, "Time", Long.toString(currentTime));
					}
					LogHelper.logDebug(TAG, "Change speed to " + speed);
					app.setVideoSpeed(videoId, speed);
				}
			}.start();
		}
	}
	
	/**
	 * Non-segmented variant: only the flags change here, and the server's frames at the new speed
	 * then arrive through onFrame.
	 */
	private void changeSpeed(final double speed) {
		if (speed == 0.0) {
			playing = false;
			paused = true;
		} else {
			paused = false;
			playing = true;
			if (speed > 0)
				forward = true;
			else {
				forward = false;
			}
		}

		new Thread("Thread to change video play speed.") {
			@Override
			public void run() {
				LogHelper.logDebug(TAG, "Change speed to " + speed);
				app.setVideoSpeed(videoId, speed);
			}
		}.start();
	}

	/**
	 * Seek types map to server points: 0 PrevSeq, 1 NextSeq, 2 PrevFrame, 3 NextFrame, 4 Time, 5
	 * TimeOrAfter, 6 TimeOrBefore. Only the time types send a position and record it in seekTime;
	 * any other type sends a null point. Each call starts its own thread.
	 */
	protected void seek(final int type, final long time) {
		new Thread("Thread to seek video.") {
			@Override
			public void run() {
				String point = null;
				String position = null;
				
				switch (type) {
				case 0:
					point = "PrevSeq";
					break;
				case 1:
					point = "NextSeq";
					break;
				case 2:
					point =  "PrevFrame";
					break;
				case 3:
					point = "NextFrame";
					break;
				case 4:
					point = "Time";
					position = Long.toString(time);
					seekTime = time;
					break;
				case 5:
					point = "TimeOrAfter";
					position = Long.toString(time);
					seekTime = time;
					break;
				case 6:
					point = "TimeOrBefore";
					position = Long.toString(time);
					seekTime = time;
					break;
				default:
					break;
				}
				app.seekStream(videoId, point, position);
			}
		}.start();
	}

	/**
	 * Inclusive test with the duration scaled by 1000 onto millisecond timestamps, e.g. first
	 * frame 10000 and duration 5 accept 10000 up to 15000.
	 */
	private boolean isTimeInSegment(VideoClipInfo segment, long time) {
		return (time >= segment.getFirstFrameTimestampUtc() && time <= ((double) segment.getDuration() * 1000 + (double) segment.getFirstFrameTimestampUtc()));
	}

	/**
	 * Each time the date slider opens it is set to the current time plus timeOffset in UTC and
	 * sized from the smaller display side, e.g. 1080x1920 gives 1080 wide and 972 high.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == 1) {
			if (dialog instanceof com.googlecode.melvono.widgets.DateSlider.DateTimeSlider) {
				com.googlecode.melvono.widgets.DateSlider.DateTimeSlider dater = (com.googlecode.melvono.widgets.DateSlider.DateTimeSlider) dialog;
				Calendar _calendar = Calendar.getInstance(utcZone);
				
				_calendar.setTimeInMillis(getCurrentTime()+timeOffset);
				LogHelper.logDebug(TAG, "time=" + _calendar.toString() + " current in ms=" + getCurrentTime() + " offset=" + timeOffset);

				dater.setTime(_calendar);

				// Size the dialog from the smaller side of the display
				WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				int width = display.getWidth();
				int height = display.getHeight();

				if (width < height)
					height = width;

				dater.getWindow().setLayout(height, height * 9 / 10);
			}
		}
	}
	
	/**
	 * Removes timeOffset from the picked time. On segmented streams nothing is sent when the time
	 * lies in the current segment; otherwise seekPending is set, frame stepping ends, and a
	 * backward direction is turned forward after pausing the reverse player and clearing its
	 * clips, so the arriving segment goes to videoPlayer.startFrom in addSegment. Segmented
	 * streams seek only when a forward player exists.
	 */
	private DateSlider.OnDateSetListener dateSetListener = new DateSlider.OnDateSetListener() {
		@Override
		public void onDateSet(final DateSlider view, final Calendar newdate) {
			final Date date = newdate.getTime();
			Log.d(TAG, "Seeking from the datepicker to " + date.toGMTString());
			datePickerTime = date.getTime() - timeOffset;
			
			if (isSegmentedStream()) {
				if (videoPlayer != null) {
					//check whether the requested time is in the current segment
					VideoClipInfo segment = forward ? videoPlayer.getCurrentSegment() : backwardPlayer.getCurrentSegment();
					if(isTimeInSegment(segment, datePickerTime)) {
						Log.d(TAG, "Will not seek as in the current segment ");
						datePickerTime=0;
						seekPending = false; //not issuing a command
					}else{
						seekPending = true;
						frameByFrame = false;
						if(!forward){
							if(backwardPlayer!=null){
								backwardPlayer.pause();
							}
							clearPendingSegments(); 
							forward = true;
						}
						seek(4, date.getTime() - timeOffset);
					}
				}
			} else {
				seek(4, date.getTime() - timeOffset);
			}
		}
	};

	/**
	 * Dialog 1 is the date slider, created once at the present time plus offset and updated in
	 * onPrepareDialog; dismissing it restarts the auto-hide timer.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		if (id == 1) {
			Calendar _calendar = Calendar.getInstance(utcZone);
			_calendar.setTimeInMillis(_calendar.getTimeInMillis() + (long) timeOffset);
			com.googlecode.melvono.widgets.DateSlider.DateTimeSlider dater = new com.googlecode.melvono.widgets.DateSlider.DateTimeSlider(this, dateSetListener, _calendar);
			dialog = dater;
			dater.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog2)
				{
					scheduleAutoHide();
				}
			});
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Pauses a running video and rebuilds the controls so they show the paused icons before
	 * showing dialog 1; timeChanged is set even when interaction is refused.
	 */
	private void showDatePicker() {
		timeChanged = true;

		if (!canInteract())
			return;

		com.googlecode.melvono.widgets.DateSlider.labeler.LabelSettings.setTimeZone(utcZone);

		if (!paused)
		setSpeed(0.0);
		setupControls(getResources().getConfiguration().orientation);
		showDialog(1);

	}
	
	@Override
	public void onError(final String errorMessage)
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (errorMessage != null)
					Toast.makeText(PlaybackActivity.this, errorMessage, Toast.LENGTH_LONG).show();
				audioIcon.setAudioState(false);
			}
		});
	}

	/**
	 * Icon callbacks: the switch is accepted only when the audio player is ready; enabling plays
	 * the audio that belongs to videoId, disabling stops it.
	 */
	@Override
	public boolean canEnable() {
		if (audioPlayer.isReady()) {
			audioPlayer.play(videoId);
			return true;
		}
		return false;
	}

	@Override
	public boolean canDisable() {
		if (audioPlayer.isReady()) {
			audioPlayer.stop();
			return true;
		}
		return false;
	}

	@Override
	void showActionBar() {
		scheduleAutoHide();
		if (actionBarShown) {
			super.showActionBar();
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.autohide_push_up_in);

			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation2) {
				}

				@Override
				public void onAnimationEnd(Animation animation2) {
					setControlsEnabled(true);
					actionBarShown = false;
					controlsView.clearAnimation();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			controlsView.setVisibility(View.VISIBLE);
			controlsView.startAnimation(animation);
		}

	}

	@Override
	void hideActionBar() {
		if (!actionBarShown) {
			super.hideActionBar();
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.autohide_push_down_out);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					actionBarShown = true;
					controlsView.clearAnimation();
					controlsView.setVisibility(View.GONE);
					setControlsEnabled(false);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			controlsView.startAnimation(animation);
		}
	}

	@Override
	boolean setControlsEnabled(boolean enable) {
		// While the period has no recordings the controls stay disabled whatever the caller asks;
		// if the parent refuses, nothing here changes and false is returned.
		enable = enable && !noRecordings;

		if (!super.setControlsEnabled(enable))
			return false;
		
		if (controlsView != null) {
			for (int id : controlIds) {
				View b = controlsView.findViewById(id);
				if (b != null)
					b.setEnabled(enable);
			}
		}	
		if (timeLabel != null)
			timeLabel.setEnabled(enable);
		if (enable)
			invalidateOptionsMenu();
		
		controlsEnabled = enable;
		return true;
	}
	
	/**
	 * Exposes the boxed pause flag; it is set in onCreate and never null after that.
	 */
	protected Boolean getPausedState() {
		return paused;
	}
	
	/**
	 * Gate for each announced segment: after a pause or direction change, segments whose speed
	 * differs from expectedSpeed are dropped. While paused, a segment already current or queued is
	 * skipped and ends seekPending unless stepping frames. Forward segments are downloaded,
	 * backward ones downloaded and extracted.
	 */
	@Override
	protected void handleSegment(VideoClipInfo result) {
		if (waitForPauseSegment) {
			if (result.getSpeed() != expectedSpeed) {
				LogHelper.logDebug(TAG, "Skipping segment before the one corresponding to the pause is received");
				return;
			}
			waitForPauseSegment = false;
		}
		if (paused && isSegmentLoaded(result)) {
			LogHelper.logDebug(TAG, "Skipping segment as it is the same as one loaded in the player");
			if (!frameByFrame)
				seekPending = false;
			return;
		}
		if (forward)
			downloadSegment(result);
		else
			downloadAndExtractSegment(result);
	}

	/**
	 * True when the segment is current or queued in the player of the current direction.
	 */
	private boolean isSegmentLoaded(VideoClipInfo result) {
		return (forward && videoPlayer != null && (result.equals(videoPlayer.getCurrentSegment()) || videoPlayer.getQueue()
				.contains(result))) || (!forward && backwardPlayer != null && (result
				.equals(backwardPlayer.getCurrentSegment()) || backwardPlayer.getQueue().contains(result)));
	}
	
	/**
	 * Appends the new Clip to the end of the ClipPlayer Queue
	 */
	@Override
	public void addSegment(final VideoClipInfo volatileSegment) {
		// Handles a downloaded forward segment, only for segmented streams. While turning backward
		// its file is deleted. After a seek in forward direction the forward player starts at
		// datePickerTime with seekAndPause on and the shown time is updated; without a forward
		// player the parent takes the segment. In backward direction a pending seek does nothing
		// with it here.
		if (isSegmentedStream()) {
			if (directionChanging && !forward) {
				deleteSegmentFile(volatileSegment.getName());
				return;
			}
			if (seekPending) {
				LogHelper.logDebug(TAG, "New segment downloaded after sliding with the dateTimePicker");
				seekPending=false;
				if (forward){
					if (videoPlayer != null) {
						videoPlayer.startFrom(volatileSegment, datePickerTime, true);
						final long pickedTime = datePickerTime;
						datePickerTime = 0;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								PlaybackActivity.this.updateTimestamp(pickedTime);
								PlaybackActivity.this.updateViewVisibility(); 
							}
						});
					}
					else
						super.addSegment(volatileSegment);
				}
			} else {
				// Segments marked with a negative speed by downloadAndExtractSegment are rejected
				// in forward direction and their file deleted; in backward direction forward
				// downloads are deleted too.
				if (forward) { 
					if(volatileSegment.getSpeed() < 0){
						LogHelper.logInfo(TAG, "ARRIVED SEGMENT WITH WRONG SPEED in forward direction");
						deleteSegmentFile(volatileSegment.getName());
						return;
					}
					super.addSegment(volatileSegment);
				} else {
					deleteSegmentFile(volatileSegment.getName());
				}
			}
		}
	}
	
	/**
	 * The first clip creates the reverse player, paused if the video is paused, at the current
	 * playback speed and start time, and ends the direction change. Later clips: during a
	 * direction change a clip arriving while forward again is discarded, otherwise the player
	 * restarts at the forward player's time; after a seek it restarts paused at seekTime; in
	 * normal play it is queued when backward and discarded when forward.
	 */
	@Override
	public void onClipReady(CachedVideoClip result) {
		LogHelper.logDebug(TAG, "extractorResult for " + result.getFirstFrameTimestampUtc()
				+ " frames extracted = " + result.getFrames().size());
		if (backwardPlayer == null) {
			backwardPlayer = new ReversePlayerTask(playbackHandler);
			backwardPlayer.addClip(result);
			if (paused)
				backwardPlayer.pause();
			backwardPlayer.setSpeed(playSpeed);
			backwardPlayer.setStartTime(getCurrentTime());
			
			directionChanging = false;
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateViewVisibility();
				}
			});
		} else {
			long currentTime = 0;
			if (directionChanging) {
				if (forward) {
					LogHelper.logInfo(TAG, "ARRIVED SEGMENT WITH WRONG SPEED in backward direction");
					recycleFrames(result);
					deleteSegmentFile(result.getName());
					return;
				}
				if (videoPlayer != null) 
					currentTime = videoPlayer.getCurrentTime();
				LogHelper.logDebug(TAG, "Reseting backwards player , paused = " + paused);
				backwardPlayer.startFrom(result, currentTime, paused);
			} else {
				if (seekPending) { //when seekToggled use the saved seekTime 
					LogHelper.logInfo(TAG, "In extractorResult , when seekToggled");
					seekPending = false;
					if (backwardPlayer != null) {
						backwardPlayer.startFrom(result, seekTime, true);
						datePickerTime = 0;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								PlaybackActivity.this.updateTimestamp(PlaybackActivity.this.seekTime);
							}
						});
					}
				}else{
					if (!forward) {
						backwardPlayer.addClip(result);
					} else { //forward
						recycleFrames(result);
						deleteSegmentFile(result.getName());
					}
				}
			}
		}
	}

	/**
	 * Pops and recycles every bitmap in the clip's stack, leaving it empty; a clip without frames
	 * is ignored. The bitmaps cannot be drawn after this.
	 */
	public void recycleFrames(CachedVideoClip result) {
		Stack<Bitmap> frames = result.getFrames();
		if(frames!=null){
			while (frames.size() != 0) {
				Bitmap bitmap = frames.pop();
				bitmap.recycle();
			}
		}
	}
	
	/**
	 * Queued reverse clips are removed with their bitmaps recycled and the file named by the clip
	 * deleted, then the parent clears its own pending segments.
	 */
	@Override
	protected void clearPendingSegments() {
		//delete all the pending clips then call parent
		if (backwardPlayer != null) 
			while (!backwardPlayer.getQueue().isEmpty()) {
				CachedVideoClip clip = backwardPlayer.getQueue().poll();
				recycleFrames(clip);
				File jpeg = new File(clip.getName()); 
				jpeg.delete();
			}
		super.clearPendingSegments();
	}

	/**
	 * Forward segments are downloaded one at a time into filesDir/videoId; onSuccess
	 * hands each result to addSegment.
	 */
	private void downloadSegment(VideoClipInfo segment) {//forward normal playback
		SegmentDownloader task = new SegmentDownloader(this, segment,
				app.getTrustManager(), videoCacheDir,
				new StringBuilder(contextWrapper.getFilesDir().getAbsolutePath())
						.append(File.separator).append(videoId).toString(), this);
		// The executor runs one download at a time; replacing it in changeSegmentedSpeed or
		// onStreamRestart drops downloads that were still queued.
		executor.execute(task);
	}
	
	private void downloadAndExtractSegment(VideoClipInfo result) {
		// The segment is marked with the negative play speed, e.g. -2.0 at 2x, which addSegment
		// uses to recognise reverse segments.
		result.setSpeed(-playSpeed);
		// Frames are extracted smaller when the video area's longer side exceeds 1200, and
		// imageView scales them back, e.g. surface 2400 gives scale 0.5, 1920x1080 becomes 960x540
		// and the additional scale is 2.0.
		int width = result.getWidth();
		int height = result.getHeight();
		//rescale when surface is large (for performance)
		if (surfaceSize > 1200) {
			float scale = 1200f / surfaceSize; 
			width *= scale;
			height *= scale;
			imageView.setAdditionalScale((float)surfaceSize / 1200f);
		}
		
		// Frame stepping uses frame-by-frame extraction; otherwise a speed magnitude above 1, e.g.
		// -2.0, uses fast playback extraction and 1x or slower uses normal extraction.
		ExtractionMode mode = ExtractionMode.NORMAL_REDUCING;
		if (frameByFrame) {
			mode = ExtractionMode.FRAME_BY_FRAME_REDUCING;
		} else {
			if (Math.abs(result.getSpeed()) > 1)
				mode = ExtractionMode.FAST_PLAYBACK_REDUCING;
		}
		
		String filePath = new StringBuilder(contextWrapper.getFilesDir().getAbsolutePath()).append(File.separator).append(videoId).toString();
		SegmentDownloaderExtractor downloader = new SegmentDownloaderExtractor(
				this, result, app.getTrustManager(), filePath, videoCacheDir, width, height,
				mode, this);
		backwardExecutor.execute(downloader);
	}

	@Override
	protected void onStreamStopped() {
		LogHelper.logDebug(TAG, "onNetworkDisconected");
		// The forward executor is recreated in onStreamRestart.
		executor.shutdownNow();
		
		if (playing) {
			if (forward)
			playForwardButton.setImageResource(R.drawable.ic_play_selector);
			if (!forward)
			playBackwardButton.setImageResource(R.drawable.ic_back_selector);
			if (audioIcon != null && audioIcon.getVisibility() == View.VISIBLE)
				audioIcon.setIconState(IconState.DISABLED_STATE);
			playing = false;
		}
		super.onStreamStopped();
	}

	@Override
	protected void onStreamRestart() {
		LogHelper.logDebug(TAG, "onNetworkReconected");
		clearPendingSegments();
		executor = Executors.newSingleThreadExecutor();
		if (statusText!=null)
			statusText.setVisibility(View.GONE);
	}
	

	@Override
	protected void updateViewVisibility() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isSegmentedStream() && forward) {
					imageView.setVisibility(View.GONE);
					textureView.setVisibility(View.VISIBLE);
				} else {
					imageView.setVisibility(View.VISIBLE);
					textureView.setVisibility(View.GONE);
				}
			}
		});
	}
	
	@Override
	protected boolean needsFullScreen() {
		return pipVisible && liveTextureView != null && liveTextureView.getVisibility() == View.VISIBLE;
	}
	
	@Override
	protected void onScreenshotDone() {
		liveViewLayout.setVisibility(View.VISIBLE);
		if (isSegmentedStream()) {
			liveImageView.setVisibility(View.GONE);
			liveTextureView.setVisibility(View.VISIBLE);
		} else {
			liveTextureView.setVisibility(View.GONE);
			liveImageView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onScreenshotStart() {
		liveViewLayout.setVisibility(View.GONE);
		if (liveTextureView != null)
			liveTextureView.setVisibility(View.GONE);
	}

	@Override
	public void onVideoStreamChanged(final boolean isNewStreamSegmented) {
		LogHelper.logDebug(TAG, "onVideoStreamChanged , isNewStreamSegmented=" + isNewStreamSegmented);
		if (liveImageView != null && liveTextureView != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isNewStreamSegmented) {
						liveTextureView.setVisibility(View.VISIBLE);
						liveImageView.setVisibility(View.INVISIBLE);
						liveStream.setTarget(liveTextureView);
					} else {
						liveTextureView.setVisibility(View.INVISIBLE);
						liveImageView.setVisibility(View.VISIBLE);
						liveStream.setTarget(liveImageView);
					}
					if (liveErrorText != null) {
						liveErrorText.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	@Override
	public void onSizeChanged(final int width, final int height) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// keep the pip width and adapt the height to the video ratio
				float scale = (float) pipWidth / width;
				pipHeight = (int) (height * scale);
				liveTextureView.setLayoutParams(new RelativeLayout.LayoutParams(pipWidth, pipHeight));
				liveImageView.setLayoutParams(new RelativeLayout.LayoutParams(pipWidth, pipHeight));
				titleBar.setLayoutParams(new RelativeLayout.LayoutParams(pipWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		});
	}

	@Override
	protected void saveScreenshot() {
		if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 29) {
			if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
				super.saveScreenshot();
			} else {
				if (playing) {
					setSpeed(0.0);
					playForwardButton.setImageResource(R.drawable.ic_play_selector);
					playBackwardButton.setImageResource(R.drawable.ic_back_selector);
				}
				requestPermissions(new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 125);
			}
		} else {
			super.saveScreenshot();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 125) {
			setSpeed(0.0);
			if (grantResults.length > 0 && grantResults[0] == 0) {
				super.saveScreenshot();
			} else if (grantResults.length > 0) {
				int result = grantResults[0];
			}
		}
		if (!(this instanceof InvestigationCameraPreviewActivity)) {
			requestLiveStream();
		}
	}

	/**
	 * Opens the previous or next camera with wrap-around, e.g. with 3 cameras next from index 2
	 * gives 0 and previous from 0 gives 2. Nothing happens with fewer than two cameras. The
	 * current streams are stopped, the new activity is started with the camera bundle, and this
	 * one reports result 100 and finishes.
	 */
	public void switchCamera(boolean next) {
		if (cameraCount < 2)
			return;
		int index;
		if (!next) {
			if (cameraIndex == 0)
				index = cameraCount - 1;
			else
				index = cameraIndex - 1;
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		} else {
			if (cameraIndex == cameraCount - 1)
				index = 0;
			else
				index = cameraIndex + 1;
			overridePendingTransition(android.R.anim.slide_out_right, android.R.anim.slide_in_left);
		}
		stopStream();
		Intent intent = new Intent(this, PlaybackActivity.class);
		intent.putExtras(buildCameraBundle(true, index));
		if (!next)
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		long startTime = getIntent().getLongExtra("CameraStartTime", 0);
		// The new camera starts at the original start time unless that was 0 or the user changed
		// the time, in which case the current position is passed.
		intent.putExtra("CameraStartTime", startTime == 0 || timeChanged ? getCurrentTime() : startTime);
		intent.putExtra("VisibleLiveView", pipVisible);
		Messenger messenger = (Messenger) getIntent().getParcelableExtra("MESSENGER");
		intent.putExtra("MESSENGER", messenger);
		startActivityForResult(intent, 888);
		try {
			// The caller holding the MESSENGER extra is told the new index with message 100.
			Message message = Message.obtain();
			message.what = 100;
			message.arg1 = index;
			messenger.send(message);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		setResult(100);
		finish();
	}

	/**
	 * 0x10 is the same flag that raises state 53 in onFrame.
	 */
	public boolean hasDatabaseStarted(int flags) {
		return (flags & 0x10) == 0x10;
	}

	/**
	 * A fling counts only with vertical travel of at most 190 px, horizontal travel above 90 px
	 * and horizontal velocity above 200; it then moves the picture in picture to the left or right
	 * top corner. Exceptions are swallowed and the fling is not consumed.
	 */
	private class SwipeListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				if (Math.abs(e1.getY() - e2.getY()) > 190)
					return false;

				// right to left swipe
				if (e1.getX() - e2.getX() > 90
						&& Math.abs(velocityX) > 200) {
					if (!pipOnLeft) {
						liveViewLayout.setLayoutParams(new FrameLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT,
								Gravity.TOP | Gravity.LEFT));
						pipOnLeft = true;
					}
					return true;

				} else if (e2.getX() - e1.getX() > 90
						&& Math.abs(velocityX) > 200) {
					if (pipOnLeft) {
						liveViewLayout.setLayoutParams(new FrameLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT,
								Gravity.TOP | Gravity.RIGHT));
						pipOnLeft = false;
					}
					return true;
				}
			} catch (Exception e) {
			}
			return false;
		}
	}

	/**
	 * Message 0 only marks a pending first tap; its presence is what onClick tests. Message 1
	 * closes the activity with the enter animation for the side the picture in picture is on.
	 */
	private class PlaybackHandler extends Handler {
		PlaybackHandler() {
		}
	
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
			break;
			case 1: 
				finish();
				overridePendingTransition(pipOnLeft ? R.anim.fullscreen_enter_left : R.anim.fullscreen_enter_right, 0);
				break;
			default:
				return;
			}
		}
	}

	/**
	 * Player events: 3 ends a segment, so its bitmaps are recycled and the next or previous frame
	 * requested before the parent handles it; 4 recycles bitmaps before the parent; 5 ends a
	 * pending database start; 7 saves the position; 8 shows a timestamp; 9 shows a bitmap; 10 asks
	 * for more data; 11 ends a direction change.
	 */
	class MessageHandler extends AbstractVideoActivity.PlaybackHandler
	{
		MessageHandler()
		{
			super();
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 3:
				if (msg.obj instanceof CachedVideoClip) {
					recycleFrames((CachedVideoClip) msg.obj);
				}
				LogHelper.logDebug(TAG, "MSG_SEGMENT_PLAYBACK_FINISHED");
				if (forward)
					seek(3, 0);
				else
					seek(2, 0);
				super.handleMessage(msg);
				break;
			case 4: 
				if (msg.obj instanceof CachedVideoClip) 
					recycleFrames((CachedVideoClip)msg.obj);
				super.handleMessage(msg);
				break;
			case 5:
				if (databaseStartPending) {
					databaseStartPending = false;
					resetPlayButtons();
				}
				break;
			case 7:
				if (getCurrentTime() > 0) 
					seekTime = getCurrentTime();
				break;
			case 8:
				long seek = (Long)msg.obj;
				updateTimestamp(seek);
				break;
			case 9:
				imageView.showFrame((Bitmap)msg.obj, null);
				break;
			case 10:
				LogHelper.logDebug(TAG, "MSG_NEW_SEGMENT_NEEDED");
				if (forward)
					seek(3, 0);
				else
					seek(2, 0);
				break;
			case 11:
				directionChanging=false;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateViewVisibility();
					}
				});
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}

	/**
	 * Server states: 1 stream created, which restores seekTime and reads menu parameters; 2
	 * finishes; 3 is passed to uiHandler; 51 to 56 handle the live view and database start, end
	 * and no-recordings.
	 */
	protected class StreamEventListener implements StateListener
	{

		@Override
		public void onStateChanged(int what)
		{
			switch (what)
			{
			case 1: {
				// A position saved before the stream was recreated is sought once and then
				// discarded.
				if (seekTime > 0) {
					Log.d(TAG,
							"VIDEO_STREAM_CREATED Seeking to " + seekTime);
					seek(4, seekTime);
					seekTime = 0;
				}
				//The options menu may have been created so we check if some values have arrived after that and reset the buttons
				boolean optionsMenuChanged = false;
				if (responseParams != null) {
					Boolean seq = (Boolean) responseParams.get("Sequences");
					if (seq != null) {
						sequencesAvailable = seq;
						optionsMenuChanged = true;
					}
					boolean exportAvi = false;
					boolean exportJpeg = false;
					Boolean tmp = (Boolean) responseParams.get("ExportAvi");
					if (tmp != null) {
						exportAvi = tmp; 
						optionsMenuChanged = true;
					}
					tmp = (Boolean) responseParams.get("ExportJpeg");
					if (tmp != null) {
						exportJpeg = tmp; 
						optionsMenuChanged = true;
					}
					//Export menu item will be visible only if at least one format can be exported
					exportAllowed = exportAvi || exportJpeg;
				}
				if (optionsMenuChanged) {
					runOnUiThread(new Runnable() {
						@Override
						@SuppressLint("NewApi")
						public void run() {
							PlaybackActivity.this.invalidateOptionsMenu();
						}
					});
				}
				break;
			}
			case 2:
				finish();
				break;
			case 3:
				uiHandler.sendEmptyMessage(2);
				break;
			case 51:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (liveViewLayout != null) {
							liveViewLayout.refreshDrawableState();
						}
						if (liveViewParent != null) {
							liveViewParent.invalidate();
						}
					}
				});
				break;
			// Error text for a failed live stream in a 4:3 box fitted to the picture in picture,
			// e.g. 576x324 gives 432x324 and 300x400 gives 300x225.
			case 52:
			case 56:
				final int messageId = (what == 56) ? R.string.error_text_insufficient_rights
						: R.string.error_text_camera_not_available;
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						liveImageView = (VideoImageView) findViewById(R.id.playback_liveview_image);
						int liveViewWidth;
						int liveViewHeight;
						
						// Use a 4:3 frame that fits the picture in picture size
						if (pipWidth > pipHeight)
						{
							liveViewWidth = pipHeight * 4 / 3;
							liveViewHeight = pipHeight;
						} else {
							liveViewWidth = pipWidth;
							liveViewHeight = pipWidth * 3 / 4;
						}
						if (liveImageView != null)
						{
							liveImageView.setLayoutParams(new RelativeLayout.LayoutParams(liveViewWidth, liveViewHeight));
							
							// Update the parent view of the LiveImageView
							if (liveViewLayout != null) {
								liveViewLayout.refreshDrawableState();
							}
							if (liveViewParent != null) {
								liveViewParent.invalidate();
							}
						}

						if (liveTextureView != null) {
							liveTextureView.setLayoutParams(new RelativeLayout.LayoutParams(liveViewWidth, liveViewHeight));
						}
						
						liveErrorText = (TextView) findViewById(R.id.playback_liveView_error_text);
						if (liveErrorText != null) {
							liveErrorText.setText(getString(messageId));
							liveErrorText.setTextColor(0xFF666666); // grey
							liveErrorText.setBackgroundResource(R.drawable.rounded_edges);
							liveErrorText.setPadding(8, 5, 8, 6);
							liveErrorText.setVisibility(View.VISIBLE);
							liveErrorText.bringToFront();
						}
					} 
				});
				break;
			// For segmented streams the buttons reset at once only when the reverse player waits
			// for a segment; otherwise databaseStartPending defers the reset to message 5.
			case 53:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(PlaybackActivity.this, getString(R.string.dlgPlayback_DatabaseStart), Toast.LENGTH_SHORT).show();
						if (isSegmentedStream()) { 
							if (backwardPlayer != null && backwardPlayer.getState().equals(PlayerState.WAITING_FOR_SEGMENT)) {
								resetPlayButtons();
							}
							else
								databaseStartPending = true;
						} else {
							resetPlayButtons();
							if (audioIcon != null && audioIcon.getVisibility() == View.VISIBLE)
									audioIcon.setIconState(IconState.DISABLED_STATE);
						}
					}
				});
				break;
			// Forward segmented playback is paused, and the buttons and audio icon show the
			// stopped state.
			case 54:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(PlaybackActivity.this, getString(R.string.dlgPlayback_DatabaseEnd), Toast.LENGTH_SHORT).show();
						if (isSegmentedStream() && videoPlayer != null)
							videoPlayer.pause();
						resetPlayButtons();
						if (audioIcon != null && audioIcon.getVisibility() == View.VISIBLE)
							audioIcon.setIconState(IconState.DISABLED_STATE);
					}
				});
				break;
			// The video is paused, time and date are cleared and their area disabled, and the
			// no-recordings text is shown until onFrame sees a frame again.
			case 55:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (statusText != null) {
							if (isPlaying()) 
								setSpeed(0.0);
							resetPlayButtons();
							// Time and date are cleared and disabled until a frame arrives (see
							// onFrame).
							timeLabel.setText("");
							dateLabel.setText("");
							findViewById(R.id.linearLayout).setEnabled(false);
							statusText.setText(getString(R.string.dlgPlayback_NoRecordings));
							statusText.setVisibility(View.VISIBLE);
							statusText.bringToFront();
							if (audioIcon != null && audioIcon.getVisibility() == View.VISIBLE)
								audioIcon.setIconState(IconState.DISABLED_STATE);
						}
					}
				});
				break;
			default:
				break;
			} // switch
		}
	}

}
