/*
 * Shows one access-control door: its name, type, categories, access-control system, live door
 * state text with the time it was received, one button per door command, and a swipeable carousel
 * of live video from the door's cameras with listen and push-to-talk controls. onCreate reads the
 * fragment arguments and hands the camera list to the application, and onActivityCreated binds the
 * views and starts loading the first camera's stream. Background threads fetch the door state, the
 * video id and command results, and pass their results to the main-looper handler as message
 * codes. While the fragment is resumed, the door-state poll reschedules itself through that
 * handler every refreshDelayMs. The static currentIndex selects the camera used for the stream,
 * the camera name, the dots, the audio source and the speaker.
 */
package com.velvoza.ltsb.ux;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvoza.ltsb.AudioPlayer.AudioErrorListener;
import com.velvoza.ltsb.AudioPlayer.AudioIcon;
import com.velvoza.ltsb.AudioPlayer.AudioIconCallback;
import com.velvoza.ltsb.AudioPlayer.AudioStreamPlayer;
import com.velvoza.ltsb.AudioPlayer.ExoAudioPlayer;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.PushToTalk.PushToTalkIcon;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.connection.Command;
import com.velvoza.ltsb.video.SizeListener;
import com.velvoza.ltsb.video.SwipeListener;
import com.velvoza.ltsb.video.VideoImageView;
import com.velvoza.xpmobilesdk.communication.CameraCommands;
import com.velvoza.xpmobilesdk.communication.CameraInfo;
import com.velvoza.ltsb.ConnectivityStateReceiver;
import com.velvoza.xpmobilesdk.communication.LiveStream;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Receives audio player errors through onError and audio icon toggles through canEnable and
 * canDisable; onSizeChanged and onSwipe have empty bodies, so camera swipes are handled by the
 * video frame's own touch listener.
 */
public class DoorDetailsFragment extends AccessibleCameraFilter implements
        AudioErrorListener, AudioIconCallback, SizeListener,
        SwipeListener {
    private TextView cameraNameView;
    protected String itemId;
    private String itemName;
    private String doorType;
    private int accessControlSystemsCount;
    private String accessControlSystemName;
    protected String accessControlSystemId;
    protected ArrayList<CameraInfo> cameras;
    private ArrayList<CameraInfo> doorCategories;
    private ArrayList<CameraInfo> commands;
    private String eventId;
    /**
     * Static, so every instance of this fragment shares one index; onCreate resets it to 0 only
     * when arguments are present.
     */
    protected static int currentIndex;
    private String selectedItemId;
    private String currentItemId;
    private ScrollView scroller;
    private ProgressBar progressBar;
    protected String title;
    protected MainApplication application;
    protected ConnectionBannerController connectionBanner;
    private Dialog progressDialog;
    private TextView liveStatusView;
    private TextView updateTimeView;
    private TextView categoriesView;
    private TextView accessControlSystemView;
    private LinearLayout buttonsLayout;
    /**
     * Live video channel drawing into cameraCarousel; handler case 100 replaces it, and a camera
     * switch halts it and detaches its view first.
     */
    private LiveStream imageLoader;
    private VideoImageView cameraCarousel;
    /**
     * Background thread that is fetching the video id for the current camera; a camera switch
     * joins it before starting the next one.
     */
    private StreamLoaderThread streamThread = null;
    private TextView noConnectionView;
    private FrameLayout videoFrame;
    /**
     * touchDownX is set on ACTION_DOWN and touchLastX on ACTION_MOVE; a horizontal drag of more
     * than 500 pixels between them locks page scrolling.
     */
    private float touchDownX;
    private float touchLastX;
    private DotIndicatorView dotIndicator;
    /**
     * Property whose value becomes each command button's text.
     */
    private final String commandLabelKey = "AccessControlCommandLabel";
    /**
     * A command whose AccessControlCommandType equals this value runs through
     * executeAccessCommand; a command of any other type runs through executeAccessEventCommand.
     */
    private final String ruleCommandKey = "RuleCommand";
    private final String systemCommandKey = "SystemCommand";
    /**
     * Delay in milliseconds between door-state polls, and before a retry after a missing door or a
     * lost server connection.
     */
    private int refreshDelayMs = 2000;
    protected AudioStreamPlayer audioPlayer = null;
    protected AudioIcon audioIcon = null;
    protected PushToTalkIcon pushToTalkIcon = null;
    /**
     * speakerItem feeds the push-to-talk icon; audioItem is the microphone for the current camera
     * that feeds the audio player and the session token.
     */
    protected CameraInfo speakerItem = null;
    protected CameraInfo audioItem = null;
    /**
     * Bar that holds the audio icons; setAudioBarVisible shows or hides it and adjusts the content
     * margin to match.
     */
    LinearLayout audioIconHolder = null;

    public DoorDetailsFragment() {
    }

    /**
     * Missing string arguments become empty strings, so later isEmpty checks never see null; the
     * three list arguments may stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            itemId = getArguments().getString("ITEM_ID") != null ? getArguments().getString("ITEM_ID") : "";
            itemName = getArguments().getString("ITEM_NAME") != null ? getArguments().getString("ITEM_NAME") : "";
            doorType = getArguments().getString("DOOR_TYPE") != null ? getArguments().getString("DOOR_TYPE") : "";
            accessControlSystemsCount = getArguments().getInt("AccessControlSystemsCount");
            accessControlSystemName = getArguments().getString("ITEM_ACCESS_CONTROL_SYSTEM") != null ? getArguments().getString("ITEM_ACCESS_CONTROL_SYSTEM") : "";
            accessControlSystemId = getArguments().getString("ITEM_ACCESS_CONTROL_SYSTEM_ID") != null ? getArguments().getString("ITEM_ACCESS_CONTROL_SYSTEM_ID") : "";
            doorCategories = (ArrayList<CameraInfo>) getArguments().getSerializable("DOOR_CATEGORY");
            commands = (ArrayList<CameraInfo>) getArguments().getSerializable("ITEM_COMMANDS");
            cameras = (ArrayList<CameraInfo>) getArguments().getSerializable("ITEM_CAMERAS");
            currentIndex = 0;
            eventId = getArguments().getString("EVENT_ID") != null ? getArguments().getString("EVENT_ID") : "";
            selectedItemId = getArguments().getString("ITEM_ID") != null ? getArguments().getString("ITEM_ID") : "";
            currentItemId = getArguments().getString("ITEM_ID") != null ? getArguments().getString("ITEM_ID") : "";
        }

        title = itemName;
        setHasOptionsMenu(true);
        // The banner controller takes the activity, so it is created here rather than at field
        // initialisation, where no activity exists yet.
        connectionBanner = new ConnectionBannerController(getActivity());
        application = (MainApplication) getActivity().getApplication();

        // Each camera is copied into a CameraCommands.CameraInfo with its id string, name and
        // details, so the application holds exactly this door's cameras; null is stored when the
        // arguments had none.
        if (cameras != null) {
            CameraCommands.CameraInfo[] cams = new CameraCommands.CameraInfo[cameras.size()];
            for (int i = 0; i < cameras.size(); i++) {
                CameraInfo ci = cameras.get(i);
                cams[i] = new CameraCommands.CameraInfo(ci.getId().toString(), ci.getName(), ci.getDetails(), null);
            }

            application.setCameraInfos(cams);
        } else {
            application.setCameraInfos((CameraCommands.CameraInfo[]) null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.door_details_fragment, container, false);
    }

    /**
     * Views are looked up through getActivity().findViewById, so this work waits until the
     * activity's layout exists instead of running in onCreateView.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list is replaced by the superclass filter's result before any camera is shown, and
        // every later index into cameras refers to the filtered list.
        cameras = filterAccessibleCameras(cameras, application);

        setTitle2(title);
        audioIconHolder = (LinearLayout) getActivity().findViewById(R.id.audioIconHolder);
        bindViews();

        // With cameras, the first stream loads on a background thread while the carousel is set
        // up. Without cameras, a placeholder icon is drawn on the primary colour and updateSpeaker
        // is asked for an empty camera id.
        if (cameras != null && cameras.size() > 0) {
            streamThread = new StreamLoaderThread(cameras.get(currentIndex).getId().toString());
            streamThread.start();

            setupCameraView();
            updateSpeaker(cameras.get(currentIndex).getId().toString());
        } else {
            progressBar.setVisibility(View.GONE);
            updateVideoLayout(getResources().getConfiguration());
            cameraCarousel.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            cameraCarousel.setVisibility(View.VISIBLE);
            cameraCarousel.setImageResource(R.drawable.alarm_with_cameras_icon);
            cameraCarousel.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            updateSpeaker("");
        }

        // Looked up after bindViews; refreshAudio, which follows, uses this icon.
        audioIcon = (AudioIcon) getActivity().findViewById(R.id.item_sound);
        if (audioIcon != null)
            audioIcon.setCallbackContext(this);

        refreshAudio();
    }

    /**
     * refreshDoorState(false) posts the first state at once, and the handled result keeps the
     * polling going while the fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        refreshDoorState(false);

        // Registers the handler with ConnectivityStateReceiver until onPause removes it; the
        // handler's 1003 case reloads both the state and the stream.
        ConnectivityStateReceiver.addHandler(handler);

        // The banner controller runs while the fragment is in front and is stopped again in onPause.
        connectionBanner.start();
        if (!connectionBanner.isConnectedToServer())
            connectionBanner.openServerList();
        else
            connectionBanner.showBannerIfNeeded();

        // The stream restarts only when a channel was created earlier and has since stopped;
        // before the first channel exists, the loader started in onActivityCreated is responsible.
        if (imageLoader != null && !imageLoader.isAlive()) {
            restartStream();
        }
    }

    @Override
    public void onDestroy() {
        // The player is released only here; onPause merely pauses it so onResume paths can reuse
        // it.
        super.onDestroy();
        if (audioPlayer != null)
            audioPlayer.release();
    }

    /**
     * Pauses audio and, for a live microphone, shows the icon as off, then closes any command
     * progress dialog and stops the connectivity handler and the banner that onResume started.
     */
    @Override
    public void onPause() {
        if (audioPlayer != null)
            audioPlayer.pause();

        if (audioItem != null && audioItem.getProperty("Live") != null && audioItem.getProperty("Live").equals("Yes"))
            audioIcon.setAudioStateExplicitly(false);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        ConnectivityStateReceiver.removeHandler(handler);

        connectionBanner.stop();

        super.onPause();
        onSaveInstanceState(new Bundle());

        connectionBanner.refreshBanner();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Resizes the video area for the new orientation; the guard covers a change before
        // onActivityCreated has bound the carousel.
        super.onConfigurationChanged(newConfig);
        if (cameraCarousel != null)
            updateVideoLayout(newConfig);
    }

    /**
     * Each call runs on a new thread. When the server is connected and the fragment is resumed, it
     * reads the door, joins its state names and posts 102, which calls back with forceAutoRefresh
     * true. A missing door posts 103, and a lost connection while resumed posts 104, both after
     * refreshDelayMs. When the fragment is not resumed nothing is posted, which ends the polling
     * chain.
     */
    private void refreshDoorState(final boolean forceAutoRefresh) {
        Thread t = new Thread("Thread for refreshing door state") {
            @Override
            public void run() {
                // Clears a pending 102 so a new call does not add a second polling chain; pending
                // 103 or 104 messages are left queued.
                if (handler.hasMessages(102))
                    handler.removeMessages(102);

                if (connectionBanner.isConnectedToServer() && isResumed()) {
                    CameraInfo door = (CameraInfo) application.getDoorState(itemId, accessControlSystemId);

                    if (door != null) {
                        ArrayList<CameraInfo> updatedStates = application.findChildrenByName(door.getProperties(),
                                "AccessControlDoorStateNames");

                        if (door == null || updatedStates == null) {
                            Message msg = new Message();
                            msg.what = 103;
                            handler.sendMessageDelayed(msg, refreshDelayMs);
                            return;
                        }

                        // Joins the state names with a comma and space, e.g. states "Closed" and
                        // "Locked" give "Closed, Locked"; no states leave an empty string, which
                        // the handler does not display.
                        String listItemStatuses = "";
                        for (CameraInfo state : updatedStates) {
                            if (!listItemStatuses.isEmpty()) {
                                listItemStatuses += ", ";
                            }
                            listItemStatuses += state.getName();
                            boolean same = listItemStatuses.equals(state.getName());
                        }


                        // The second element is the raw received-time property, which handler case
                        // 102 parses as milliseconds since the epoch.
                        String[] updatesItems = new String[]{listItemStatuses, door.getProperty("AccessControlDoorStatesReceivedTime")};
                        Message msg = new Message();
                        msg.what = 102;
                        msg.obj = updatesItems;
                        // false posts at once for the first display after onResume or 1003; true
                        // waits refreshDelayMs so repeated polls are spaced out.
                        if (!forceAutoRefresh)
                            handler.sendMessage(msg);
                        else
                            handler.sendMessageDelayed(msg, refreshDelayMs);
                    } else {
                        Message msg = new Message();
                        msg.what = 103;
                        handler.sendMessageDelayed(msg, refreshDelayMs);
                    }
                } else if (isResumed()) {
                    Message msg = new Message();
                    msg.what = 104;
                    handler.sendMessageDelayed(msg, refreshDelayMs);
                }
            }
        };
        t.start();
    }

    /**
     * Binds the detail views, shows "updated on" with an empty time until the first state arrives,
     * and builds the command buttons.
     */
    private void bindViews() {
        scroller = (ScrollView) getActivity().findViewById(R.id.scroller);
        progressBar = (ProgressBar) getActivity().findViewById(R.id.pbCameras);
        liveStatusView = (TextView) getActivity().findViewById(R.id.txtLiveStatus);
        updateTimeView = (TextView) getActivity().findViewById(R.id.txtLiveStatusUpdateTime);
        cameraCarousel = (VideoImageView) getActivity().findViewById(R.id.cameras_carousel);
        noConnectionView = (TextView) getActivity().findViewById(R.id.txtNoConnection);
        String timeString = String.format(getString(R.string.txtUpdatedOn), "");
        updateTimeView.setText(timeString);
        buttonsLayout = (LinearLayout) getActivity().findViewById(R.id.layoutButtons);
        createCommandButtons();

        // Type, categories and system rows stay hidden unless there is data; the system row
        // appears only for more than one system, so a count of 1 keeps it hidden.
        if (!doorType.isEmpty()) {
            LinearLayout layoutType = (LinearLayout) getActivity().findViewById(R.id.layoutType);
            layoutType.setVisibility(View.VISIBLE);
            TextView txtType = (TextView) getActivity().findViewById(R.id.txtType);
            txtType.setText(doorType);
        }

        if (doorCategories != null && doorCategories.size() > 0) {
            LinearLayout layoutCategories = (LinearLayout) getActivity().findViewById(R.id.layoutCategories);
            layoutCategories.setVisibility(View.VISIBLE);
            categoriesView = (TextView) getActivity().findViewById(R.id.txtCategories);
            showCategories();
        }

        if (accessControlSystemsCount > 1) {
            getActivity().findViewById(R.id.layoutSystem).setVisibility(View.VISIBLE);
            accessControlSystemView = (TextView) getActivity().findViewById(R.id.txtAccessControlSystem);
            accessControlSystemView.setText(accessControlSystemName);
        }

        /* Push-to-talk microphone icon */
        pushToTalkIcon = (PushToTalkIcon) getActivity().findViewById(R.id.item_microphone);
    }

    /**
     * Wires the carousel, tap-to-fullscreen, swipe-to-switch-camera and the dot indicator; it runs
     * only when at least one camera exists, since it reads cameras at currentIndex.
     */
    private void setupCameraView() {
        final PointF startPoint = new PointF();

        /* Set initial camera name */
        cameraNameView = (TextView) getActivity().findViewById(R.id.txtCameraName);
        cameraNameView.setText(cameras.get(currentIndex).getName());
        cameraNameView.setVisibility(View.VISIBLE);

        // On every layout pass, tints the carousel black while the no-connection text is visible
        // and clears the tint otherwise.
        final ViewTreeObserver noConnectionObserver = noConnectionView.getViewTreeObserver();
        noConnectionObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (cameraCarousel != null) {
                    if (noConnectionView.getVisibility() == View.VISIBLE) {
                        cameraCarousel.setColorFilter(Color.BLACK);
                    } else {
                        cameraCarousel.setColorFilter(Color.TRANSPARENT);
                    }
                }
            }
        });

        // While the progress bar is visible, the video frame is disabled so a tap cannot open full
        // screen before a stream is shown.
        final ViewTreeObserver progressBarObserver = progressBar.getViewTreeObserver();
        progressBarObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    videoFrame.setEnabled(false);
                    videoFrame.setClickable(false);
                    videoFrame.setActivated(false);
                } else {
                    videoFrame.setEnabled(true);
                    videoFrame.setClickable(true);
                    videoFrame.setActivated(true);
                }
            }
        });

        cameraCarousel.setup(getActivity(), null, null, null, null);
        cameraCarousel.setVideoStreamChangedListener(this);
        cameraCarousel.setup(getActivity(), null, null, progressBar, noConnectionView);
        updateVideoLayout(getResources().getConfiguration());
        // SwipeGestureListener reports single taps as handled, so onTouchEvent returns true for a
        // tap and the touch listener turns it into a click.
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new SwipeGestureListener());

        // Assigned after the progress-bar listener is registered; that listener only runs on later
        // layout passes, by the time this field is set.
        videoFrame = (FrameLayout) getActivity().findViewById(R.id.frameLayoutVideoView);

        // Opens FullScreenActivity for the current camera with its name, id, a zero size, the
        // camera count and the current index; a camera without an id does nothing.
        videoFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UUID cameraID = cameras.get(currentIndex).getId();
                if (cameraID != null) {
                    Bundle details = new Bundle();
                    details.putString("CameraName", cameras.get(currentIndex).getName());
                    details.putString("CameraId", cameraID.toString());
                    details.putInt("CameraWidth", 0);
                    details.putInt("CameraHeight", 0);
                    details.putInt("CameraCount", cameras.size());
                    details.putInt("CameraCurrent", currentIndex);
                    details.putBoolean("InvokedFromSearch", true);
                    Intent fullScreenIntent =
                            new Intent().setAction(Intent.ACTION_VIEW).setClass(getActivity(), FullScreenActivity.class).putExtras(details);
                    startActivity(fullScreenIntent);
                }
            }
        });

        videoFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // A single tap is forwarded as a click and returns false, so the swipe logic below
                // does not see that event.
                if (gestureDetector.onTouchEvent(event)) {
                    videoFrame.callOnClick();
                    return false;
                }

                // Swiping needs more than one camera and a push-to-talk icon that is present and
                // not streaming; otherwise the event is consumed without any action.
                if (cameras != null &&
                        cameras.size() > 1 &&
                        (pushToTalkIcon != null && !pushToTalkIcon.isStreaming())) {

                    // Scrolling is re-enabled on each event, then locked when the move from the
                    // touch-down point is more horizontal than vertical, e.g. down at (100,200)
                    // and now at (180,230): 30 vertical is less than 80 horizontal, so the page
                    // stops scrolling while the camera is dragged. All four branches make that
                    // same comparison.
                    if (getActivity().findViewById(R.id.scroller) instanceof LockableScrollView) {
                        ((LockableScrollView) getActivity().findViewById(R.id.scroller)).setScrollingEnabled(true);

                        if (event.getY() > startPoint.y) {
                            if (startPoint.x < event.getX()) {
                                if (Math.abs(event.getY() - startPoint.y) < Math.abs(event.getX() - startPoint.x)) {
                                    ((LockableScrollView) getActivity().findViewById(R.id.scroller)).setScrollingEnabled(false);
                                }
                            } else {
                                if (Math.abs(event.getY() - startPoint.y) < Math.abs(startPoint.x - event.getX())) {
                                    ((LockableScrollView) getActivity().findViewById(R.id.scroller)).setScrollingEnabled(false);
                                }
                            }
                        } else {
                            if (startPoint.x < event.getX()) {
                                if (Math.abs(startPoint.y - event.getY()) < Math.abs(event.getX() - startPoint.x)) {
                                    ((LockableScrollView) getActivity().findViewById(R.id.scroller)).setScrollingEnabled(false);
                                }
                            } else {
                                if (Math.abs(startPoint.y - event.getY()) < Math.abs(startPoint.x - event.getX())) {
                                    ((LockableScrollView) getActivity().findViewById(R.id.scroller)).setScrollingEnabled(false);
                                }
                            }
                        }
                    }

                    // Saved so the camera switch below runs only when the index actually changed.
                    int previousIndex = currentIndex;

                    // Get the action that was done on this touch event
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            // Store the X position where first touched down on the View
                            touchDownX = event.getX();
                            startPoint.set(event.getX(), event.getY());
                        }
                        break;
                        // Ending left of the touch-down point moves to the next camera and ending
                        // right of it to the previous one, with no minimum distance and clamped to
                        // the list. For example, with 3 cameras at index 2, a left swipe leaves
                        // the index at 2.
                        case MotionEvent.ACTION_UP: {

                            if (startPoint.x > event.getX()) {
                                if (!(currentIndex >= cameras.size() - 1)) {
                                    currentIndex++;
                                }
                            } else if (startPoint.x < event.getX()) {
                                if (!(currentIndex <= 0)) {
                                    currentIndex--;
                                }
                            }

                            // On a change, the speaker and audio follow the new camera. The old
                            // loader is joined on the UI thread, which waits for its fetchVideoId
                            // call, and the old channel is halted and detached. A new loader then
                            // starts, and the camera name and dots are updated.
                            if (previousIndex != currentIndex) {
                                updateSpeaker(cameras.get(currentIndex).getId().toString());
                                refreshAudio();

                                if (streamThread != null) {
                                    if (streamThread.isAlive()) {
                                        try {
                                            streamThread.join();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // The old camera's result, posted before the join returned, is not wanted.
                                handler.removeMessages(100);
                                if (imageLoader != null) {
                                    imageLoader.halt();
                                    imageLoader.setView(null);
                                }
                                streamThread = new StreamLoaderThread(String.valueOf(cameras.get(currentIndex).getId()));
                                streamThread.start();
                                if (cameraNameView != null)
                                    cameraNameView.setText(cameras.get(currentIndex).getName());
                                dotIndicator.setSelectedIndex(currentIndex);
                                dotIndicator.invalidate();
                            }
                        }
                        break;
                        // A drag of more than 500 pixels from touch-down locks scrolling and
                        // returns early.
                        case MotionEvent.ACTION_MOVE:
                            // Handle dragging
                            touchLastX = event.getX();
                            if (Math.abs(touchDownX - touchLastX) > 500) {
                                ((LockableScrollView) getActivity().findViewById(R.id.scroller)).setScrollingEnabled(false);
                                return true;
                            }
                            break;
                    }
                }
                return true;
            }
        });

        // One dot per camera in a 20 dp tall row with a 4 dp top margin, starting at the current
        // index.
        dotIndicator = new DotIndicatorView(getContext(), cameras.size(), currentIndex);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                SettingsFragment.dpToPx(20));
        params.setMargins(0, SettingsFragment.dpToPx(4), 0, 0);
        LinearLayout dotLayout = (LinearLayout) getActivity().findViewById(R.id.layoutDots);
        dotLayout.setLayoutParams(params);
        dotLayout.addView(dotIndicator);
    }

    /**
     * Creates the player once and reuses it afterwards. Audio is offered only when the session
     * supports incoming audio and the current camera has a microphone with a non-empty id;
     * otherwise the controls are hidden.
     */
    protected void refreshAudio() {

        if (audioPlayer == null) {
            audioPlayer = new ExoAudioPlayer(null, this);
        }
        if (application.getSession() != null
                && application.getSession().supportsIncomingAudio()
                && cameras.size() > currentIndex
                && cameras.get(currentIndex) != null) {

            audioItem = (CameraInfo) application.getMicrophone(
                    cameras.get(currentIndex).getId().toString());

            if (audioItem == null           // hide it
                    || (audioItem.getId() == null) || audioItem.getId().toString().isEmpty()) {
                hideAudioControls();
            } else {
                // show
                audioIcon.setVisibility(View.VISIBLE);
                audioIcon.setAudioState(false);

                // A microphone whose Live property is "No" gets the insufficient-rights icon, but
                // its id is still set as the player's source.
                if (audioItem.getProperty("Live") != null && audioItem.getProperty("Live").equals("No")) {
                    audioIcon.setIconState(AudioIcon.IconState.INSUFFICIENT_RIGHTS_STATE);
                }

                audioPlayer.setAudioSource((audioItem.getId()).toString());
                setAudioBarVisible(true);
            }
        } else {
            hideAudioControls();
        }
    }

    /**
     * Stops playback, and keeps the bar visible if the push-to-talk icon still needs it.
     */
    private void hideAudioControls() {
        audioIcon.setVisibility(View.GONE);
        audioPlayer.stop();

        if (pushToTalkIcon != null && pushToTalkIcon.getVisibility() == View.VISIBLE) {
            setAudioBarVisible(true);
        } else {
            setAudioBarVisible(false);
        }
    }

    /**
     * Shows push-to-talk only when the session supports outgoing audio and the camera has a
     * speaker with a non-empty id; a Speak property of "No" sets the insufficient-rights flag
     * before the icon is shown.
     */
    private void updateSpeaker(String cameraID) {
        if (application.getSession() != null &&
                application.getSession().supportsOutgoingAudio()) {
            speakerItem = (CameraInfo) application.getSpeaker(cameraID);

            if (speakerItem == null // hide it
                    || (speakerItem.getId() == null) || speakerItem.getId().toString().isEmpty()) {
                if (pushToTalkIcon != null) {
                    pushToTalkIcon.setVisibility(false);
                }
            } else {
                if (pushToTalkIcon != null) {
                    if (speakerItem.getProperty("Speak") != null && speakerItem.getProperty("Speak").equals("No")) {
                        pushToTalkIcon.setInsufficientRightsFlag(true);
                    }

                    pushToTalkIcon.setSpeakerID(speakerItem.getId().toString());
                    pushToTalkIcon.setVisibility(true);
                }


            }
        } else if (pushToTalkIcon != null) {
            pushToTalkIcon.setVisibility(false);
        }
    }

    /**
     * For this class the content holder is the scroller; a visible bar reserves a 50 dp bottom
     * margin under it and a hidden bar sets that margin to 0, so content is not covered by the
     * bar.
     */
    protected void setAudioBarVisible(boolean visible) {
        RelativeLayout.LayoutParams layoutParameters;
        View contentHolder;
        if (this instanceof DoorDetailsFragment) {
            contentHolder = (ScrollView) getActivity().findViewById(R.id.scroller);
            layoutParameters = (RelativeLayout.LayoutParams) contentHolder.getLayoutParams();
        } else {
            contentHolder = (RelativeLayout) getActivity().findViewById(R.id.layoutContentHolder);
            layoutParameters = (RelativeLayout.LayoutParams) contentHolder.getLayoutParams();
        }

        if (visible) {
            audioIconHolder.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentHolder.getLayoutParams();
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, SettingsFragment.dpToPx(50));
            contentHolder.setLayoutParams(params);
            contentHolder.invalidate();
        } else {
            audioIconHolder.setVisibility(View.GONE);
            layoutParameters.setMargins(layoutParameters.leftMargin, layoutParameters.topMargin, layoutParameters.rightMargin, 0);
            contentHolder.setLayoutParams(layoutParameters);
            contentHolder.invalidate();
        }
    }

    /**
     * Adds one button per command, each with the command's label. A tap shows a progress dialog
     * and, on a new thread, runs the command through an AsyncTask only when the server is
     * connected.
     */
    private void createCommandButtons() {
        if (commands != null && commands.size() > 0) {
            for (final CameraInfo command : commands) {
                int height = (int) getContext().getResources().getDimension(R.dimen.button_height);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, height);

                params.setMargins(0, SettingsFragment.dpToPx(7), 0, SettingsFragment.dpToPx(7));
                Button button = (Button) getLayoutInflater(null).inflate(R.layout.styled_button, null);
                button.setLayoutParams(params);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressDialog = ProgressDialog.show(getActivity(),
                                "",
                                getString(R.string.accessControlLoadingDetails),
                                true);
                        Thread commandThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (connectionBanner.isConnectedToServer()) {
                                    if (command.getProperty("AccessControlCommandType").equals(ruleCommandKey)) {
                                        new AsyncTask() {
                                            @Override
                                            protected Object doInBackground(Object[] params) {
                                                Command acsCommand = application.executeAccessCommand(
                                                        accessControlSystemId,
                                                        command.getProperty("AccessControlOperationalInstanceId"),
                                                        command.getProperty("AccessControlCommandTypeId"));
                                                // An error code above zero shows a message naming
                                                // the system; the getActivity check matters because
                                                // showDialog needs the activity.
                                                if (acsCommand != null && acsCommand.getErrorCode() > 0 && getActivity() != null) {
                                                    showDialog(getString(R.string.accessControlDoorActionDisabledMessage, accessControlSystemName));
                                                }
                                                return null;
                                            }
                                        }.execute();
                                    } else {
                                        new AsyncTask() {
                                            @Override
                                            protected Object doInBackground(Object[] params) {
                                                Command acsCommand = application.executeAccessEventCommand(
                                                        eventId,
                                                        command.getProperty("AccessControlTriggerSourceObjectId"),
                                                        command.getProperty("AccessControlKindId"));
                                                if (acsCommand != null && acsCommand.getErrorCode() > 0 && getActivity() != null) {
                                                    showDialog(getString(R.string.accessControlDoorActionDisabledMessage, accessControlSystemName));
                                                }
                                                return null;
                                            }
                                        }.execute();
                                    }
                                }
                                // Runs right after the task is started, without waiting for its
                                // result; showDialog also dismisses the dialog if it is still
                                // showing.
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            }
                        });
                        commandThread.start();
                    }
                });
                button.setText(command.getProperty(commandLabelKey));
                buttonsLayout.addView(button);
            }
        }
    }

    /**
     * Each pass sets the text to the names collected so far with the newest name last, so
     * categories A, B and C end as "A, B, C" with no trailing separator.
     */
    private void showCategories() {
        if (doorCategories != null && doorCategories.size() > 0) {
            String categoriesList = "";
            for (CameraInfo category : doorCategories) {
                String text = categoriesList + category.getName();
                categoriesView.setText(text);
                categoriesList += category.getName() + ", ";
            }
        }
    }

    /**
     * The video height is a third of the screen height in portrait and half of it otherwise, e.g.
     * 1920 pixels gives 640, and 1080 in landscape gives 540. The no-connection view gets the same
     * params so it exactly covers the carousel.
     */
    private void updateVideoLayout(Configuration configuration) {
        final FrameLayout.LayoutParams params;
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels / 3);
        } else {
            params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels / 2);
        }

        // The placeholder shown when there are no cameras gets a 15 dp margin on every side.
        if (cameras == null || cameras.size() == 0) {
            params.setMargins(SettingsFragment.dpToPx(15), SettingsFragment.dpToPx(15), SettingsFragment.dpToPx(15), SettingsFragment.dpToPx(15));
        }

        cameraCarousel.setLayoutParams(params);
        cameraCarousel.invalidate();
        noConnectionView.setLayoutParams(params);
        noConnectionView.invalidate();
        scroller.invalidate();
    }

    @Override
    public void onSizeChanged(int w, int h) {
    }

    /**
     * Called on the stream loader thread. It requests a live stream with a zero destination size
     * and the application's downsampling, bandwidth and segmented settings, and returns the
     * VideoId from the response, or an empty string when the response is null or lacks it.
     */
    private String fetchVideoId(String cameraId) {

        final HashMap<String, String> requestOptions = new HashMap<>();
        requestOptions.put("DestWidth",
                Integer.toString(0));
        requestOptions.put("DestHeight",
                Integer.toString(0));
        requestOptions.put("UserInitiatedDownsampling",
                (application.isDownsampling() ? "Yes" : "No"));

        // Request a live video stream
        HashMap<String, Object> response = application.requestVideoStream(
                cameraId, null,
                requestOptions, "Live",
                application.isBandwidthOptimization(),
                "",
                application.isSegmentedEnabled());

        if (response != null && response.containsKey("VideoId")) {
            return response.get("VideoId").toString();
        }
        return "";
    }

    /**
     * Starts a loader for the current camera; it is called from onResume when the channel has
     * stopped and from handler case 1003.
     */
    private void restartStream() {
        if (cameras != null && cameras.size() > 0) {
            streamThread = new StreamLoaderThread(String.valueOf(cameras.get(currentIndex).getId()));
            streamThread.start();
        }
    }

    @Override
    public void onSwipe(boolean prev) {
    }

    /**
     * Player errors are shown on the UI thread: the message, if any, as a long toast, and the
     * audio icon is set back to off.
     */
    @Override
    public void onError(final String error) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (error != null)
                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                audioIcon.setAudioState(false);
            }
        });
    }

    /**
     * Starts listening only when the player is ready, storing the microphone id as the session
     * token; returning false leaves playback unchanged.
     */
    @Override
    public boolean canEnable() {

        // Resume audio playback when the player is ready
        if (audioPlayer.isReady()) {
            audioPlayer.resume();

            if (audioItem != null
                    && (audioItem.getId()) != null
                    && !(audioItem.getId()).toString().isEmpty()) {
                application.setSessionToken(audioItem.getId().toString());
            }

            return true;
        }

        return false;
    }

    /**
     * Stops listening only when the player is ready, and clears the session token to an empty
     * string.
     */
    @Override
    public boolean canDisable() {

        // Stop audio playback when the player is ready
        if (audioPlayer.isReady()) {
            audioPlayer.stop();

            // Clear the stored session token
            application.setSessionToken("");

            return true;
        }

        return false;
    }

    /**
     * onSingleTapUp returns true, so the detector reports taps; onFling returns false for every
     * fling, so flings are never turned into clicks.
     */
    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                if (Math.abs(e1.getY() - e2.getY()) > 100.0F) {
                    return false;
                }
            } catch (Exception exception) {
            }
            return false;
        }
    }

    /**
     * Draws one circle per camera, centred horizontally on the display, with the selected camera's
     * dot in blue and the others in dark grey.
     */
    private class DotIndicatorView extends View {
        private int dotCount, selectedIndex;
        Paint dotPaint = null;

        public DotIndicatorView(Context ctx) {
            super(ctx);
            dotPaint = new Paint();
        }

        private DotIndicatorView(Context ctx, int count, int selected) {
            this(ctx);
            dotCount = count;
            selectedIndex = selected;
        }

        public void setSelectedIndex(int selected) {
            selectedIndex = selected;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int radius = SettingsFragment.dpToPx(4);
            // Centres the row of dots spaced 4 radii apart, e.g. width 1080 with radius 12 and 3
            // dots gives 540 - 72 + 24 = 492, so the dots sit at 492, 540 and 588.
            int startPoint = (metrics.widthPixels / 2) - (radius * 4 * dotCount / 2) + (radius * 2);

            for (int i = 0; i < dotCount; i++) {
                if (i == selectedIndex)
                    dotPaint.setColor(Color.rgb(48, 149, 223));
                else
                    dotPaint.setColor(Color.rgb(68, 68, 68));
                // The vertical centre is one and a quarter radii, e.g. 15 for radius 12, which
                // fits within the 20 dp row.
                canvas.drawCircle(i * radius * 4 + startPoint, radius + radius / 4, radius, dotPaint);
            }
        }
    }

    /**
     * Fetches one camera's video id off the main thread and reports the result to the handler.
     */
    private class StreamLoaderThread extends Thread {
        private String cameraId;

        public StreamLoaderThread(String cameraId) {
            this.cameraId = cameraId;
        }

        public void setCameraId(String cameraId) {
            this.cameraId = cameraId;
        }

        /**
         * The finally block posts a result even if fetchVideoId throws. A non-empty id is sent as
         * 100, and an empty one as 101, which the handler has no case for, so the screen is left
         * unchanged.
         */
        @Override
        public void run() {
            String videoId = "";
            try {
                videoId = fetchVideoId(cameraId);
            } finally {
                Message msg = new Message();
                msg.what = (!videoId.isEmpty()) ? 100 : 101;

                msg.obj = videoId;
                // Drops any queued message with the same code, then posts this one at the front,
                // so only the newest result of that kind is handled and it is handled first.
                handler.removeMessages(msg.what, null);
                handler.sendMessageAtFrontOfQueue(msg);
            }
        }
    }

    /**
     * Runs on the main looper, so every case may touch views; background threads reach the UI only
     * through these message codes.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Attaches the new video channel to the carousel only while connected and
                // attached, clearing the previous frame first.
                case 100:
                    if (connectionBanner.isConnectedToServer()) {
                        if (getActivity() != null && msg.obj != null) {
                            cameraCarousel.setImageDrawable(null);

                            imageLoader = application.getVideoChannel(msg.obj.toString());
                            imageLoader.setView(cameraCarousel);
                        }
                    }
                    break;

                case 102:
                    String[] updatedItems = (String[]) msg.obj;

                    if (updatedItems[0] != null && !updatedItems[0].isEmpty()) {
                        // The text is set only when it differs, to avoid redrawing the same state
                        // on every poll.
                        if (!liveStatusView.getText().equals(updatedItems[0]))
                            liveStatusView.setText(updatedItems[0]);
                    }

                    if (updatedItems[1] != null && !updatedItems[1].isEmpty()) {
                        // Parses the received time as milliseconds and formats it in the default
                        // time zone with the locale's date-time format.
                        long timeInMillis = Long.parseLong(updatedItems[1]);
                        DateFormat df = DateFormat.getDateTimeInstance();
                        df.setTimeZone(TimeZone.getDefault());
                        Date timeReceived = new Date(timeInMillis);

                        FragmentActivity fragmentActivity = getActivity();
                        // getString needs the fragment to be attached, so the time is shown only
                        // while it is.
                        if (isAdded() && fragmentActivity != null) {
                            String timeString = String.format(getString(R.string.txtUpdatedOn), df.format(timeReceived));
                            updateTimeView.setText(timeString);
                        }
                    } else if (isAdded()) {
                        String timeString = String.format(getString(R.string.txtUpdatedOn), "");
                        updateTimeView.setText(timeString);
                    }
                    // Schedules the next poll after refreshDelayMs, which keeps the door state
                    // refreshing while the fragment is resumed.
                    refreshDoorState(true);
                    break;

                // 103 and 104 retry the poll after refreshDelayMs, with the same effect as case
                // 102 but without any screen update.
                case 103:
                    refreshDoorState(true);
                    break;

                case 104:
                    refreshDoorState(true);
                    break;

                // No code in this class posts 1003. It reloads the door state without a delay and
                // starts a new stream loader for the current camera.
                case 1003:
                    refreshDoorState(false);
                    restartStream();
                    break;
            }
        }
    };

    /**
     * May be called from an AsyncTask's background thread, so all of its work is posted to the UI
     * thread. It closes any progress dialog and shows an alert with a single button that closes
     * it.
     */
    public void showDialog(final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(message);
                builder.setPositiveButton(R.string.dlgSetBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        dlg.dismiss();
                    }
                });
                final AlertDialog dialog = builder.create();
                // The positive button exists only once the dialog is shown, so its accent colour
                // is applied in the show listener.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        btn.setTextColor(getResources().getColor(R.color.colorAccent));
                    }
                });
                // Touches outside the alert do not close it, so the message must be acknowledged
                // with the button.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }
}
