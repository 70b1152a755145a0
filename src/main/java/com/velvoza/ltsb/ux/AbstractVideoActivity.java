/*
 * Base activity for one camera's video, shown either as single decoded frames in an image view or
 * as segmented clips played onto a texture view. startStream asks the application object for a
 * stream on a worker thread and gets back a videoId and a channel. This activity then registers as
 * the channel's frame listener and posts UI_STREAM_LOADED to uiHandler, which hides the progress
 * layer or shows an error text. onFrame either decodes image frames into bitmaps for the image
 * view, or parses segment JSON and hands it to the subclass's handleSegment. Clips collected
 * through addSegment wait in pendingSegments until a surface texture exists and createVideoPlayer
 * starts a ForwardPlayerTask on that queue. onStart or the first layout change requests the
 * stream, onPause stops the player and deletes queued clip files, and onStop and onDestroy stop
 * the channel.
 */
package com.velvoza.ltsb.ux;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.velvoza.ltsb.Callback;
import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.VideoClipInfo;
import com.velvoza.ltsb.VideoStatusBinder;
import com.velvoza.ltsb.video.CustomImageView;
import com.velvoza.ltsb.video.player.ForwardPlayerTask;
import com.velvoza.ltsb.video.segmented.CustomTextureView;
import com.velvoza.xpmobilesdk.communication.Communicator;
import com.velvoza.ltsb.ConnectivityStateReceiver;
import com.velvoza.xpmobilesdk.communication.VideoChannel;
import com.velvoza.xpmobilesdk.communication.model.CameraInfo;
import com.velvoza.xpmobilesdk.events.FrameListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

/**
 * Subclasses must assign layoutId, and menuId for the options menu, before calling super.onCreate,
 * because onCreate inflates layoutId at once. They also implement handleSegment and must set
 * imageView and textureView, which this class reads in many places but never assigns.
 */
public abstract class AbstractVideoActivity extends LocalizedActivity implements ActionBar.OnNavigationListener,
        TextureView.SurfaceTextureListener, View.OnClickListener, View.OnLayoutChangeListener, Callback,
        FrameListener {
    private static final String TAG = AbstractVideoActivity.class.getSimpleName();

    /**
     * Camera has video.
     */
    public static final int STATE_CAMERA_VIDEO = 1;
    /**
     * Camera request error.
     */
    public static final int STATE_CAMERA_ERROR = 2;
    /**
     * Stream request error.
     */
    public static final int STATE_STREAM_ERROR = 3;

    /**
     * UI autohide.
     */
    public static final int UI_AUTOHIDE = 1;

    /**
     * UI stream arrived.
     */
    protected static final int UI_STREAM_LOADED = 2;

    /**
     * UI stream restart requested.
     */
    protected static final int UI_STREAM_PENDING = 1003;

    /**
     * UI stream stopped.
     */
    protected static final int UI_STREAM_STOPPED = 1000;

    /**
     * Video stream thread.
     */
    protected VideoChannel videoChannel = null;

    /**
     * Non-null only while an encrypted TCP stream is running. startStream treats a non-null value
     * as a stream already in place and returns early; stopStream stops and clears it.
     */
    private FramePullThread pullThread = null;

    // layer for spinner progress and autohide
    private View donutView;

    /**
     * Application instance.
     */
    protected MainApplication app = null;

    /**
     * VideoStream identificator.
     */
    protected String videoId = null;

    /**
     * Indicates whether stream is encrypted.
     */
    protected boolean encrypted = false;

    /**
     * Chooses the "Live" or "Playback" mode string sent with each stream request.
     */
    protected boolean isLive = true;

    /**
     * Only satisfies the FieldPosition argument of DateFormat.format; both format calls in
     * updateTimestamp reuse it.
     */
    private FieldPosition datePosition = new FieldPosition(0);

    /**
     * Image view for showing the video stream.
     */
    protected CustomImageView imageView = null;

    /**
     * Label for displaying time of the video frames.
     */
    protected TextView timeLabel = null;

    /**
     * Label for displaying date of the video frames.
     */
    protected TextView dateLabel = null;

    /**
     * State tracker.
     */
    private ConnectionBannerController connectionBanner;
    /**
     * Video frame overlay view.
     */
    protected ImageView overlayView = null;

    /**
     * Pictoral placeholder of the camera.
     */
    protected ImageView placeholderView = null;

    /**
     * Name of the selected camera.
     */
    protected String cameraName = null;

    /**
     * Identificator of the selected camera.
     */
    protected String cameraId = null;

    /**
     * Image width requested.
     */
    protected int requestWidth = 0;

    /**
     * Image height requested.
     */
    protected int requestHeight = 0;

    /**
     * Layout resource passed to setContentView in onCreate; it stays zero unless a subclass sets
     * it first.
     */
    protected int layoutId = 0;

    /**
     * Resource id of current layer's menu.
     */
    protected int menuId = 0;

    /**
     * Reponse parameter collection.
     */
    protected HashMap<String, Object> responseParams = null;

    /**
     * Extra parameters added to the stream request.
     */
    protected HashMap<String, String> streamParams = null;

    /**
     * Optional listener. startStream reports STATE_STREAM_ERROR, STATE_CAMERA_ERROR or
     * STATE_CAMERA_VIDEO to it from the request thread, not from the UI thread.
     */
    protected StateListener stateListener = null;

    /**
     * Indicates whether the activity is still alive.
     */
    protected boolean alive = true;

    /**
     * Read from the DoNotKeepCurrentActivity extra; buildCameraBundle passes it on only when it is
     * true.
     */
    protected boolean doNotKeepActivity = false;

    /**
     * Action bar object.
     */
    protected ActionBar actionBar = null;

    /**
     * Its items are cast to CameraInfo in onNavigationItemSelected, so the adapter must hold
     * CameraInfo objects.
     */
    protected SpinnerAdapter cameraAdapter = null;

    /**
     * Set by onConfigurationChanged while no channel exists. While it is true, startStream ignores
     * the last frame header, so the old crop and size are not sent again. It is cleared once a
     * channel is attached.
     */
    protected boolean configChanging = false;

    /**
     * Views displaying the current state of the activity.
     */
    protected TextView statusText = null;

    /**
     * Tag we are using for camera/stream request from our clients.
     */
    protected String clientTag = "ava";

    /**
     * UTC timezone.
     */
    protected TimeZone utcZone = TimeZone.getTimeZone("UTC");

    /**
     * Offset between current time zone and UTC timezone in millis.
     */
    protected long timeOffset = 0;

    /**
     * UX update timestamps.
     */
    private long lastTimestamp = 0;

    /**
     * Read in onCreate and copied unchanged into every bundle that buildCameraBundle builds for
     * the next camera.
     */
    private boolean invokedFromSearch = false;

    /**
     * True while the out-of-memory message is showing. It keeps failing frames from posting the
     * message again, and the next successfully decoded frame hides the message and clears the
     * flag.
     */
    private boolean errorShown = false;

    /**
     * Wraps the current frame's bytes during a decode. onFrame's finally block closes it and sets
     * it back to null after each frame.
     */
    private ByteArrayInputStream frameStream = null;

    /**
     * Last decoded bitmap. It is written on the frame-delivering thread and read in the Runnable
     * posted to the UI thread.
     */
    private Bitmap currentFrame = null;

    /**
     * Lock for menu actions at the top action bar.
     */
    private ReentrantLock menuLock = new ReentrantLock();

    /**
     * Taken from the CameraCount extra and copied into the bundle for the next camera.
     */
    protected int cameraCount;
    /**
     * Position of this camera in the list. onNavigationItemSelected opens a new screen only when a
     * different position is chosen.
     */
    protected int cameraIndex;

    /**
     * Checked together with requestFinished before an InvestigationCameraPreviewActivity leaves
     * its loading state; this class never assigns it.
     */
    protected boolean loaded = false;

    /**
     * Set when a non-segmented request completes, or when a frame arrives while the progress layer
     * is showing.
     */
    protected boolean requestFinished = false;

    /**
     * Starts true so nothing plays before onResume, and onPause sets it again. While it is true,
     * createVideoPlayer and onLayoutChange do nothing.
     */
    private boolean paused = true;

    /**
     * Guards startStream against overlapping requests. It is cleared only on the null-response
     * paths and by stopStream, so after a successful request it stays true until the stream is
     * stopped.
     */
    protected boolean requestPending = false;

    /**
     * Frames counted in the current rate window that canEnable reports.
     */
    private long frameCount = 0L;
    /**
     * Start of the rate window; canEnable resets it, together with frameCount, once the window
     * passes 3000 ms.
     */
    private long fpsStartTime = System.currentTimeMillis();

    /**
     * Taken from the app settings in onCreate; when false, scheduleAutoHide does nothing.
     */
    protected boolean autoHideEnabled = true;
    /**
     * toggleActionBar shows the bar when this is true and hides it when false; this class never
     * changes it.
     */
    protected boolean actionBarShown = false;

    /**
     * Null until the first frame reports a type; until then, isSegmentedStream falls back to the
     * app setting.
     */
    protected String streamType;

    /**
     * Built in onCreate as base URL, then server alias, then "/Video/". For a base of "/data/" and
     * alias "srv1" it is "/data/srv1/Video/". It stays null when the session, base URL or alias is
     * missing.
     */
    protected String videoCacheDir;

    /**
     * Surface for segmented playback; its SurfaceTexture callbacks are the ones implemented in
     * this class.
     */
    protected CustomTextureView textureView;

    /**
     * Width of the content view, kept current by onLayoutChange; zero until the first layout,
     * which hasDisplaySize checks.
     */
    protected int displayWidth;
    /**
     * Height of the content view, updated together with displayWidth.
     */
    protected int displayHeight;

    /**
     * Width of the segmented video, taken from the first queued clip or from a resolution-change
     * message; zero means it is not yet known.
     */
    protected int cameraWidth;
    /**
     * Height matching cameraWidth, with the same sources.
     */
    protected int cameraHeight;

    /**
     * Set while the texture view's surface exists. createVideoPlayer requires it, and onDestroy
     * and the destroy callback clear it.
     */
    protected SurfaceTexture surfaceTexture;

    /**
     * When set, onFrame passes a frame's state to it, but only when hasStateChanged reports a
     * difference.
     */
    protected VideoStatusBinder segmentCache;

    /**
     * When true, createVideoPlayer calls pause on the new player before calling play.
     */
    protected boolean pendingFlush = false;

    /**
     * Plays queued clips onto the texture surface. It is null until createVideoPlayer succeeds,
     * and onResume resets it to null.
     */
    protected ForwardPlayerTask videoPlayer;

    /**
     * Passed to every ForwardPlayerTask as its message target; this class reads it but never
     * creates it.
     */
    protected PlaybackHandler playbackHandler;

    /**
     * A new one is created in onStart and shut down in onPause; nothing in this class submits work
     * to it.
     */
    protected ExecutorService executor;

    /**
     * Clips waiting for a player; each new ForwardPlayerTask receives this same queue. Being a
     * ConcurrentLinkedQueue, it can be filled and drained from different threads.
     */
    protected Queue<VideoClipInfo> pendingSegments;

    /**
     * Toolbar installed as the action bar; the show and hide animations run on it.
     */
    private Toolbar toolbar;

    /**
     * Becomes true with the first clip added and is cleared by onPause. onSurfaceTextureAvailable
     * builds a player only while it is set.
     */
    private boolean streaming = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // layoutId must already hold the subclass's layout at this point.
        setContentView(this.layoutId);
        toolbar = findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);
        MainApplication.applyToolbar(toolbar);
        // Tracks server connectivity; onStart, onResume and onLayoutChange ask it
        // isConnectedToServer before requesting a stream.
        connectionBanner = new ConnectionBannerController(this);
        this.app = (MainApplication) getApplication();
        this.actionBar = getSupportActionBar();
        // actionBar is the toolbar installed just above, so it is set before the title is applied.
        this.actionBar.setDisplayHomeAsUpEnabled(true);

        this.autoHideEnabled = this.app.isPlaybackAutoHide();
        // Fills cameraName, cameraId, the requested size and the camera index before the title is
        // set on the next line.
        this.readIntentExtras();
        this.actionBar.setTitle(this.cameraName);

        // Listening on the content view makes onLayoutChange report the usable screen size, which
        // starts the first request when onStart had no size yet.
        getWindow().findViewById(android.R.id.content).addOnLayoutChangeListener(this);

        if (this.app.isKeepAlive()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        this.statusText = (TextView) findViewById(R.id.fs_item_text);
        this.donutView = findViewById(R.id.donut_layer);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
            invokedFromSearch = extras.getBoolean("InvokedFromSearch", false);
        // Created here so that addSegment and clearPendingSegments find a queue after onCreate.
        pendingSegments = new ConcurrentLinkedQueue<>();

        String baseDir;
        // When the session, its base URL or the server alias is missing, videoCacheDir stays null.
        if (this.app != null &&
                this.app.getSession() != null &&
                this.app.getSession().getBaseUrl() != null &&
                this.app.getServerAlias() != null) {

            baseDir = this.app.getSession().getBaseUrl();
            videoCacheDir = new StringBuilder(baseDir)
                    .append(this.app.getServerAlias())
                    .append("/Video/")
                    .toString();
        }
    }

    /**
     * Blocking call through the application object, made on startStream's worker thread. A null
     * result is treated as a failed request, and subclasses can override it to request
     * differently.
     */
    protected HashMap<String, Object> fetchStreamInfo(String cameraId, String videoId, HashMap<String, String> tokens,
            String mode, boolean encrypt, String clientTag, boolean segmented) {
        return this.app.requestVideoStream(cameraId, videoId, tokens, mode, encrypt, clientTag, segmented);
    }

    /**
     * Requests a video stream from the server on a separate thread.
     */
    protected void startStream() {
        // A running pull thread or an unfinished request means a stream is already set up or being
        // set up, so repeated calls from onStart, onLayoutChange and UI_STREAM_PENDING do not
        // stack up.
        if (pullThread != null || requestPending)
            return;

        // Set on the caller's thread before the worker starts, so a second call in between returns
        // at the check above.
        requestPending = true;
        (new Thread("Request video stream") {
            @Override
            public void run() {

                // The bandwidth-optimization setting doubles as the encryption flag; it also
                // decides below whether a pull thread is needed.
                encrypted = app.isBandwidthOptimization();
                // streamParams are copied first, so the size and crop keys added afterwards
                // override any entries with the same names.
                HashMap<String, String> tokens = new HashMap<>();
                if (streamParams != null && !streamParams.isEmpty()) {
                    tokens.putAll(streamParams);
                }

                // Restores full opacity in case an earlier failure dimmed the views in
                // UI_STREAM_LOADED.
                runOnUiThread(() -> {
                    if (isSegmentedStream())
                        textureView.setAlpha(1.0f);
                    imageView.setAlpha(255);
                });

                // If the server can send unscaled images it is told so; otherwise the image view's
                // zoom is reset on the UI thread.
                if (app.getSession().supportsNoScaledImages()) {
                    tokens.put("ResizeAvailable", "Yes");
                } else {
                    runOnUiThread(imageView::resetZoom);
                }

                // Segmented or digitally zoomed streams ask for the full size requested through
                // the intent extras, which defaults to 1920x1200.
                if (isSegmentedStream() || imageView.getDigitalZoom()) {
                    tokens.put("DestWidth", Integer.toString(requestWidth));
                    tokens.put("DestHeight", Integer.toString(requestHeight));
                } else {
                    // Otherwise the request starts from the screen size, and a known frame header
                    // at scale 1 replaces it with that frame's size. For example, a 1080x1920
                    // screen with a 640x480 header at scale 1 asks for 640x480 plus the header's
                    // source rectangle.
                    int destWidth = displayWidth;
                    int destHeight = displayHeight;

                    Communicator.FrameHeader header = isSegmentedStream() ? null : imageView.getImageHeader();
                    // configChanging suppresses the old crop right after a rotation that happened
                    // before any channel existed.
                    if (!configChanging && header != null) {
                        if (header.getScale() == 1f) {
                            destWidth = header.getWidth();
                            destHeight = header.getHeight();
                        }
                        tokens.put("SrcTop", Integer.toString(header.getSrcTop()));
                        tokens.put("SrcLeft", Integer.toString(header.getSrcLeft()));
                        tokens.put("SrcRight", Integer.toString(header.getSrcRight()));
                        tokens.put("SrcBottom", Integer.toString(header.getSrcBottom()));

                        LogHelper.logDebug(TAG, "Requesting video image: " + header.toString());
                    }
                    tokens.put("DestWidth", Integer.toString(destWidth));
                    tokens.put("DestHeight", Integer.toString(destHeight));
                    tokens.put("UserInitiatedDownsampling", app.isDownsampling() ? "Yes" : "No");
                }

                String mode = isLive ? "Live" : "Playback";

                // The client tag is sent with a leading comma and space, so the default tag goes
                // out as ", ava".
                responseParams = fetchStreamInfo(cameraId, null, tokens, mode, encrypted, ", " + clientTag,
                        app.isSegmentedEnabled());
                try {
                    // A null map or a missing VideoId is reported as a stream error, and
                    // requestPending is cleared so a later call may try again.
                    if (responseParams == null) {
                        if (stateListener != null) {
                            stateListener.onStateChanged(STATE_STREAM_ERROR);
                        }
                        requestPending = false;
                        return;
                    }

                    videoId = (String) responseParams.get("VideoId");

                    if (videoId == null) {
                        if (stateListener != null) {
                            stateListener.onStateChanged(STATE_STREAM_ERROR);
                        }
                        requestPending = false;
                        return;
                    }

                    // The activity was destroyed while the request ran, so the new stream is
                    // stopped at once; the finally block below still runs.
                    if (!alive) {
                        app.stopVideoChannel(videoId);
                        return;
                    }

                    // When the server reports that it sends the original size, the image view's
                    // zoom is reset.
                    String original = (String) responseParams.get("OriginalSize");
                    if (original != null && original.equals("Yes") && !isSegmentedStream()) {
                        runOnUiThread(imageView::resetZoom);
                    }

                    // The channel is looked up by videoId. If none exists, a camera error is
                    // reported and requestPending stays true.
                    videoChannel = app.getVideoChannel(videoId);
                    if (videoChannel == null) {
                        Log.e(TAG, "Video Thread has not been created!!!");

                        if (stateListener != null) {
                            stateListener.onStateChanged(STATE_CAMERA_ERROR);
                        }
                    } else {
                        LogHelper.logDebug(TAG, "DIRECT ACCESS TO THE VIDEOCHANNEL THREAD!");
                        // From here on, the channel delivers frames to onFrame.
                        videoChannel.addFrameListener(AbstractVideoActivity.this);
                        configChanging = false;

                        String protocol = (String) responseParams.get("Protocol");
                        // Encrypted TCP streams need their frames pulled manually.
                        if (encrypted && "TCP".equals(protocol)) {
                            // The pull thread requests a frame about every 300 ms until stopStream
                            // stops it.
                            pullThread = new FramePullThread();
                            pullThread.start();
                        }

                        if (stateListener != null) {
                            stateListener.onStateChanged(STATE_CAMERA_VIDEO);
                        }
                    }
                } finally {
                    // For image streams, UI_STREAM_LOADED is posted even after the early returns,
                    // so the progress layer goes away or the error text appears. Segmented streams
                    // wait in onFrame for their first frame instead.
                    if (!isSegmentedStream()) {
                        requestFinished = true;
                        uiHandler.sendEmptyMessage(UI_STREAM_LOADED);
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onStart() {
        // A new executor is needed on each start, because onPause shuts the previous one down and
        // a shut-down executor cannot be reused.
        executor = Executors.newSingleThreadExecutor();
        if (!isSegmentedStream()) {
            // A thumbnail left in the application by buildCameraBundle on the previous screen is
            // shown until live frames arrive, then cleared so it is used only once.
            final Bitmap image = app.getCurrentBitmap();

            if (image != null) {
                try {
                    imageView.setImageBitmap(image);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } catch (Throwable t) {
                }
                app.setCurrentBitmap(null);
            }
        }

        // Without a screen size the request waits for onLayoutChange, which supplies one.
        if (connectionBanner.isConnectedToServer() && hasDisplaySize()) {
            startStream();
        }
        super.onStart();
    }

    @Override
    protected void onPause() {
        // Set first, so createVideoPlayer and onLayoutChange stop acting while the screen is being
        // paused.
        paused = true;
        Log.d(TAG, "onPause() " + videoId);

        // Saves the current videoId as a preference on its own thread, like the other server calls
        // in this class.
        if (app != null) {
            (new Thread("Pause video stream") {
                @Override
                public void run() {
                    app.setVideoPreference(videoId);
                }
            }).start();
        }
        connectionBanner.stop();
        // Stops connectivity messages from reaching uiHandler until onResume adds it again.
        ConnectivityStateReceiver.removeHandler(uiHandler);
        executor.shutdownNow();
        // awaitFinished blocks until the player's work ends, so the clip files still in its queue
        // can be deleted next.
        if (videoPlayer != null) {
            videoPlayer.stop();
            videoPlayer.awaitFinished();
        }
        clearPendingSegments();
        // Cleared so that onSurfaceTextureAvailable does not start a player until a new clip
        // arrives.
        streaming = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        paused = false;
        // Drops clips left from before the pause. The player reference is then discarded, so the
        // next clip builds a fresh player.
        clearPendingSegments();
        videoPlayer = null;
        ConnectivityStateReceiver.addHandler(uiHandler);
        connectionBanner.start();
        // A lock left behind by an interrupted screenshot would otherwise block every later
        // screenshot.
        releaseMenuLock();
        setFullscreenFlags(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        // The progress layer stays visible until UI_STREAM_LOADED hides it.
        if (donutView != null) {
            donutView.setVisibility(View.VISIBLE);
            setControlsEnabled(false);
        }

        // When connected, the stream of the last videoId is resumed on a worker thread; otherwise
        // the server list is opened.
        if (connectionBanner.isConnectedToServer()) {
            if (app != null) {
                (new Thread("Resume video stream") {
                    @Override
                    public void run() {
                        app.resumeStream(videoId);
                    }
                }).start();
            }
        } else {
            connectionBanner.openServerList();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop() " + videoId);
        super.onStop();
        // The channel is stopped and the per-stream folder removed each time the screen stops
        // being visible; the next onStart requests a new stream.
        stopStream();
        clearCacheDir();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopStream();
        this.surfaceTexture = null;
        // With alive false, a request still in flight stops its new stream as soon as the server
        // answers.
        this.alive = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        setFullscreenFlags(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogHelper.logDebug(TAG, "onConfigurationChanged");
        // Marked only while no channel exists, so an active stream keeps its header-based request
        // values.
        if (videoChannel == null) {
            configChanging = true;
        }
        setFullscreenFlags(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        super.onConfigurationChanged(newConfig);
    }

    void setFullscreenFlags(boolean fullscreen) {
        // Flags other than fullscreen are cleared, so portrait mode shows the status bar again.
        int flags = 0;

        if (fullscreen)
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;

        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
            int oldBottom) {
        // Acts only when the size really changes, for example from 1080x1920 to 1920x1080 after a
        // rotation; relayouts of the same size are ignored.
        if (displayWidth != right - left || displayHeight != bottom - top) {
            displayWidth = right - left;
            displayHeight = bottom - top;
            LogHelper.logDebug(TAG, "onLayoutChange , displayWidth = " + displayWidth + " displayHeight="
                    + displayHeight);
            // For segmented video with a known camera size, the texture is rescaled before both
            // views get the new viewport.
            if (isSegmentedStream() && cameraWidth != 0 && cameraHeight != 0) {
                adjustAspectRatio(textureView, cameraWidth, cameraHeight);
                if (textureView != null) {
                    textureView.setZoomAndOffset(cameraWidth, cameraHeight);
                    textureView.setViewport(requestWidth, requestHeight, displayWidth, displayHeight);
                }
            }
            imageView.setViewport(requestWidth, requestHeight, displayWidth, displayHeight);
            // A new request starts only when none is pending and the screen is not paused. Since
            // requestPending stays true after a successful request, a running stream is not
            // requested again.
            if (connectionBanner.isConnectedToServer() && !requestPending && !paused) {
                startStream();
            }
        }
    }

    protected boolean hasDisplaySize() {
        return displayWidth != 0 && displayHeight != 0;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        LogHelper.logInfo(TAG,
                "Selected camera: " + ((CameraInfo) cameraAdapter.getItem(itemPosition)).getName());
        // Choosing the current camera does nothing. Any other position opens a new
        // FullScreenActivity with that camera's extras and no thumbnail.
        if (itemPosition != cameraIndex) {
            LogHelper.logInfo(TAG,
                    "Navigate to camera: " + ((CameraInfo) cameraAdapter.getItem(itemPosition)).getName());
            Intent intent = new Intent(this, FullScreenActivity.class);
            intent.putExtras(buildCameraBundle(true, itemPosition));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, 999);
        }
        // Returns false, so the selection is not reported as handled.
        return false;
    }

    /* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(this.menuId, menu);
        return true;
    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_screenshot:
                takeScreenshot();
                break;
            case android.R.id.home:
                // Flavor check without effect in this build.
                "Acme".equals("moi");
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    protected boolean tryMenuLock() {
        LogHelper.logDebug(TAG, "AB Menu action isLocked: " + menuLock.isLocked() + ".");
        // ReentrantLock would let the owning thread lock again, but the isLocked check makes a
        // second attempt fail even on that thread, so only one screenshot runs at a time.
        if (!menuLock.isLocked() && menuLock.tryLock()) {
            return true;
        }
        return false;
    }

    /**
     * Whether no menu action (a screenshot being saved) holds the menu lock; takes no lock.
     */
    protected boolean canInteract() {
        return !menuLock.isLocked();
    }

    /**
     * Releases the menu lock.
     */
    protected void releaseMenuLock() {
        try {
            // unlock throws IllegalMonitorStateException when the current thread does not hold the
            // lock; that exception is caught and ignored here.
            if (menuLock.isLocked()) {
                LogHelper.logDebug(TAG, "AB Menu action release lock.");
                menuLock.unlock();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Changes video stream with the new dimensions.
     *
     * @param imageWidth
     *        New width.
     * @param imageHeight
     *        New height.
     * @param srcTop
     *        Source top coordinate.
     * @param srcLeft
     *        Source left coordinate.
     * @param srcRight
     *        Source right coordinate.
     * @param srcBottom
     *        Source bottom coordinate.
     */
    public void changeStreamParams(final int imageWidth, final int imageHeight, final int srcTop, final int srcLeft,
            final int srcRight, final int srcBottom) {
        // Sends the new size and source rectangle for the running videoId on a worker thread,
        // without waiting for the result.
        LogHelper.logDebug(TAG, "changeVideoStream called");
        (new Thread("Change image parameters") {
            @Override
            public void run() {
                app.changeStreamParams(videoId, imageWidth, imageHeight, srcTop, srcLeft, srcRight, srcBottom);
            }
        }).start();
    }

    protected void stopStream() {
        // requestPending is cleared at once so startStream may run again. The server stop runs on
        // its own thread, so callers such as onStop on the UI thread do not wait for it.
        requestPending = false;
        (new Thread("Stop video stream " + videoId) {
            @Override
            public void run() {
                try {
                    app.stopVideoChannel(videoId);
                } catch (Exception e) {
                    Log.w(TAG, "Exception while stopping video", e);
                }
            }
        }).start();

        videoChannel = null;

        // The pull thread checks its flag only at the top of its loop, so it ends after its
        // current request and wait.
        if (pullThread != null) {
            pullThread.stopPulling();
            pullThread = null;
        }
    }

    /**
     * Reads intent extras.
     */
    protected void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            cameraName = bundle.getString("CameraName");
            cameraId = bundle.getString("CameraId");

            // getInt returns 0 for a missing key, so a missing or zero size falls back to
            // 1920x1200.
            requestWidth = bundle.getInt("CameraWidth") != 0 ? bundle.getInt("CameraWidth") : 1920;
            requestHeight = bundle.getInt("CameraHeight") != 0 ? bundle.getInt("CameraHeight") : 1200;

            cameraCount = bundle.getInt("CameraCount");
            cameraIndex = bundle.getInt("CameraCurrent");

            doNotKeepActivity = bundle.getBoolean("DoNotKeepCurrentActivity");
        }
    }

    protected Bundle buildCameraBundle(boolean skipThumbnail, int position) {
        // Reads the target camera by list position; the keys written below are the ones
        // readIntentExtras reads.
        CameraInfo ci = this.app.getCameraAt(position);

        Bundle bundle = new Bundle();
        bundle.putString("CameraName", ci.getName());
        bundle.putString("CameraId", ci.getId());
        bundle.putInt("CameraWidth", ci.getWidth());
        bundle.putInt("CameraHeight", ci.getHeight());
        bundle.putInt("CameraCount", cameraCount);
        bundle.putInt("CameraCurrent", position);

        bundle.putBoolean("InvokedFromSearch", invokedFromSearch);
        if (doNotKeepActivity) {
            bundle.putBoolean("DoNotKeepCurrentActivity", true);
        }

        // For image streams the current thumbnail is stored in the application, so the next
        // screen's onStart can show it straight away.
        if (!skipThumbnail && !isSegmentedStream()) {
            Bitmap bmp = imageView.getThumbnail();
            app.setCurrentBitmap(bmp);
        }

        return bundle;
    }

    @Override
    public void onFrame(final Communicator frame) {
        // The first frame sets the stream type, which switches the visible view through
        // updateViewVisibility.
        setStreamType(frame.getStreamType());

        // Segmented frames carry JSON that describes a clip instead of image bytes; an empty
        // payload is skipped.
        if ("Segmented".equals(streamType)) {
            String json = null;

            try {
                if (frame.getLength() > 0) {
                    json = new String(frame.getData(), "UTF-8");
                    updateDisplayTime(frame.getTimestamp());
                    handleSegment(new VideoClipInfo(json));
                    LogHelper.logError(TAG, "JSON " + json.replaceAll("\\r|\\n", ""));
                }
            } catch (UnsupportedEncodingException e) {
                LogHelper.logError(TAG, "This error is not expected as UTF-8 should be supported", e);
            } catch (JSONException e) {
                LogHelper.logError(TAG, "Could not parse the json " + json);
            }
        } else {
            // Image frames are decoded from the first getLength() bytes of the data array.
            if (frame.getLength() > 0) {
                int len = frame.getLength();

                // A stream left over from an earlier frame is closed before being replaced.
                if (this.frameStream != null) {
                    try {
                        this.frameStream.close();
                    } catch (IOException e) {
                    }
                }
                this.frameStream = new ByteArrayInputStream(frame.getData(), 0, len);
                try {
                    // Decoding runs on the thread that delivers frames; only the view update is
                    // posted to the UI thread.
                    currentFrame = BitmapFactory.decodeStream(frameStream);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Replaces the FIT_CENTER scale type used for the onStart thumbnail
                            // the first time a live frame is shown.
                            if (imageView.getScaleType() != ImageView.ScaleType.MATRIX) {
                                imageView.setScaleType(ImageView.ScaleType.MATRIX);
                            }
                            if (frame.getStatistics() != null) {
                                // canEnable appends the measured frame rate to the statistics
                                // text.
                                imageView.setStatistics(frame.getStatistics() + canEnable());
                            }

                            imageView.setFrame(currentFrame, frame.header);

                            // A visible out-of-memory message is hidden as soon as a frame decodes
                            // again.
                            if (errorShown && statusText != null) {
                                statusText.setVisibility(View.GONE);
                                errorShown = false;
                            }

                            updateTimestamp(frame.getTimestamp());
                        }
                    });
                } catch (OutOfMemoryError err) {
                    // The message is posted only for the first failure. errorShown stays true
                    // until a later frame succeeds.
                    if (!errorShown) {
                        errorShown = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (statusText != null) {
                                    statusText.setText("OutOfMemoryError");
                                    statusText.setTextColor(Color.WHITE);
                                    statusText.setBackgroundResource(R.drawable.rounded_edges);
                                    statusText.setPadding(12, 12, 12, 12);
                                    statusText.setVisibility(View.VISIBLE);
                                    statusText.bringToFront();
                                }
                            }
                        });
                    }
                    // Blocks the delivering thread for up to 1.5 s on the activity's monitor
                    // before the next frame can be handled.
                    synchronized (this) {
                        try {
                            wait(1500);
                        } catch (InterruptedException ie) {
                        }
                    }
                } finally {
                    // The stream is closed and cleared after every decode, whether it succeeded or
                    // failed.
                    if (frameStream != null) {
                        try {
                            frameStream.close();
                        } catch (Exception e) {
                        }
                        frameStream = null;
                    }
                }
            }
        }

        // A frame of either type may carry state; it is applied only when segmentCache reports
        // that it differs.
        if (frame.state != null && segmentCache != null && segmentCache.hasStateChanged(frame.state)) {
            segmentCache.applyState(frame.state);
        }

        // only stops the donut when necessary
        if (donutView != null && donutView.getVisibility() == View.VISIBLE) {
            // Setting requestFinished before posting lets the InvestigationCameraPreviewActivity
            // check in UI_STREAM_LOADED pass for segmented streams, whose request thread does not
            // set it.
            requestFinished = true;
            uiHandler.sendEmptyMessage(UI_STREAM_LOADED);
        }
    }

    protected void updateTimestamp(final long ts) {
        // A zero timestamp counts as missing; on a PlaybackActivity that case calls
        // setControlsEnabled(false).
        if (timeLabel != null && ts != 0) {
            // Refreshes timeOffset at most once per 5 s of stream time.
            updateDisplayTime(ts);

            StringBuffer result = new StringBuffer();
            // The zone offset is added and the result formatted as UTC, which prints local
            // wall-clock time. For example, a frame at 09:30 UTC with a 3600000 ms offset shows
            // 10:30.
            Date date = new Date(timeOffset + ts);
            java.text.DateFormat dateFormatter = android.text.format.DateFormat.getMediumDateFormat(this);
            dateFormatter.setTimeZone(utcZone);
            result = dateFormatter.format(date, result, datePosition);
            // With a separate date label, the date goes there and the buffer starts over for the
            // time; otherwise date and time share the time label, joined by " - ".
            if (dateLabel != null) {
                dateLabel.setText(result.toString());
                result = new StringBuffer();
            } else {
                result.append(" - ");
            }

            // The time uses java.text's default time format for the default locale, unlike the
            // Android date format used above.
            dateFormatter = java.text.DateFormat.getTimeInstance();
            dateFormatter.setTimeZone(utcZone);
            dateFormatter.format(date, result, datePosition);
            timeLabel.setText(result.toString());
        } else {
            if (this instanceof PlaybackActivity) {
                setControlsEnabled(false);
            }
        }
    }

    protected void takeScreenshot() {
        // saveScreenshot captures the root view's drawing cache, so when the texture view is
        // visible, its current frame is first copied as a bitmap into the image view, which is
        // shown in its place.
        boolean needsDraw = isSegmentedStream() && textureView.getVisibility() == View.VISIBLE;
        if (!needsDraw) {
            saveScreenshot();
        } else {
            boolean fs = needsFullScreen();

            if (fs)
                onScreenshotStart();

            // The bitmap is taken at the camera's resolution. The image view's extra scale is
            // saved and set to 1 so its zoom can be copied from the texture view.
            Bitmap bmp = textureView.getBitmap(cameraWidth, cameraHeight);
            imageView.resetZoom();
            float scale = imageView.getAdditionalScale();
            imageView.setAdditionalScale(1.0f);
            imageView.syncZoomWith(textureView);
            imageView.setFrame(bmp, null);
            imageView.setVisibility(View.VISIBLE);
            textureView.setVisibility(View.INVISIBLE);

            // The 100 ms delay lets the swapped views be drawn before the capture; afterwards the
            // scale and the original visibility are restored.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    saveScreenshot();
                    imageView.setAdditionalScale(scale);
                    imageView.setVisibility(View.GONE);
                    textureView.setVisibility(View.VISIBLE);
                    if (fs)
                        onScreenshotDone();

                }
            }, 100);

        }

    }

    /**
     * Save a screenshot of the current view
     */
    protected void saveScreenshot() {
        // Returns without saving when another screenshot holds the lock; the finally block always
        // releases a lock taken here.
        if (!tryMenuLock()) {
            return;
        }
        OutputStream fout = null;
        String separator = File.separator;
        String path = separator + getString(R.string.folder_name) + separator;
        Date currentDate = new Date();
        // The file name is the current local time, to the second, followed by .jpg.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(currentDate) + ".jpg";
        View v = null;
        try {
            String filePath;
            // From API 29 the image is written through MediaStore into Pictures plus the app
            // folder; older versions create the folder on external storage and write the file
            // directly.
            if (Build.VERSION.SDK_INT >= 29) {
                String relativeLocation = Environment.DIRECTORY_PICTURES + path;
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);
                ContentResolver resolver = getContentResolver();
                fout = resolver
                        .openOutputStream(resolver.insert(MediaStore.Images.Media.getContentUri("external_primary"),
                                contentValues));
                filePath = relativeLocation + name;
            } else {
                String systemPath = Environment.getExternalStorageDirectory().toString();
                File oldFile = new File(systemPath, path);
                if (!oldFile.exists()) {
                    oldFile.mkdirs();
                }
                File oldImage = new File(systemPath, path + name);
                oldImage.createNewFile();
                fout = new FileOutputStream(oldImage);
                filePath = oldImage.getPath();
            }
            // The whole root view is captured, including the toolbar and any overlays.
            v = imageView.getRootView();
            v.setDrawingCacheEnabled(true);
            Bitmap bitmap = v.getDrawingCache();
            if (bitmap != null) {
                // Saved as JPEG at quality 59. The stream is closed here and set to null, so the
                // finally block does not close it again.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 59, fout);
                fout.flush();
                fout.close();
                fout = null;
                bitmap.recycle();
                Toast.makeText(AbstractVideoActivity.this,
                        getString(R.string.save_screenshot, filePath), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Any exception while creating or writing the file shows the generic error toast.
            Toast.makeText(AbstractVideoActivity.this, R.string.error_screenshot, Toast.LENGTH_LONG).show();
        } finally {
            if (v != null) {
                v.setDrawingCacheEnabled(false);
            }
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                }
            }
            releaseMenuLock();
        }
    }

    /**
     * Timer for autohiding action bar.
     */
    protected void scheduleAutoHide() {
        if (this.autoHideEnabled) {
            // Removing the pending message first restarts the 5 s timer, so repeated calls hide
            // the bar 5 s after the last call.
            this.uiHandler.removeMessages(UI_AUTOHIDE);
            this.uiHandler.sendEmptyMessageDelayed(UI_AUTOHIDE, 5000);
        }
    }

    /**
     * Shows action bar.
     */
    void showActionBar() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.autohide_push_down_in);
        getSupportActionBar().show();
        toolbar.startAnimation(animation);
    }

    /**
     * Hides the action bar.
     */
    void hideActionBar() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.autohide_push_up_out);
        // The bar is hidden only when the slide-out animation ends, so it stays visible while it
        // animates.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation i) {
                toolbar.clearAnimation();
                getSupportActionBar().hide();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
        toolbar.startAnimation(animation);
    }

    /**
     * Message handler.
     */
    protected Handler uiHandler = new Handler() {
        // The handler is created with the activity on the main thread, so messages posted from
        // request and frame threads are handled on the UI thread.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UI_AUTOHIDE:
                    hideActionBar();
                    break;
                case UI_STREAM_PENDING:
                    // Restart order: the subclass hook, a new request (skipped if one is pending),
                    // then the ready hook.
                    onStreamRestart();
                    startStream();
                    onVideoReady();
                    break;
                case UI_STREAM_LOADED: {
                    // execute this code only if the resume/preview screen is loaded, show the video image view &
                    // dismiss the animation
                    if ((AbstractVideoActivity.this instanceof InvestigationCameraPreviewActivity)
                            && (!loaded || !requestFinished)) {
                        break;
                    }

                    if (donutView != null) {
                        donutView.setVisibility(View.GONE);
                        setControlsEnabled(true);
                    }

                    // A null videoId means the request failed. The views are dimmed (texture alpha
                    // 0.25, image alpha 64 of 255) and an error text is shown.
                    if (videoId == null) {
                        if (isSegmentedStream()) {
                            textureView.setAlpha(0.25f);
                        }
                        imageView.setAlpha(64);
                        if (statusText != null) {
                            setControlsEnabled(false);
                            int stringId = R.string.error_text_camera_not_available;
                            // get code for error
                            if (responseParams != null) {
                                // The response's ErrorCode picks the message. A missing code, or
                                // any code other than 25 and 2000, keeps the camera-not-available
                                // text.
                                Integer rawCode = (Integer) responseParams.get("ErrorCode");
                                if (rawCode != null) {
                                    int errorCode = rawCode.intValue();
                                    switch (errorCode) {
                                        case 25:
                                            stringId = R.string.error_text_insufficient_rights;
                                            break;
                                        case 2000:
                                            stringId = R.string.error_text_stream_error;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            statusText.setText(getString(stringId));
                            statusText.setVisibility(View.VISIBLE);
                            statusText.bringToFront();
                        }
                    }
                }
                    break;
                case UI_STREAM_STOPPED:
                    // Stops the channel first, then calls the subclass hook.
                    stopStream();
                    onStreamStopped();
                    break;
                default:
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onSuccess(Object segment) {
        // The callback result is cast to VideoClipInfo and queued like any other clip.
        addSegment((VideoClipInfo) segment);
    }

    private String canEnable() {
        // Counts this frame and returns the rate since the window started; for example, 60 frames
        // over 2000 ms gives " RFPS 30.00". The window restarts once it passes 3000 ms.
        StringBuffer buf = new StringBuffer();
        frameCount += 1;
        long t = System.currentTimeMillis() - fpsStartTime;
        double fps = frameCount * 1000.0 / t;
        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        buf.append(" RFPS ").append(decimalFormat.format(fps));
        if (t > 3000) {
            fpsStartTime = System.currentTimeMillis();
            frameCount = 0;
        }
        return buf.toString();
    }

    /**
     * Toggles action bar on/off.
     */
    public void toggleActionBar() {
        // Shows the bar when actionBarShown is true and hides it otherwise.
        if (actionBarShown) {
            showActionBar();
        } else {
            hideActionBar();
        }
    }

    /**
     * Sets current timezone and updates the time offset between UTC and current time zone.
     */
    protected void updateDisplayTime(long ts) {
        // Skips work when the timestamp is within 5 s of the last one used, in either direction.
        // With a last value of 10000, ts 14999 is skipped and ts 15000 recomputes the offset.
        if (Math.abs(ts - this.lastTimestamp) < 5000)
            return;
        this.lastTimestamp = ts;

        TimeZone tz = TimeZone.getDefault();
        // The zone offset in force at the frame's instant. For example, a zone at UTC+2 gives
        // 7200000 ms, which updateTimestamp adds before formatting in UTC.
        this.timeOffset = tz.getOffset(ts);

        // Also gives the same zone to the history dialog's entries.
        RecentHistoryDialog.HistoryEntry.setTimeZone(tz);
    }

    boolean setControlsEnabled(boolean set) {
        // Changes nothing. It returns false only when enabling is asked while the progress layer
        // is visible, and true otherwise; callers in this class ignore the result.
        return !set || donutView == null || donutView.getVisibility() != View.VISIBLE;
    }

    /**
     * Interface for listening to state changes in the activity.
     */
    protected interface StateListener {
        /**
         * Fired when the state of the activity changes.
         */
        void onStateChanged(int status);
    }

    /**
     * Called from onFrame with the parsed clip for each non-empty segmented frame, on the thread
     * that delivers frames.
     */
    protected abstract void handleSegment(VideoClipInfo segment);
    /**
     * Cancelling a dialog releases the menu lock, so a later screenshot can take it.
     */
    protected class CancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface arg0) {
            releaseMenuLock();
        }
    }

    @Override
    public void onEmpty() {
        LogHelper.logError(TAG, "Error while downloading an mp4");
    }

    @Override
    public void onCancel2() {
        LogHelper.logError(TAG, "Downloading an mp4 canceled");
    }

    protected void deleteSegmentFile(String name) {
        // The clip's name is used as a file path; a failed delete is ignored.
        File file = new File(name);
        file.delete();
    }

    protected boolean isSegmentedStream() {
        // The type reported by frames wins once it is known; before the first frame, the app
        // setting stands in for it.
        if (streamType != null) {
            return streamType.equals("Segmented");
        }
        return app.isSegmentedEnabled();
    }

    protected void setStreamType(String type) {
        // A null or unchanged type returns early, so the views are switched only on a real change.
        if (type == null || type.equals(streamType)) {
            return;
        }
        this.streamType = type;
        updateViewVisibility();
    }

    protected void updateViewVisibility() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Exactly one of the image view and the texture view is left visible.
                if (isSegmentedStream()) {
                    AbstractVideoActivity.this.imageView.setVisibility(View.GONE);
                    AbstractVideoActivity.this.textureView.setVisibility(View.VISIBLE);
                } else {
                    AbstractVideoActivity.this.imageView.setVisibility(View.VISIBLE);
                    AbstractVideoActivity.this.textureView.setVisibility(View.GONE);

                    // The slow-connection notice belongs to segmented playback, so it is hidden
                    // when switching to image frames.
                    if (statusText != null && getString(R.string.error_slow_connection).equals(statusText.getText())) {
                        statusText.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Handles ForwardPlayerTask messages by number: 1, 2, 3 and 4 delete the clip file named in
     * msg.obj, 5 shows the slow-connection notice, 6 hides the status text, and 12 applies a new
     * camera resolution.
     */
    protected class PlaybackHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            LogHelper.logDebug(TAG, "handleMessage , what =" + msg.what + "msg.obj="
                    + ((msg.obj instanceof VideoClipInfo) ? ((VideoClipInfo) msg.obj).getFirstFrameTimestampUtc() : ""));
            switch (msg.what) {
                case 4:
                    LogHelper.logDebug(TAG, "MSG_SEGMENT_SKIPPED called ");
                    if (msg.obj != null && msg.obj instanceof VideoClipInfo) {
                        VideoClipInfo clipInfo = (VideoClipInfo) msg.obj;
                        LogHelper.logDebug(TAG, "Skipped segment " + clipInfo.getName());
                        deleteSegmentFile(clipInfo.getName());
                    }
                    break;
                case 6:
                    LogHelper.logDebug(TAG, "MSG_NEW_SEGMENT_ARRIVED called ");
                    if (statusText != null) {
                        statusText.setVisibility(View.GONE);
                    }
                    break;
                case 5:
                    LogHelper.logDebug(TAG, "MSG_AWAIT_NEW_SEGMENT called ");
                    // The notice appears only when no other status text is visible, so an error
                    // already shown is not overwritten.
                    if (statusText != null && isSegmentedStream() && statusText.getVisibility() != View.VISIBLE) {
                        statusText.setText(getString(R.string.error_slow_connection));
                        statusText.setTextColor(Color.WHITE);
                        statusText.setBackgroundResource(R.drawable.rounded_edges);
                        statusText.setPadding(12, 12, 12, 12);
                        statusText.setVisibility(View.VISIBLE);
                        statusText.bringToFront();
                    }
                    break;
                case 12:
                    LogHelper.logDebug(TAG, "MSG_CAMERA_RESOLUTION_CHANGED");
                    // msg.obj must be a VideoClipInfo here; unlike the other cases, its type is
                    // not checked.
                    VideoClipInfo clipInfo = (VideoClipInfo) msg.obj;
                    cameraWidth = clipInfo.getWidth();
                    cameraHeight = clipInfo.getHeight();
                    // A zero dimension leaves the texture transform unchanged, but the image view
                    // still gets the new viewport.
                    if (cameraWidth != 0 && cameraHeight != 0) {
                        adjustAspectRatio(textureView, cameraWidth, cameraHeight);
                        if (textureView != null) {
                            textureView.setZoomAndOffset(cameraWidth, cameraHeight);
                            textureView.setViewport(cameraWidth, cameraHeight, displayWidth, displayHeight);
                        }
                    }
                    imageView.setViewport(cameraWidth, cameraHeight, displayWidth, displayHeight);
                    break;
                case 2:
                    LogHelper.logDebug(TAG, "MSG_PLAYBACK_STOPPED_ON_ERROR called ");
                    if (msg.obj != null && msg.obj instanceof VideoClipInfo) {
                        VideoClipInfo errorClipInfo = (VideoClipInfo) msg.obj;
                        deleteSegmentFile(errorClipInfo.getName());
                    }
                    break;
                case 1:
                    if (msg.obj != null && msg.obj instanceof VideoClipInfo) {
                        VideoClipInfo clip = (VideoClipInfo) msg.obj;
                        deleteSegmentFile(clip.getName());
                    }
                    break;
                case 3:
                    if (msg.obj != null && msg.obj instanceof VideoClipInfo) {
                        VideoClipInfo clip = (VideoClipInfo) msg.obj;
                        deleteSegmentFile(clip.getName());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Hook run after startStream when a restart comes through UI_STREAM_PENDING.
     */
    protected void onVideoReady() {
    }

    /**
     * Hook run after UI_STREAM_STOPPED has stopped the stream.
     */
    protected void onStreamStopped() {
    }

    /**
     * Called before the stream is requested again.
     */
    protected void onStreamRestart() {
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the view release the SurfaceTexture, so the reference held here is
        // dropped too.
        this.surfaceTexture = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * While running and encrypted, requests one frame for the current videoId and then waits 300
     * ms.
     */
    private class FramePullThread extends Thread {
        private boolean running = true;

        private FramePullThread() {
            // The thread name includes the videoId as it was when the thread was constructed.
            setName("Thread for pull video frames of " + videoId + ".");
        }

        @Override
        public void run() {
            while (running) {
                if (encrypted) {
                    app.requestFrame(videoId, 0, 0, 0, true);

                    try {
                        synchronized (this) {
                            // Waits on the thread object itself. Nothing here notifies it, so each
                            // pause lasts the full 300 ms unless the thread is interrupted.
                            wait(300);
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        public void stopPulling() {
            running = false;
        }
    }

    /**
     *
     * @return true is required a full screen mode.
     */
    protected boolean needsFullScreen() {
        // Defaults to false, so takeScreenshot skips the onScreenshotStart and onScreenshotDone
        // hooks unless a subclass returns true.
        return false;
    }

    /**
     * This method will be called when the full screen mode for a screenshot needs to be exited.
     */
    protected void onScreenshotDone() {
        // Nothing is done here as this call is just for classes that overrides this.
    }

    /**
     * Called when a screenshot is being taken.
     */
    protected void onScreenshotStart() {
        // Nothing is done here as this call is just for classes that overrides this.
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Kept for createVideoPlayer. A player is built now only if clips have already arrived and
        // no player exists.
        this.surfaceTexture = surface;

        if (!paused && streaming && videoPlayer == null) {
            canDisable();
        }
    }

    private void canDisable() {
        // A FullScreenActivity waits 200 ms before building the player; other screens post the
        // build to the UI thread at once.
        if (this instanceof FullScreenActivity) {
            (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                @Override
                public void run() {
                    createVideoPlayer();
                }
            }, 200);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    createVideoPlayer();
                }
            });
        }

    }

    protected void createVideoPlayer() {
        // Requires an active screen, a live surface and no running player; a finished player is
        // replaced.
        if (!paused && surfaceTexture != null && (videoPlayer == null || videoPlayer.isFinished())) {
            Surface surface = new Surface(surfaceTexture);

            try {
                // The player takes pendingSegments itself, so clips added later through addSegment
                // go to the player instead.
                videoPlayer = new ForwardPlayerTask(pendingSegments, surface, playbackHandler);
                // On a PlaybackActivity the player keeps its queue, runs its ticker and shows the
                // first clip's time. peek returns null on an empty queue, and the resulting
                // exception lands in the catch below.
                if (this instanceof PlaybackActivity) {
                    videoPlayer.setKeepQueue(true);
                    videoPlayer.startTicker();
                    updateTimestamp(pendingSegments.peek().getFirstFrameTimestampUtc());
                }
                if (pendingFlush)
                    videoPlayer.pause();

                // The first queued clip's size becomes cameraWidth and cameraHeight, which drive
                // the aspect ratio and the viewport.
                cameraWidth = pendingSegments.peek().getWidth();
                cameraHeight = pendingSegments.peek().getHeight();

                adjustAspectRatio(textureView, cameraWidth, cameraHeight);

                textureView.setZoomAndOffset(cameraWidth, cameraHeight);
                textureView.setViewport(cameraWidth, cameraHeight, displayWidth, displayHeight);
                videoPlayer.play();
            } catch (Exception e) {
                e.printStackTrace();
                // The player's thread already runs on pendingSegments, so it is stopped first.
                if (videoPlayer != null) {
                    videoPlayer.stop();
                    videoPlayer.awaitFinished();
                }
                videoPlayer = null;
            }
        }
    }

    private void adjustAspectRatio(TextureView textureView, int videoWidth, int videoHeight) {
        LogHelper.logDebug(TAG, "adjustAspectRatio");
        int viewWidth = displayWidth;
        int viewHeight = displayHeight;
        Matrix matrix = new Matrix();
        textureView.getTransform(matrix);

        // Scales the texture on each axis by video size over view size. For a 1920x1080 video in a
        // 1080x1920 view, sx is about 1.78 and sy is 0.5625; the matrix also becomes the texture
        // view's initial matrix.
        float sx = (float) videoWidth / (float) viewWidth;
        float sy = (float) videoHeight / (float) viewHeight;

        matrix.setScale(sx, sy);

        textureView.setTransform(matrix);
        ((CustomTextureView) textureView).setInitialMatrix(matrix);
    }

    protected void clearCacheDir() {
        ContextWrapper cw = new ContextWrapper(this);
        // The per-stream folder is the files directory plus videoId. Nothing happens when videoId
        // is null or empty or the folder does not exist; otherwise each remaining file is logged
        // and deleted, then the folder itself.
        String path = new StringBuilder(cw.getFilesDir().getAbsolutePath()).append(File.separator).append(videoId)
                .toString();
        File directory = new File(path);
        if (directory.isDirectory() && videoId != null && !videoId.isEmpty()) {
            for (File child : directory.listFiles()) {
                LogHelper.logError(TAG, "Directory " + directory.getAbsolutePath() +
                        " is not empty !!! Contains file " + child.getAbsolutePath());
                child.delete();
            }
            if (!directory.delete()) {
                LogHelper.logError(TAG, "Could not delete directory " + directory.getAbsolutePath());
            }
        }
    }

    protected void clearPendingSegments() {
        // Drains the player's queue, then pendingSegments, deleting the file of every listed clip.
        if (videoPlayer != null) {
            while (!videoPlayer.getQueue().isEmpty()) {
                File file = new File(((VideoClipInfo) videoPlayer.getQueue().poll()).getName());
                file.delete();
            }
        }
        if (pendingSegments != null) {
            while (!pendingSegments.isEmpty()) {
                File file = new File(pendingSegments.poll().getName());
                file.delete();
            }
        }
    }

    public void addSegment(VideoClipInfo segment) {
        // The first clip after a start or a pause switches the views to the mode of the current
        // stream.
        if (!streaming) {
            updateViewVisibility();
        }
        streaming = true;
        // With a player present, the clip goes to it; otherwise it waits in pendingSegments.
        if (videoPlayer != null) {
            videoPlayer.addSegment(segment);
        } else {
            pendingSegments.add(segment);
        }
        // A player is built when the screen is active and has a surface but no running player; a
        // finished player counts as none.
        if (!paused && surfaceTexture != null && (videoPlayer == null || videoPlayer.isFinished())) {
            canDisable();
        }
    }
}
