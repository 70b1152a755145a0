/*
 * Shows a live camera preview and, when the hosting activity passes the StandAlone extra, pushes
 * preview frames as JPEG packets to a server video channel, optionally tagged with device
 * location. Lifecycle and surface callbacks reach ensureCameraPermission and openCamera, then
 * startPreview. The record button or onResume calls requestVideoStream, which on a worker thread
 * obtains a video ID, builds a VideoCommand and a StreamTransport, and calls startVideoPush to
 * register PreviewFrameCallback. Each preview frame goes to a new thread that runs encodeFrame
 * under frameLock, which compresses, sends, reads the reply, tunes quality and hands callback
 * buffers back to the camera. The camera field is shared by the UI, encode and request threads:
 * cameraLock serializes opening and releasing, and releaseCamera takes frameLock so it waits for
 * any encode in progress.
 */
package com.velvoza.ltsb.ux;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.ServerInfo;
import com.velvoza.ltsb.connection.VideoCommand;
import com.velvoza.ltsb.transfer.UploadThread;
import com.velvoza.ltsb.ConnectivityStateReceiver;
import com.velvoza.xpmobilesdk.communication.KeyedStreamTransport;
import com.velvoza.xpmobilesdk.communication.PlainStreamTransport;
import com.velvoza.xpmobilesdk.communication.StreamTransport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs in one of two modes fixed in onCreate from the intent extra "StandAlone". Embedded mode
 * shows a small preview whose button launches VideoPushActivity with that extra set. Stand-alone
 * mode inflates the full page, keeps the screen on and does the actual pushing.
 */
@SuppressLint("ValidFragment")
public class VideoPushFragment extends Fragment {
    private static final String TAG = "al";
    /**
     * Starting JPEG quality, used when QoS is on or no stored quality exists. QualityController
     * also uses the same number as its upper bound.
     */
    private final int defaultQuality = 89;
    private AppCompatActivity activity = null;
    private MainApplication application = null;
    /**
     * Monitor held by openCamera and releaseCamera so that one thread cannot open the camera while
     * another is releasing it.
     */
    private Object cameraLock = new Object();
    private Camera camera = null;
    private SurfaceHolder surfaceHolder = null;
    private SurfaceView surfaceView = null;
    private FrameLayout previewFrame = null;
    /**
     * Set by onConfigurationChanged and checked by the global layout listener, so the preview is
     * re-fitted once the frame has its new size; layoutPreview clears it.
     */
    private boolean layoutChanged = false;
    private Button videoPushButton = null;
    /**
     * Encode threads use tryLock, so at most one frame is encoded at a time and frames arriving
     * meanwhile are dropped. releaseCamera uses lock(), so it blocks until a running encodeFrame
     * has finished with the camera.
     */
    private Lock frameLock = new ReentrantLock();
    /**
     * True means frames should be pushed. It starts true in stand-alone mode, so the first
     * onResume with an open camera requests a stream. startVideoPush sets it only when a videoId
     * exists, and stopStream clears it.
     */
    private boolean streaming = false;
    /**
     * Fixed leading bytes written at the start of every packet before the JPEG data. The whole
     * packet is then passed to VideoCommand.fillHeader together with the frame count and a
     * timestamp.
     */
    private byte[] frameHeader = new byte[36];
    /**
     * Three preview callback buffers, each sized by startVideoPush for one NV21 frame. Only the
     * primary one is queued when pushing starts; encodeFrame re-queues every non-null one after a
     * successful round trip. stopStream and releaseCamera null all three, so the next start
     * allocates them again at the current preview size.
     */
    private byte[] bufferPrimary = null;
    private byte[] bufferSecondary = null;
    private byte[] bufferTertiary = null;
    private byte[] jpegBuffer;
    private int frameCount = 0;
    private Camera.Size previewSize = null;
    /**
     * Quality passed to compressToJpeg for every frame. Under QoS it moves in steps of 5 between
     * 19 and 89.
     */
    private int jpegQuality = defaultQuality;
    /**
     * Index of the opened camera, read by lockOrientation through Camera.getCameraInfo. It is -1
     * until openCamera runs, then becomes the front camera index or 0.
     */
    private int cameraId = -1;
    private boolean standAlone = false;
    /**
     * Server channel ID for the push. Null makes requestVideoStream ask the server for a new one.
     * It is cleared after stopVideoChannel, and in encodeFrame before a new stream is requested.
     */
    private String videoId = null;
    private VideoCommand videoStream = null;
    private ConnectionBannerController connectionBanner;
    private MainApplication.ConnectionSession serverSession = null;
    private StreamTransport streamTransport = null;
    /**
     * Orientation the activity requested before this fragment locked it. It is captured in
     * onResume and restored in onPause.
     */
    private int savedOrientation = 0;
    private boolean qosEnabled = false;
    private QualityController qosController = null;
    private TextView fpsText = null;
    private FpsCounter fpsCounter = null;
    private double lastFps = 0;
    /**
     * Orientation chosen by the first lockOrientation call. Later calls reapply it instead of
     * recomputing, so the screen keeps the first lock across resumes.
     */
    private int lockedOrientation = -1;
    private ImageView locationIcon = null;
    private LocationTracker locationTracker = null;
    private boolean locationEnabled = false;

    private boolean pendingFlag = false;
    private View bookmarkView;

    /**
     * Number of "400, Bad Request." replies since the last requestVideoStream call, which resets
     * it. The seventh one makes encodeFrame request a new stream.
     */
    int badRequestCount = 0;
    /**
     * Keeps ensureCameraPermission from opening a second permission dialog while one is pending.
     * onRequestPermissionsResult clears it.
     */
    private boolean permissionRequested = false;

    /**
     * Tap-to-focus callback. It only logs the outcome and changes no camera state.
     */
    private class AutoFocusCallback implements Camera.AutoFocusCallback {
        @Override
        public void onAutoFocus(boolean b, Camera camera) {

            LogHelper.logInfo(TAG, "Inside autofocus callback. autofocused=" + b);
        }
    }

    /**
     * Reads the mode before any view exists, because onCreateView uses standAlone to pick the
     * layout. Stand-alone mode keeps the screen on and presets streaming so a stream is requested
     * as soon as a camera is ready. Embedded mode adds the options menu and keeps the screen on
     * only when the application's keep-alive setting is on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (AppCompatActivity) this.getActivity();
        Bundle parameters = activity.getIntent().getExtras();
        if (parameters != null) {
            standAlone = parameters.getBoolean("StandAlone", false);
        }
        application = (MainApplication) activity.getApplication();
        serverSession = application.getSession();
        if (standAlone) {
            // prevent device from sleeping
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            streaming = true;
        } else {
            setHasOptionsMenu(true);
            if (application.isKeepAlive()) {
                // prevent device from sleeping
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Wires views after the activity's layout exists: toolbar, server and user labels, record
     * button, tap-to-focus, the preview surface callbacks and a layout listener. In stand-alone
     * mode it also creates the connection banner and FPS counter, and the FPS label only when
     * logging is on.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.setSupportActionBar((Toolbar) activity.findViewById(R.id.action_bar));
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setTitle(getString(R.string.tab_videoPush));

        MainApplication.ConnectionSession session = application.getSession();
        // Server and user labels are filled only in embedded mode with a live session; each view
        // lookup may return null depending on the layout.
        if (!standAlone && session != null) {
            // Set server name.
            TextView server = activity.findViewById(R.id.server);
            if (server != null) {
                server.setText(session.getInfo().getName());
            }
            // Set user name.
            ServerInfo profile = session.getInfo();
            if (profile != null) {
                TextView usr = activity.findViewById(R.id.user);
                if (usr != null) {
                    usr.setText(profile.getUserName());
                }
            }
        }
        locationIcon = activity.findViewById(R.id.location_icon);
        videoPushButton = activity.findViewById(R.id.button_videoPush);
        if (videoPushButton != null) {
            videoPushButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button has three roles. In embedded mode it opens the stand-alone
                    // activity. In stand-alone mode it stops an active push, or starts one when
                    // idle.
                    if (!standAlone) {
                        LogHelper.logDebug(TAG, "Start Video push");
                        Intent intent = new Intent(activity.getApplicationContext(), VideoPushActivity.class);
                        intent.putExtra("StandAlone", true);
                        startActivity(intent);
                    } else if (streaming) {
                        stopStream();
                        // Closing the channel runs on its own thread, so the click handler returns
                        // at once. Clearing videoId afterwards makes the next start request a
                        // fresh ID.
                        new Thread("Stop video push stream") {
                            @Override
                            public void run() {
                                application.stopVideoChannel(videoId);
                                videoId = null;
                            }
                        }.start();
                    } else {
                        requestVideoStream();
                    }
                }
            });
        }

        surfaceView = activity.findViewById(R.id.camera_preview);
        // A tap on the preview triggers one autofocus pass. openCamera removes this listener when
        // the camera has no auto focus mode.
        surfaceView.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               if (v.getId() == R.id.camera_preview) {
                                                   AutoFocusCallback myAutoFocusCallback = new AutoFocusCallback();
                                                   if (camera != null) {
                                                       camera.autoFocus(myAutoFocusCallback);
                                                   }
                                               }
                                           }
                                       }
        );
        if (standAlone) {
            previewFrame = activity.findViewById(R.id.camera_preview_page);
        } else {
            previewFrame = activity.findViewById(R.id.camera_preview_frame);
        }
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(new SurfaceStateCallback());
        // Legacy surface type needed by pre-Honeycomb camera previews; later platforms set it
        // automatically.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The listener fires on every layout pass, so the layoutChanged gate limits re-fitting to
        // the pass after a configuration change. Without an open camera there is no preview size
        // to fit, and the flag stays set.
        previewFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (layoutChanged) {
                    LogHelper.logVerbose(TAG, String.format("new width=%d; new height=%d", previewFrame.getWidth(), previewFrame.getHeight()));
                    if (camera != null) {
                        Camera.Parameters cameraParams = camera.getParameters();
                        layoutPreview(cameraParams);
                    }
                }
            }
        });

        if (standAlone) {
            // These exist only in stand-alone mode. Frames are pushed only in that mode, and
            // encodeFrame relies on the banner after a failed send.
            connectionBanner = new ConnectionBannerController(activity);
            previewFrame.setBackgroundResource(R.drawable.tiled_background);
            // The FPS average covers the last 5000 ms of frames.
            fpsCounter = new FpsCounter(5000);
            if (LogHelper.isLoggingEnabled()) {
                fpsText = activity.findViewById(R.id.fpsView);
                fpsText.setText("");
            }
        }
    }

    /**
     * Changes the parameters of the layout taking in count the aspect ratio
     *
     */
    private void layoutPreview(Camera.Parameters param) {
        // Fits the surface inside previewFrame at the preview's aspect ratio by scaling with the
        // smaller of the two axis factors. For example, a 1080x1920 frame and a 1280x720 preview
        // give factors 1920/720 = 2.667 and 1080/1280 = 0.844; the smaller wins, so the surface
        // becomes 1080x607, centered. The flag is cleared first, so the layout pass caused by
        // setLayoutParams does not re-enter.
        layoutChanged = false;
        if (previewFrame == null) {
            LogHelper.logWarning(TAG, "Cannot set layout parameters...");
            return;
        }
        // Calculating Aspect Ratio
        int newWidth = previewFrame.getWidth();
        int previewWidth = param.getPreviewSize().width;
        int newHeight = previewFrame.getHeight();
        int previewHeight = param.getPreviewSize().height;
        float wdFactor = newHeight / Float.valueOf(previewHeight);
        float htFactor = newWidth / Float.valueOf(previewWidth);
        float scaleFactor = wdFactor >= htFactor ? htFactor : wdFactor;
        // The factor is 0 when the frame has not been laid out yet (zero width or height). The
        // display width is then used instead, so the surface still gets a nonzero size.
        if (scaleFactor == 0)
            scaleFactor = getActivity().getWindowManager().getDefaultDisplay().getWidth() / Float.valueOf(previewWidth);
        // Setting layout parameters (Adaptive Preview)
        int width = (int) (previewWidth * scaleFactor);
        int height = (int) (previewHeight * scaleFactor);
        ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams (width, height, Gravity.CENTER);
        surfaceView.setLayoutParams(layoutParams);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is nothing to attach to, and no view is created.
        if (container == null)
            return null;
        LogHelper.logWarning(TAG, "onCreateView(), " + standAlone);
        if (standAlone)
            return inflater.inflate(R.layout.upstream_page, container, false);
        return inflater.inflate(R.layout.upstream_frame, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        LogHelper.logInfo(TAG, "onStart(), " + standAlone);
    }

    /**
     * Restores the camera and services each time the fragment comes to the front. It decides
     * location use, starts the banner, registers for connectivity messages and ensures the camera,
     * which may finish the activity when offline. With a camera it locks orientation, starts the
     * preview and in stand-alone mode re-requests the stream. Finally it tells the host activity
     * to start its session helper.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogHelper.logInfo(TAG, "onResume(), " + standAlone);
        savedOrientation = activity.getRequestedOrientation();
        // This local flag drives only the icon and tracker creation here. The field of the same
        // name is set from the server reply in requestVideoStream.
        boolean locationEnabled = false;
        SharedPreferences pref = application.getSharedPreferences("VideoPushPref_", 0);
        if (serverSession != null) {
            LogHelper.logDebug(TAG, "session.hasVideoPushLocation(): " + serverSession.hasVideoPushLocation());
        }
        LogHelper.logDebug(TAG, "set location pref: " + pref.getBoolean("VideoPushLocation", false));
        // Location is used only when all four agree: the device setting, the stored preference, an
        // existing session, and the server allowing location for video push.
        if (VideoPushSettingsFragment.isLocationEnabled(activity) && pref.getBoolean("VideoPushLocation", false) &&
            serverSession != null && serverSession.hasVideoPushLocation()) {
            locationEnabled = true;
        }
        if (locationEnabled) {
            if (locationIcon != null)
                locationIcon.setVisibility(View.VISIBLE);
            // The tracker is created once per start in stand-alone mode. onStop drops it, so the
            // next resume builds a new one.
            if (standAlone && (locationTracker == null)) {
                locationTracker = new LocationTracker(activity);
            }
        } else {
            if (locationIcon != null) {
                if (locationIcon.getVisibility() == View.VISIBLE)
                    locationIcon.setVisibility(View.GONE);
            }
        }
        // The connection banner runs only while the fragment is in front and is stopped in onPause.
        if (standAlone && connectionBanner != null) {
            connectionBanner.start();
        }
        // Registered here and removed in onPause, so stream stops on network loss only happen
        // while the fragment is visible.
        ConnectivityStateReceiver.addHandler(connectivityHandler);
        // May open the camera synchronously when permissions are already granted. Otherwise camera
        // stays null, and the block below is skipped until the permission result or surface
        // creation opens it.
        ensureCameraPermission();
        if (surfaceHolder != null && camera != null) {
            try {
                lockOrientation(activity, camera);
                startPreview(surfaceHolder);
                // startPreview has already called startVideoPush if streaming was set. This call
                // obtains a channel and transport, reusing videoId when it is still set.
                if (standAlone && streaming)
                    requestVideoStream();
            } catch (IOException e) {
                LogHelper.logError(TAG, "Problem resuming camera services..." + e.getMessage());
            } catch (RuntimeException e) {
                LogHelper.logError(TAG, "Runtime error resuming camera services...", e);
                LogHelper.logError(TAG, "Will stop the stream due to runtime exception");
                stopStream();
            }
        }
        // Each host type gets its own start hook; other hosts get none.
        Activity hostActivity = getActivity();
        if (hostActivity instanceof MainSpinnerActivity)
            ((MainSpinnerActivity) hostActivity).startActivityHelper();
        else if (hostActivity instanceof VideoPushActivity)
            ((VideoPushActivity) hostActivity).startPushSession();
    }

    /**
     * The camera is released first, so no more preview callbacks arrive while the other services
     * shut down. The orientation captured in onResume is then restored, location, banner and
     * connectivity listening are stopped, and the host is told to stop its helper.
     */
    @Override
    public void onPause() {
        super.onPause();
        LogHelper.logInfo(TAG, "onPause(), " + standAlone);
        releaseCamera();
        activity.setRequestedOrientation(savedOrientation);
        if (locationTracker != null)
            locationTracker.stopUpdates();
        if (standAlone && connectionBanner != null)
            connectionBanner.stop();
        ConnectivityStateReceiver.removeHandler(connectivityHandler);
        Activity hostActivity = getActivity();
        if (hostActivity instanceof MainSpinnerActivity)
            ((MainSpinnerActivity) hostActivity).stopActivityHelper();
        else if (hostActivity instanceof VideoPushActivity)
            ((VideoPushActivity) hostActivity).stopPushSession();
    }

    /**
     * In stand-alone mode the server channel is closed on a new thread and the tracker is dropped.
     * streaming is left unchanged, so a later onResume with a camera requests a new stream.
     */
    @Override
    public void onStop() {
        super.onStop();
        LogHelper.logWarning(TAG, "onStop(), " + standAlone);
        if (standAlone) {
            new Thread("Stop video push stream") {
                @Override
                public void run() {
                    application.stopVideoChannel(videoId);
                    videoId = null;
                }
            }.start();
            locationTracker = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The bookmark item is always removed here. The upload item is removed only when a session
        // exists and reports no footages.
        inflater.inflate(R.menu.videopush_menu, menu);
        menu.removeItem(R.id.bookmark);
        if (serverSession != null && !serverSession.hasFootages()) {
            menu.removeItem(R.id.item_upload_footage);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.item_settings_page:
                intent = new Intent(activity, SettingsPage.class);
                // Opens the settings page with its SettingsId extra set to 4.
                intent.putExtra("SettingsId", 4);
                startActivity(intent);
                break;
            case R.id.item_upload_footage:
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                // Request code 123 is the one onActivityResult checks before starting an upload.
                startActivityForResult(intent, 123);
                break;
            case R.id.bookmark:
                LogHelper.logInfo(TAG, "Bookmark clicked...");
                // Toggles an inline bookmark editor inside the preview frame. Showing it hides the
                // FPS label, focuses the text field and opens the keyboard; selecting the item
                // again hides it.
                bookmarkView = previewFrame.findViewById(R.id.videoPush_Bookmark);
                final EditText bookmarkText;
                final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                if (!bookmarkView.isShown()) {

                    if (fpsText != null)
                        fpsText.setVisibility(View.GONE);

                    bookmarkView.setVisibility(View.VISIBLE);
                    bookmarkText = bookmarkView.findViewById(R.id.videoPush_BookmarkText);
                    if (bookmarkText != null) {
                        bookmarkText.setFocusable(true);
                        bookmarkText.requestFocus();
                        imm.showSoftInput(bookmarkText, 1);
                    }

                    Button sendButton = bookmarkView.findViewById(R.id.button_videoPushSend);
                    sendButton.setOnClickListener(new Button.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Sending reads and clears the text, hides the editor and
                                // keyboard, and creates a bookmark for the current videoId through
                                // the application.
                                String msg = bookmarkText.getText().toString();
                                bookmarkText.setText(null);
                                bookmarkView.setVisibility(View.GONE);
                                imm.hideSoftInputFromWindow(bookmarkView.getApplicationWindowToken(), 0);

                                application.createBookmark(videoId, msg);

                                if (fpsText != null)
                                    fpsText.setVisibility(View.VISIBLE);
                            }
                        }
                    );
                } else {
                    bookmarkView.setVisibility(View.GONE);
                    if (fpsText != null)
                        fpsText.setVisibility(View.VISIBLE);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful result for request 123 with a content URI starts an upload, on its own
        // UploadThread.
        if (resultCode == Activity.RESULT_OK) {

            if(requestCode == 123 && data != null) {
                if (data.getData() != null) {
                    Uri uri = data.getData();
                    Thread t = new UploadThread(getActivity(), uri);
                    t.start();
                }
            }
        }
    }

    private void requestVideoStream() {
        // The bad-request count restarts with every new request, so encodeFrame's limit of seven
        // applies per stream.
        badRequestCount = 0;
        LogHelper.logVerbose(TAG, "===---===000===---===000===---===000===---===");
        // All network work runs on this thread. The button is disabled for the duration, and each
        // UI touch is posted with runOnUiThread. The button is re-enabled after a successful
        // start, when the reply has no VideoId, after a generic error reply, and when a Throwable
        // escapes. After the error code 12 branch and after an IOException building the transport
        // it is not re-enabled here.
        new Thread("Request video push stream") {
            @Override
            public void run() {
                boolean reEnable = false;
                try {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            videoPushButton.setEnabled(false);
                        }
                    });
                    // An existing videoId is reused. Only a missing one costs a server round trip.
                    if (videoId == null) {
                        HashMap<String, Object> vProps = application.requestVideoStream(null, null, null, "Upload", true, null, true);
                        LogHelper.logDebug(TAG, "vProps: " + vProps);
                        if (vProps == null || vProps.containsKey("ErrorCode")) {
                            LogHelper.logError(TAG, "Problem while requesting video push ID.");

                            Object code;
                            // Error code 12 stops the stream and asks the connectivity receiver to
                            // reconnect instead of showing the error toast.
                            if (vProps != null && (code = vProps.get("ErrorCode")) != null
                                    && ((Integer) code).intValue() == 12) {
                                LogHelper.logDebug(TAG, "Wrong connection ID. Stop stream and wait for reconnection.");
                                stopStream();
                                ConnectivityStateReceiver.reconnect();
                            }
                            else {
                                reEnable = true;
                            }
                            if (reEnable) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, activity.getString(R.string.videopush_error_2), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            return;
                        }
                        LogHelper.logDebug(TAG, "vProps.keySet(): " + vProps.keySet());
                        LogHelper.logDebug(TAG, "vProps.values(): " + vProps.values());
                        videoId = (String) vProps.get("VideoId");

                        // Location tagging follows the server's "VideoPushLocation" value: only
                        // the string "Yes" enables it.
                        if ("Yes".equals(vProps.get("VideoPushLocation"))) {
                            locationEnabled = true;
                        }
                        else {
                            locationEnabled = false;
                        }
                    }
                    if (videoId != null) {
                        videoStream = new VideoCommand(videoId);
                        try {
                            // For example, alias "srv" and ID "abc" give "/srv/Video/abc/". The
                            // transport is plain or keyed depending on whether the session uses
                            // HTTPS; the keyed one also receives the application's trust manager.
                            String baseUri = "/" + application.getServerAlias() + "/Video/" + videoId + "/";
                            if (!serverSession.isHttps()) {
                                streamTransport = new PlainStreamTransport<>(serverSession.getServerAddress(), serverSession.getServerPort(), baseUri);
                            } else {
                                streamTransport = new KeyedStreamTransport(serverSession.getServerAddress(), serverSession.getServerPort(), baseUri, application.getTrustManager());
                            }
                            if (locationTracker != null && locationEnabled) {
                                // LocationManager.requestLocationUpdates without a Looper argument
                                // needs a Looper thread, and startUpdates also changes the icon
                                // view, so it is posted to the UI thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        locationTracker.startUpdates();
                                    }
                                });
                            }
                            startVideoPush();
                            reEnable = true;
                        } catch (IOException e) {
                            LogHelper.logError(TAG, "Error creating stream for "+ videoId + ", " + e.getMessage() + ".");
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, activity.getString(R.string.videopush_error_1), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } else {
                        LogHelper.logError(TAG, "No valid video push ID from server.");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, activity.getString(R.string.videopush_error_2), Toast.LENGTH_SHORT).show();
                            }
                        });
                        reEnable = true;
                    }
                } catch (Throwable e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            videoPushButton.setEnabled(true);
                        }
                    });
                    throw e;
                }
                if (reEnable) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            videoPushButton.setEnabled(true);
                        }
                    });
                }
            }
        }.start();
    }
    
    /**
     * Start streaming frames to the server, if not streaming already
     */
    private void startVideoPush() {
        // Registers the preview callback that feeds encodeFrame. It does nothing when no camera is
        // open. The buffer size is one NV21 frame, 12 bits per pixel: for 640x480 that is 640 *
        // 480 * 1.5 = 460800 bytes. A failed allocation leaves the buffer null. With no primary
        // buffer the plain callback is used instead, and the camera allocates a buffer per frame.
        ensureCameraPermission();
        if (camera != null) {
            LogHelper.logInfo(TAG, "########## Start video push ##########");
            int bufferSize = (int)(previewSize.height * previewSize.width * 1.5);  // This should be the YUV size
            try {
                if(bufferPrimary == null)
                    bufferPrimary = new byte[bufferSize];
                if(bufferSecondary == null)
                    bufferSecondary = new byte[bufferSize];
                if(bufferTertiary == null)
                    bufferTertiary = new byte[bufferSize];
            } catch (Exception e) {
            } catch (OutOfMemoryError e) {
            }
            if (fpsCounter != null) {
                // Restarts the FPS window at stream start, which also zeroes lastFps.
                fpsCounter.reset();
            }
            if (bufferPrimary != null) {
                camera.addCallbackBuffer(bufferPrimary);
                camera.setPreviewCallbackWithBuffer(new PreviewFrameCallback());
            } else
                camera.setPreviewCallback(new PreviewFrameCallback());

            // Pushing continues only with a channel ID. Without one the callback runs but
            // streaming stays as it was.
            if (videoId != null) {
                streaming = true;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoPushButton.setEnabled(true);
                    videoPushButton.setText(activity.getString(R.string.videopush_record_stop));
                }
            });
        }
    }

    /**
     * Stop streaming to the server (if it's streaming)
     */
    protected void stopStream() {
        // Callable from encode and request threads, which is why the button text is posted to the
        // UI thread. Clearing the preview callback stops new frames, though an encode thread
        // already running may still finish. Buffers are dropped, so the next startVideoPush
        // allocates them again at the current preview size.
        if (camera != null) {
            camera.setPreviewCallback(null);
        }
        streaming = false;

        bufferPrimary = null;
        bufferSecondary = null;
        bufferTertiary = null;
        jpegBuffer = null;

        if (locationTracker != null)
            locationTracker.stopUpdates();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoPushButton.setText(activity.getString(R.string.videopush_record));
            }
        });
    }

    /**
     * Attempts to open the device camera
     */
    private void openCamera() {
        // Opens and configures the camera once under cameraLock; it does nothing when a camera is
        // already open. It picks the front or back camera from capabilities and preferences,
        // applies auto focus, auto white balance, 20 fps and the stored resolution where the
        // camera supports them. In stand-alone mode it also sets the quality mode. It then reads
        // back the actual preview size and fits the layout to it.
        synchronized (cameraLock) {
            if (camera == null) {
                try {
                    Camera.Parameters cameraParams;
                    int cameraCapabilities = getCameraCapabilities(application);
                    if (cameraCapabilities != 0) {
                        boolean front = false;
                        SharedPreferences pref = application.getSharedPreferences("VideoPushPref_", 0);
                        LogHelper.logDebug(TAG, "Pref: " + pref.toString());
                        // A capability value of exactly 2 means only the front-camera feature is
                        // present, so the front camera is used regardless of the preference.
                        if (cameraCapabilities == 2) {
                            front = true;
                            LogHelper.logDebug(TAG, "There is only front camera available!");
                        } else {
                            LogHelper.logDebug(TAG, "Contains key (front camera): " + pref.contains("FrontCamera"));
                            front = pref.getBoolean("FrontCamera", false);
                        }
                        // A missing "CameraResolution" preference is -1, which
                        // selectResolutionHalf turns into 0xFFFF for either camera. That value
                        // keeps the device's default preview size in the check below.
                        int index = selectResolutionHalf(front, pref.getInt("CameraResolution", -1));
                        if (standAlone) {
                            qosEnabled = pref.getBoolean("VideoPushQoS", false);
                            // With QoS on, quality starts at the default and QualityController
                            // adjusts it. Otherwise the stored "JPEGQuality" is used as is.
                            if (qosEnabled) {
                                jpegQuality = defaultQuality;
                                qosController = new QualityController();
                            } else {
                                jpegQuality = pref.getInt("JPEGQuality", defaultQuality);
                            }
                        }
                        LogHelper.logInfo(TAG, "#$%#$%#$%#$%#$% Start front camera '" + front + "'...");
                        // Falls back to the default camera with cameraId 0 when the front one is
                        // not wanted or none was found.
                        cameraId = findFrontCameraId();
                        if (front && cameraId != -1)
                            camera = Camera.open(cameraId);
                        else {
                            cameraId = 0;
                            camera = Camera.open();
                        }
                        cameraParams = camera.getParameters();

                        List<String> focusModes = cameraParams.getSupportedFocusModes();
                        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        } else {
                            // Without auto focus a tap would have nothing to trigger, so the tap
                            // listener is removed.
                            surfaceView.setOnClickListener(null);
                        }

                        List<String> whiteBalanceModes = cameraParams.getSupportedWhiteBalance();
                        if (whiteBalanceModes != null && whiteBalanceModes.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
                            cameraParams.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                        }

                        List<Integer> previewFrameRates = cameraParams.getSupportedPreviewFrameRates();
                        if (previewFrameRates != null && previewFrameRates.contains(20)) {
                            cameraParams.setPreviewFrameRate(20);
                        }
                        List<Camera.Size> sizes = cameraParams.getSupportedPreviewSizes();
                        Camera.Size previewSize1 = cameraParams.getPreviewSize();
                        // The stored index is applied only when it lies within the supported size
                        // list and differs from the current size. Otherwise the device default
                        // stays.
                        if (index != 0xFFFF && index < sizes.size()) {
                            if (!previewSize1.equals(sizes.get(index))) {
                                cameraParams.setPreviewSize(sizes.get(index).width, sizes.get(index).height);
                            }
                        } else {
                            sizes.indexOf(previewSize1);
                            LogHelper.logDebug(TAG, "Resolution is set to default for the device");
                        }
                        camera.setParameters(cameraParams);
                        // The size is read back after setParameters, so buffers and the JPEG
                        // rectangle use the size the camera actually accepted.
                        previewSize = cameraParams.getPreviewSize();
                        Camera.Parameters newParam = camera.getParameters();
                        layoutPreview(newParam);
                    } else {
                        //camera not available for device
                        LogHelper.logWarning(TAG, "There is no camera on this device!");
                    }
                } catch (Exception e) {
                    LogHelper.logError(TAG, "Camera is not available!!!", e);
                    // The toast, and in embedded mode disabling the button, happen only when the
                    // exception has a message. Release and nulling happen in every case, so a
                    // later call can retry.
                    if (e.getMessage() != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, activity.getString(R.string.videopush_error_3), Toast.LENGTH_SHORT).show();
                                if (!standAlone)
                                    videoPushButton.setEnabled(false);
                            }
                        });
                    }
                    if (camera != null)
                        camera.release();
                    camera = null;
                } catch (OutOfMemoryError e) {
                    LogHelper.logWarning(TAG, "OutOfMemoryError: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Opens the camera once the camera and location permissions are granted,
     * requesting them if needed. Closes the push activity when not connected.
     */
    private void ensureCameraPermission() {
        // When the application is not connected, the push activity is finished, and no host gets a
        // camera. On API 23 and later the camera opens only with camera, coarse and fine location
        // all granted. Otherwise the missing ones are requested once with code 124, and
        // onRequestPermissionsResult finishes the work. Below API 23 permissions are granted at
        // install and the camera opens directly.
        if (!application.isConnected()) {
            if (getActivity() != null && getActivity() instanceof VideoPushActivity)
                getActivity().finish();
            return;
        }
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else if (!permissionRequested){
                permissionRequested = true;
                List<String> permissions = new ArrayList<String>();

                if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                    permissions.add(Manifest.permission.CAMERA);
                }
                if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                    permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
                if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }

                // Only the permissions currently denied are requested.
                requestPermissions(permissions.toArray(new String[permissions.size()]), 124);
            }
        } else
            openCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The current permission state is rechecked rather than grantResults. All three must
            // be granted; otherwise a toast is shown and the host activity is finished, whichever
            // host it is.
            case 124: {
                if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    Toast.makeText(getActivity(), R.string.videopush_camera_disabled, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }
                permissionRequested = false;
            }
        }
    }

    /**
     * Returns a bitmask of camera features: 2 for a front camera, 1 for the general camera
     * feature. So 0 means none, 2 front only, 1 back only, 3 both.
     */
    public static int getCameraCapabilities(MainApplication context) {
        int result = 0;
        PackageManager pkg = context.getPackageManager();
        if (pkg.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            result = result | 2;
        }
        if (pkg.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            result = result | 1;
        }
        return result;
    }

    /**
     * Scans every camera and keeps the last front-facing index. Returns -1 when none exists or on
     * API levels below 9.
     */
    public static int findFrontCameraId() {
        int cameraId = -1;
        if (Build.VERSION.SDK_INT >= 9) {
            if (Camera.getNumberOfCameras() > 0) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        cameraId = i;
                    }
                }
            }
        }
        return cameraId;
    }

    /**
     * Starts the camera preview on the given surface holder and resumes
     * pushing frames when streaming in stand-alone mode.
     *
     * @param surfaceHolder
     * @throws IOException
     */
    private void startPreview(SurfaceHolder surfaceHolder) throws IOException {
        // Fits the layout before attaching the surface, so the preview is shown at its own aspect
        // ratio. In stand-alone mode with streaming set, frame pushing resumes immediately. An
        // IOException from setPreviewDisplay goes to the caller.
        if (camera == null)
            return;
        Camera.Parameters cameraParams = camera.getParameters();
        layoutPreview(cameraParams);
        camera.setPreviewDisplay(surfaceHolder);
        camera.startPreview();
        if (standAlone && streaming)
            startVideoPush();
    }

    /**
     * Stops preview on the camera and releases the camera to other camera-type
     * applications on the device.
     */
    private void releaseCamera() {
        // The order matters: preview callbacks are cleared before stopPreview and release, so no
        // new frames reference the released camera, and frameLock is held so a running encode
        // cannot touch it. qosController is dropped because openCamera creates a new one when QoS
        // is on. Buffers are nulled even when no camera was open.
        if (camera != null) {
            synchronized (cameraLock) {
                LogHelper.logInfo(TAG, "Release camera resources...");
                frameLock.lock();
                // Prevent further preview callbacks
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
                qosController = null;
                frameLock.unlock();
            }
        }

        bufferPrimary = null;
        bufferSecondary = null;
        bufferTertiary = null;
        jpegBuffer = null;
    }

    /**
     * Compresses a preview frame to JPEG behind the frame header and sends it to the server.
     */
    private void encodeFrame(byte[] data, Camera camera) {
        // Compresses one NV21 frame at jpegQuality into a packet, numbers and timestamps it
        // through fillHeader, sends it, and reads the server reply. After a successful reply it
        // updates FPS and QoS and re-queues the callback buffers. Buffers are re-queued only on
        // this path, so a failed send or reply returns none of them.
        if (data == null)
            return;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, previewSize.width, previewSize.height, null);
        try {
            // Packet layout: the 36-byte frameHeader first, then the location extension when one
            // with nonzero flags exists, then the JPEG bytes.
            out.write(frameHeader);
            // The location extension is appended only when one exists with nonzero flags.
            if(videoStream != null && videoStream.extension != null && videoStream.extension.getFlags() != 0) {
                out.write(videoStream.extension.toBytes());
            }
        } catch (IOException e) {
            LogHelper.logWarning(TAG, "Cannot write frame header, skipping this frame!", e);
            return;
        }
        yuvImage.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), jpegQuality, out);
        if (videoStream != null) {
            jpegBuffer = out.toByteArray();
            // The count goes up by one per packet actually built, so numbering starts at 1 for the
            // first frame.
            frameCount = ++frameCount;
            videoStream.fillHeader(jpegBuffer, frameCount, System.currentTimeMillis());
            if (streamTransport.sendFrame(jpegBuffer) != 0) {
                // A failed send stops the stream only when the banner reports the connection as
                // lost. Otherwise this frame is just skipped.
                if (connectionBanner.isConnectionLost()) {
                	// Stop stream and wait for reconnection
                    stopStream();
                }
            } else {
                try {
                    streamTransport.readResponse();
                    if (fpsCounter != null) {
                        double currentFps = fpsCounter.frameRate();
                        // QoS sees each new FPS sample. The label is updated only when the rate
                        // changed and logging is on, which is also when fpsText was created.
                        if (qosEnabled)
                            qosController.adjustQuality(currentFps);
                        if ((lastFps != currentFps) && LogHelper.isLoggingEnabled()) {
                            final double _currentFps = currentFps;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fpsText.setText("FPS: " + new DecimalFormat("#.00").format(_currentFps).toString());
                                }
                            });
                        }
                        lastFps = currentFps;
                    }
                    if (bufferPrimary != null)
                        this.camera.addCallbackBuffer(bufferPrimary);
                    if (bufferSecondary != null)
                        this.camera.addCallbackBuffer(bufferSecondary);
                    if (bufferTertiary != null)
                        this.camera.addCallbackBuffer(bufferTertiary);
                } catch (Exception e) {
                    String exMessage = e.getMessage();
                    LogHelper.logVerbose(TAG, String.valueOf(exMessage));

                    // Reply errors matter only while streaming. Any error other than "400, Bad
                    // Request." drops the channel and requests a new one at once. Bad requests are
                    // counted, and exactly the seventh since the last request triggers a new
                    // stream.
                    if (streaming) {
                        if (exMessage == null || !exMessage.contains("400, Bad Request.")) {
                            e.printStackTrace();
                            videoId = null;
                            LogHelper.logWarning(TAG, "Connection to host rejected, request new one.");
                            requestVideoStream();
                        } else {
                            badRequestCount++;
                            if (badRequestCount == 7) {
                                videoId = null;
                                LogHelper.logWarning(TAG, "Continuos Bad Request response, request new stream.");
                                requestVideoStream();
                            }
                        }
                    }
                }
            }
            jpegBuffer = null;
        } else {
            // Without a VideoCommand there is no channel to send to, so streaming stops.
            stopStream();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only marks the layout as stale. The actual re-fit waits for the next global layout pass,
        // when previewFrame has its new size.
        layoutChanged = true;
    }

    /**
     * Hides the bookmark editor when it is showing and returns true, so the caller knows something
     * was hidden.
     */
    protected boolean hideBookmark() {
        if (bookmarkView != null && bookmarkView.isShown()) {
            bookmarkView.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Locks the screen to the orientation derived from the camera mounting angle and the current
     * display rotation. After the first call it only reapplies lockedOrientation. Front cameras
     * add the rotation and mirror the result. For example, orientation 270 at rotation 0 gives
     * (360 - 270) % 360 = 90. Back cameras subtract the rotation: orientation 90 at rotation 90
     * gives 0.
     */
    private void lockOrientation(Activity activity, Camera camera) {
        int orientation = 0;
        if (lockedOrientation != -1) {
            LogHelper.logDebug(TAG, "ReSet orientation.");
            this.activity.setRequestedOrientation(lockedOrientation);
            return;
        }
        Display disp = activity.getWindowManager().getDefaultDisplay();
        int rot = disp.getRotation();
        int degrees = 0;
        if (Build.VERSION.SDK_INT >= 9) {
            Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            switch (rot) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                orientation = (info.orientation + degrees) % 360;
                orientation = (360 - orientation) % 360;  // compensate the mirror
            } else {
                orientation = (info.orientation - degrees + 360) % 360;
            }
        } else {
            // Before API 9 there is no per-camera info, so a fixed table maps each display
            // rotation to an angle.
            switch (rot) {
                case Surface.ROTATION_0:
                    orientation = 90;
                    break;
                case Surface.ROTATION_90:
                    orientation = 0;
                    break;
                case Surface.ROTATION_180:
                    orientation = 270;
                    break;
                case Surface.ROTATION_270:
                    orientation = 180;
                    break;
            }
        }
        LogHelper.logInfo(TAG, "Rotate: " + orientation);

        Configuration conf = activity.getResources().getConfiguration();
        int currentOrientation = conf.orientation;
        // Landscape is the default. For 0 or 180 it becomes portrait unless the screen is
        // currently landscape; for 90 or 270 it becomes portrait unless the screen is currently
        // portrait. Any other angle keeps landscape.
        lockedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        switch (orientation) {
            case 0:
                if (currentOrientation != Configuration.ORIENTATION_LANDSCAPE)
                    lockedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                this.activity.setRequestedOrientation(lockedOrientation);
                break;
            case 180:
                if (currentOrientation != Configuration.ORIENTATION_LANDSCAPE)
                    lockedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                this.activity.setRequestedOrientation(lockedOrientation);
                break;
            case 90:
            case 270:
                if (currentOrientation != Configuration.ORIENTATION_PORTRAIT)
                    lockedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                this.activity.setRequestedOrientation(lockedOrientation);
                break;
            default:
                this.activity.setRequestedOrientation(lockedOrientation);
        }
    }

    /**
     * The resolution preference packs two indices in one int: the high 16 bits for the front
     * camera, the low 16 for the back. For example, 0x00030005 gives 3 for front and 5 for back.
     * The arithmetic shift can fill the top bits with ones, but the final mask keeps only 16 bits,
     * so -1 gives 0xFFFF either way.
     */
    public static int selectResolutionHalf(boolean front, int compoundValue) {
        int result = compoundValue;
        if (front) {
            result = (compoundValue & 0xFFFF0000) >> 16;
        }
        return (result & 0xFFFF);
    }

    /**
     * Replaces one half of the packed value and keeps the other. For example, with 0x00030005,
     * front and 2 gives 0x00020005, while back and 7 gives 0x00030007. New values above 0xFFFF are
     * cut to 16 bits.
     */
    public static int packResolution(boolean front, int compoundValue, int newValue) {
        int result;
        if (front) {
            result = ((newValue << 16) & 0xFFFF0000) | (compoundValue & 0x0000FFFF);
        } else {
            result = ((compoundValue & 0xFFFF0000) | (newValue & 0x0000FFFF));
        }
        return result;
    }

    /**
     * Receives connectivity messages while registered between onResume and onPause. Message 1000
     * stops an active stream; 1003 is only logged.
     */
    private Handler connectivityHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    LogHelper.logInfo(TAG, "Network disconnected, stop stream.");
                    if (streaming) {
                        LogHelper.logDebug(TAG, "Stop stream.");
                        stopStream();
                    }
                    break;
                case 1003:
                    LogHelper.logInfo(TAG, "Reconnected.");
                    break;
            }
            super.handleMessage(msg);
        }
    };
    
    /**
     * Sliding-window frame rate. Each frameRate call records one frame, drops frames older than
     * the window, and divides the frame count by the elapsed time, capped at the window. For
     * example, 10 calls within 2000 ms of a reset give 10 / 2000 * 1000 = 5 fps. Once the window
     * is full, 25 frames in the last 5000 ms also give 5 fps.
     */
    private class FpsCounter {
        private long windowMs = 0;
        private LinkedList<Long> frameTimes = new LinkedList<Long>();
        private long startTime = 0;
        
        public FpsCounter(long fpsWindow) {
            windowMs = fpsWindow;
            reset();
        }
        
        private void reset() {
            startTime = SystemClock.elapsedRealtime();
            frameTimes.clear();
            // Also zeroes the fragment's lastFps, so the next measured rate counts as a change and
            // the label updates.
            lastFps = 0;
        }
        
        public double frameRate() {
            long recorded;
            recorded = recordTime();
            
            frameTimes.add(Long.valueOf(recorded));
            long length = recorded - startTime;
            if (length > windowMs)
                length = windowMs;
            // Elapsed time is in milliseconds, hence the factor 1000. A call in the same
            // millisecond as reset divides by zero in double arithmetic and yields Infinity.
            return frameTimes.size() / (double)length * 1000;
        }
        
        public long recordTime() {
            long now = SystemClock.elapsedRealtime();
            while (frameTimes.size() > 0 && ((now - frameTimes.getFirst().longValue()) > windowMs))
                frameTimes.removeFirst();
            return now;
        }
    }
    
    /**
     * Changes jpegQuality by 5 per frame based on the measured rate. Below 3 fps it lowers quality
     * while it is above 19; at 4 fps or more it raises it while it is below 89; between 3 and 4 it
     * leaves it alone. Starting from 89, repeated drops go 84, 79, ... down to 19, and repeated
     * raises climb back to 89.
     */
    private class QualityController {
        private final int raiseThreshold = 4;
        private final int lowerThreshold = 3;
        private final int minQuality = 19;
        
        public void adjustQuality(double fps) {
            if ((fps < lowerThreshold) && (jpegQuality > minQuality)) {
                jpegQuality = jpegQuality - 5;
            }
            if ((fps >= raiseThreshold) && (jpegQuality < 89)) {
                jpegQuality = jpegQuality + 5;
            }
        }
    }
    
    /**
     * Feeds GPS and network fixes into the current VideoCommand's extension and shows provider
     * state through locationIcon. Updates start only when a stream starts with location enabled.
     * They stop in stopStream, onPause, or when both providers report trouble.
     */
    public class LocationTracker implements LocationListener {
        private final int staleAfterMs = 30000; // 30 sec
        private android.location.LocationManager locationManager = null;
        private Location lastLocation = null;
        private boolean hasFix = false;
        private int providerFlags = 0;
        private boolean networkAvailable = true;
        private boolean gpsAvailable = true;

        /**
         * Uses the fragment's activity for the system service; the activity parameter is not read.
         */
        public LocationTracker(Activity activity) {
            locationManager = (android.location.LocationManager)
                VideoPushFragment.this.activity.getSystemService(Context.LOCATION_SERVICE);
        }
        
        /**
         * Registers for updates from each enabled provider, at most every 3000 ms and with no
         * distance threshold. providerFlags gets 1 for GPS and 6 for network, so 7 with both. With
         * neither provider the icon shows not-available and providerFlags keeps its previous
         * value.
         */
        public void startUpdates() {
            if (locationManager == null)
                return;
            boolean gpsSession = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean netSession = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            LogHelper.logVerbose(TAG, "Location providers: GPS[" + gpsSession + "], Net[" + netSession + "]");
            if (netSession) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, this);
            }
            if (gpsSession) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, this);
            }
            networkAvailable = netSession;
            gpsAvailable = gpsSession;
            if (!gpsSession && !netSession) {
                locationIcon.setImageResource(R.drawable.icon_location_na);
            } else {
                updateLocationIcon(true);
                providerFlags = (gpsSession ? 1 : 0);
                providerFlags |= (netSession ? 6 : 0);
            }
        }
        
        /**
         * Called from worker threads through stopStream, so the icon change is posted to the UI
         * thread. Dropping the extension makes encodeFrame stop appending location until a new fix
         * creates one.
         */
        public void stopUpdates() {
            if (locationManager != null)
                locationManager.removeUpdates(this);
            hasFix = false;
            lastLocation = null;
            if (videoStream != null)
                videoStream.extension = null;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateLocationIcon(false);
                }
            });
            LogHelper.logVerbose(TAG, "Location stopped.");
        }
        
        /**
         * Accepts a fix when there is no previous one, or when it is more than 30 s newer. A fix
         * more than 30 s older is rejected. Within that range, a fix is accepted if it is more
         * accurate, or if it is newer and less than 50 m worse. For example, after a fix with
         * accuracy 20: a fix 10 s later with accuracy 60 (delta 40) is accepted, and with accuracy
         * 80 (delta 60) it is rejected.
         */
        private boolean isBetterLocation(Location location) {
            if (lastLocation == null) {
                return true; // No previous location yet.
            }
            long dt = location.getTime() - lastLocation.getTime();
            if (dt > staleAfterMs) { // 30 sec
                // It's a newer location
                return true;
            }
            if (dt < -staleAfterMs) {
                return false;
            }
            // The int cast truncates toward zero, so a gain of less than 1 m counts as 0, not as
            // better precision.
            int deltaAccuracy = (int)(location.getAccuracy() - lastLocation.getAccuracy());
            if (deltaAccuracy < 0) {
                // Better precision available.
                return true;
            } else if (dt > 0 && deltaAccuracy < 50) {
                // Presume better
                return true;
            }
            return false;
        }
        
        /**
         * When online, shows and starts the searching animation, creating it if the icon is not
         * already animated. When offline, stops it and shows the connected icon if a fix was
         * received, else the plain icon.
         */
        private void updateLocationIcon(boolean online) {
            if (locationIcon != null) {
                AnimationDrawable anim = null;
                Drawable icon = locationIcon.getDrawable();
                
                if (icon instanceof AnimationDrawable)
                    anim = (AnimationDrawable) icon;
                if (online) {
                    if (anim == null) {
                        locationIcon.setImageResource(R.drawable.icon_location_animation);
                        anim = (AnimationDrawable) locationIcon.getDrawable();
                    }
                    anim.start();
                } else {
                    if (anim != null) {
                        anim.stop();
                    }
                    if (hasFix)
                        locationIcon.setImageResource(R.drawable.icon_location_connected);
                    else
                        locationIcon.setImageResource(R.drawable.icon_location);
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            LogHelper.logVerbose(TAG, "[LocationService] Provider disabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            LogHelper.logVerbose(TAG, "[LocationService] Provider enabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            LogHelper.logVerbose(TAG, "[LocationService] onStatusChanged: " + status + ", provider: " + provider);
            // Every status except AVAILABLE, including unknown ones, falls into the first group
            // and marks that provider unavailable. Only when both are down are updates stopped and
            // the not-available icon shown.
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                default: {
                    if (provider != null) {
                        if (provider.equals(LocationManager.NETWORK_PROVIDER))
                            networkAvailable = false;
                        else if (provider.equals(LocationManager.GPS_PROVIDER))
                            gpsAvailable = false;
                        if (!gpsAvailable && !networkAvailable) {
                            stopUpdates();
                            locationIcon.setImageResource(R.drawable.icon_location_na);
                        }
                    }
                    break;
                }
                // A provider becoming available restarts updates, which re-registers both
                // providers, but only while no fix has been received yet.
                case LocationProvider.AVAILABLE: {
                    if (provider.equals(LocationManager.NETWORK_PROVIDER))
                        networkAvailable = true;
                    else if (provider.equals(LocationManager.GPS_PROVIDER))
                        gpsAvailable = true;
                    if (!hasFix) {
                        // start updates. 
                        startUpdates();
                    }
                    break;
                }
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            LogHelper.logVerbose(TAG, "Received Location: " + location);
            // The first fix switches the icon from the animation to the connected image.
            if (!hasFix) {
                hasFix  = true;
                updateLocationIcon(false);
            }
            if (isBetterLocation(location)) {
                LogHelper.logInfo(TAG, "Set new location data.");
                lastLocation = location;
                // Without a VideoCommand the fix is kept as lastLocation but not attached to any
                // frame.
                if (videoStream == null)
                    return;
                else if (videoStream.extension == null) {
                    // The extension is created lazily, using the provider flags from the last
                    // startUpdates call. Speed, altitude and bearing are copied only when the fix
                    // carries them.
                    videoStream.extension = videoStream.new VideoExtension(0, providerFlags);
                }
                videoStream.extension.setPosition(location.getLongitude(), location.getLatitude(), location.getAccuracy());
                if (location.hasSpeed())
                    videoStream.extension.setExposure(location.getSpeed());
                if (location.hasAltitude())
                    videoStream.extension.setPanTilt(location.getAltitude(), location.getAccuracy());
                if (location.hasBearing())
                    videoStream.extension.setHeading((double) location.getBearing());
            }
        }
    }
    
    /**
     * Perform surface state change events
     */
    private class SurfaceStateCallback implements SurfaceHolder.Callback {

        /**
         * Opens the camera if needed when the surface appears, then starts the preview on it.
         * surfaceDestroyed releases the camera. surfaceChanged stops and restarts the preview, so
         * the layout and surface pick up the new size.
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                if (camera == null)
                    ensureCameraPermission();
                startPreview(holder);
                LogHelper.logInfo(TAG, "Start preview..., " + standAlone);
            } catch (IOException e) {
                LogHelper.logError(TAG, "Error setting camera preview: ", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            LogHelper.logInfo(TAG, "Destorying surface..., " + standAlone);
            releaseCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            LogHelper.logInfo(TAG, "Surface changed ..., "  + standAlone);

            // preview surface does not exist
            if (surfaceHolder.getSurface() == null) {
                return;
            }
            // Stop preview before making changes
            try {
                // Any failure here is ignored, including when no camera is open; startPreview then
                // returns at once.
                camera.stopPreview();
            } catch (Exception e) {
                // ignore: tried to stop a non-existent preview
            }
            // start preview with new settings
            try {
                startPreview(surfaceHolder);
            } catch (Exception e) {
                LogHelper.logError(TAG, "Error starting camera preview: ", e);
            }
        }
    }
    
    /**
     * Perform work on the video buffer on each preview image callback. Moves the work off
     * the UI thread, then adds the buffer to the camera object when done.
     */
    private class PreviewFrameCallback implements Camera.PreviewCallback {

        /**
         * Runs on the thread that opened the camera. Encoding is moved to a new thread per frame
         * so the callback returns quickly. When an encode is already running, tryLock fails and
         * the frame is dropped without being encoded.
         */
        @Override
        public void onPreviewFrame(final byte[] data, final Camera camera) {
            new Thread("Transform video") {
                @Override
                public void run() {
                    if (frameLock.tryLock()) {
                        encodeFrame(data, camera);
                        synchronized (frameLock) {
                            frameLock.unlock();
                        }
                    }
                }
            }.start();
        }
    }
}
