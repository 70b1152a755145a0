/*
 * Shows the details of one access-control event: message, source, reason, time and date, related
 * cameras with a thumbnail, optional credential holder data and an optional link to the door.
 * onCreate reads the event from the fragment arguments and looks up the door through
 * MainApplication. onActivityCreated filters the cameras, picks the current one and binds all
 * views, which it looks up in the activity rather than in the fragment's own view. Thumbnails come
 * back through the ThumbnailLoader callbacks onLoaded and onFailed, and onFailed steps through the
 * camera list by cameraIndex. onResume and onPause start and stop a ConnectionBannerController, so
 * a lost connection shows a dialog or returns the user to the server list.
 */
package com.velvoza.ltsb.ux;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.ResultItem;
import com.velvoza.ltsb.ThumbnailLoader;
import com.velvoza.xpmobilesdk.communication.CameraInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class EventDetailsFragment extends CameraLauncher implements ThumbnailLoader.ThumbnailListener {

    /**
     * Created in onCreate with the host activity; started in onResume and stopped in onPause.
     */
    private ConnectionBannerController connectionBanner = null;
    private MainApplication app = null;

    /**
     * Cameras from the arguments, replaced in onActivityCreated by the filtered list; null or
     * empty means no thumbnail, no playback button and the no-related-cameras text is shown.
     */
    private ArrayList<CameraInfo> cameras;
    private CameraInfo currentCamera = null;
    /**
     * Result of app.findServer for the event source id; when non-null, the view-door button is
     * shown and wired.
     */
    private ResultItem.ResultGroup doorItem;
    private ThumbnailLoader playbackHelper;
    private AccessControlFragment.CredentialHolder cardHolder;
    /**
     * Read from the arguments, and 0 when the key is missing; the access control system row is
     * shown only when this exceeds 1.
     */
    private int systemsCount;
    /**
     * Position of currentCamera in cameras; only onFailed advances it, and never past the last
     * index.
     */
    private int cameraIndex = 0;
    /**
     * Event time in epoch milliseconds, 0 when absent; used both for the displayed date and time
     * and for the thumbnail request.
     */
    private long eventTimestamp;
    /**
     * Set when the view-door button is pressed; dismissed by showMessageDialog and in onPause.
     */
    private Dialog loadingDialog;
    private ScrollView eventsScroll;

    private String eventSource;
    private String eventMessage;
    private String eventReason;
    private String eventSourceId;
    private String accessControlSystem;

    private Button playbackButton;
    private ImageView thumbnail;
    private TextView noCamerasText;
    private ImageView playImage;
    private TextView cameraNameText;
    private TextView dateText;
    private TextView timeText;
    private TextView messageText;
    private TextView placeText;
    private TextView cardHolderNameText;
    private TextView cardHolderDescriptionText;
    private TextView accessControlSystemText;
    private ImageView cardHolderImage;
    private Button viewDoorButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing strings default to empty, so later isEmpty and setText calls never see null;
        // cameras and cardHolder can still be null.
        if (getArguments() != null) {
            this.systemsCount = getArguments().getInt("AccessControlSystemsCount");
            this.accessControlSystem = getArguments().getString("ITEM_ACCESS_CONTROL_SYSTEM") != null ? getArguments().getString("ITEM_ACCESS_CONTROL_SYSTEM") : "";
            this.eventSource = getArguments().getString("EVENT_ITEM_SOURCE") != null ? getArguments().getString("EVENT_ITEM_SOURCE") : "";
            this.eventSourceId = getArguments().getString("EVENT_ITEM_SOURCE_ID") != null ? getArguments().getString("EVENT_ITEM_SOURCE_ID") : "";
            this.eventMessage = getArguments().getString("EVENT_ITEM_MESSAGE") != null ? getArguments().getString("EVENT_ITEM_MESSAGE") : "";
            this.eventTimestamp = getArguments().getLong("EVENT_ITEM_TIMESTAMP") != 0 ? getArguments().getLong("EVENT_ITEM_TIMESTAMP") : 0;
            this.eventReason = getArguments().getString("EVENT_ITEM_REASON") != null ? getArguments().getString("EVENT_ITEM_REASON") : "";
            this.cameras = (ArrayList<CameraInfo>) getArguments().getSerializable("ITEM_CAMERAS");
            this.cardHolder = (AccessControlFragment.CredentialHolder) getArguments().getSerializable("EVENT_ITEM_CARDHOLDER_DATA");
        }
        // The controller gets the activity, not the fragment, so its banner and dialogs attach to
        // the host screen.
        this.connectionBanner = new ConnectionBannerController(getActivity());
        this.app = (MainApplication) getActivity().getApplication();
        // With missing arguments the lookup runs with an empty id.
        this.doorItem = (ResultItem.ResultGroup) this.app.findServer(eventSourceId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching; bindViews later finds the views through getActivity(), so
        // they must already be in the activity hierarchy by onActivityCreated.
        final View root = inflater.inflate(R.layout.event_details_fragment, container, false);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (this.cameras != null && this.cameras.size() > 0) {
            // Filtering runs before selectCurrentCamera, so index 0 is taken from the filtered
            // list.
            this.cameras = filterAccessibleCameras(this.cameras, this.app);
        }

        selectCurrentCamera();

        setTitle2(this.eventMessage);

        bindViews();
    }

    @Override
    public void onLoaded(long id, Bitmap bitmap) {
        // The callback can arrive after the fragment has left its activity, and it is then
        // ignored.
        if (isDetached()) {
            return;
        }

        // The bitmap is shown whenever the list is non-empty; the view switches to a centered fit
        // on a black background.
        if (this.cameras != null && this.cameras.size() > 0) {
            this.thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
            this.thumbnail.setBackgroundColor(Color.BLACK);
            this.thumbnail.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onFailed(long id) {
        // The fallback icon is set first, then the next camera is tried. With three cameras,
        // failures at index 0 and 1 request cameras 1 and 2, and a failure at index 2 leaves the
        // icon in place.
        this.thumbnail.setImageResource(R.drawable.alarm_with_cameras_icon);
        if (this.cameras != null && this.cameras.size() > 0 && this.cameraIndex < this.cameras.size() - 1) {
            // try to find other camera with valid thumbnail
            this.cameraIndex++;
            selectCurrentCamera();
            this.cameraNameText.setText(this.currentCamera.getName());
            this.playbackHelper.requestThumbnail(this.currentCamera.getId().toString(), this.eventTimestamp);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // thumbnail is null until bindViews runs, so a configuration change before that skips the
        // resize.
        if (this.thumbnail != null) {
            applyOrientation(newConfig);
        }

        // The door button exists only when a door was found, hence the null check.
        if (this.viewDoorButton != null) {
            this.viewDoorButton.invalidate();
        }
    }

    private void selectCurrentCamera() {
        if (this.cameras != null && this.cameras.size() > 0) {
            // Uses cameraIndex as it stands and leaves currentCamera null when the list is null or
            // empty.
            this.currentCamera = this.cameras.get(this.cameraIndex);
        }
    }

    private void bindViews() {
        // Every lookup here goes through the activity, so these ids must be unique within the
        // whole activity layout.
        eventsScroll = (ScrollView)getActivity().findViewById(R.id.scrollEvents);
        playbackButton = (Button)getActivity().findViewById(R.id.playbackButton);
        this.noCamerasText = (TextView) getActivity().findViewById(R.id.txtNoRelatedCameras);
        if (this.cameras == null || this.cameras.size() < 1) {
            this.noCamerasText.setVisibility(View.VISIBLE);
        }

        // get reference to thumbnail view
        this.thumbnail = (ImageView)getActivity().findViewById(R.id.eventThumbnail);
        this.thumbnail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openCameras(cameras, eventSource, eventTimestamp, eventMessage);
            }
        });

        this.playImage = (ImageView) getActivity().findViewById(R.id.imagePlay);

        // Needs thumbnail, noCamerasText, playImage and eventsScroll already found, which is why
        // it comes after those lookups.
        applyOrientation(getResources().getConfiguration());

        // get reference to camera name textView
        this.cameraNameText = (TextView) getActivity().findViewById(R.id.txtCameraName);

        // create playback helper
        this.playbackHelper = new ThumbnailLoader(getActivity());
        // add this class as a listener to the playback
        this.playbackHelper.addListener(this);

        // if there is a valid camera - request a thumbnail
        if (this.currentCamera != null) {
            // The request is keyed by the camera id string and the event time; the result returns
            // through onLoaded or onFailed.
            this.playbackHelper.requestThumbnail(this.currentCamera.getId().toString(), this.eventTimestamp);
            // Set camera's name
            this.cameraNameText.setText(this.currentCamera.getName());
        }

        // get reference to event place textView
        this.placeText = (TextView) getActivity().findViewById(R.id.txtEventPlace);
        this.placeText.setText(this.eventSource);

        // get reference to event message textView
        this.messageText = (TextView) getActivity().findViewById(R.id.txtEventMessage);

        // The reason replaces the layout's text only when it is non-empty; eventMessage is used
        // for the title instead.
        if (!eventReason.isEmpty()) {
            this.messageText.setText(this.eventReason);
        }

        // create time from timestamp and set it
        Date dateTime = new Date(this.eventTimestamp);
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss a");
        this.timeText = (TextView) getActivity().findViewById(R.id.txtEventTime);
        // The time uses the locale's MEDIUM time format in the device's default zone.
        DateFormat dateFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.MEDIUM);
        dateFormat.setTimeZone(TimeZone.getDefault());
        this.timeText.setText(dateFormat.format(dateTime));

        // create date from timestamp and set it
        formatter = new SimpleDateFormat("MMM dd, yyyy");
        this.dateText = (TextView) getActivity().findViewById(R.id.txtEventDate);
        // formatter now holds the MMM dd, yyyy pattern in the default zone and locale; a timestamp
        // of 0 with a UTC zone and an English locale shows Jan 01, 1970.
        this.dateText.setText(formatter.format(dateTime));

        if (cardHolder != null) {
            getActivity().findViewById(R.id.cardHolderDetails).setVisibility(View.VISIBLE);
            // Show bitmap
            this.cardHolderImage = (ImageView) getActivity().findViewById(R.id.imgCardHolderImage);
            if (this.cardHolder.pictureData != null && this.cardHolder.pictureData.getBytes() != null) {
                // pictureData holds Base64 text, and flag 0 is Base64.DEFAULT; without picture
                // data the image view is hidden.
                byte[] imageBytes = Base64.decode(this.cardHolder.pictureData.getBytes(), 0);
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                this.cardHolderImage.setVisibility(View.VISIBLE);
                this.cardHolderImage.setImageBitmap(bitmap);
            }
            else {
                this.cardHolderImage.setVisibility(View.GONE);
            }
            // Show name
            this.cardHolderNameText = (TextView) getActivity().findViewById(R.id.txtCardHolderName);
            this.cardHolderNameText.setText(this.cardHolder.holderName);

            // Show description
            this.cardHolderDescriptionText = (TextView) getActivity().findViewById(R.id.txtCardHolderDescription);
            this.cardHolderDescriptionText.setText(this.cardHolder.roles);

            // Show list of raw data details
            if (this.cardHolder.rawItems != null) {
                // Each non-null raw item produces one row of property name and value, read by
                // fixed property keys.
                for (CameraInfo item : this.cardHolder.rawItems) {
                    if (item == null)
                        continue;

                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.access_ctrl_cardholder_details_list_item, null);
                    // Bind name
                    TextView txt = (TextView) view.findViewById(R.id.cardHolderDetailsListItemDescription);

                    txt.setText(item.getProperty("AccessControlCredentialHolderPropertyName"));

                    // Bind value
                    txt = (TextView) view.findViewById(R.id.cardHolderDetailsListItemValue);

                    txt.setText(item.getProperty("AccessControlCredentialHolderPropertyValue"));

                    LinearLayout propertiesList = (LinearLayout) getActivity().findViewById(R.id.cardHolderDetailsPropertiesList);

                    // Don't show web cards
                    String value = item.getProperty("AccessControlCredentialHolderPropertyValue");
                    // Rows whose value matches Patterns.WEB_URL are inflated but never added to
                    // the list.
                    if (!Patterns.WEB_URL.matcher(value).matches()) {
                        propertiesList.addView(view);
                    }
                }
            }
        }

        if (this.doorItem != null) {
            this.viewDoorButton = (Button) getActivity().findViewById(R.id.btnViewDoor);
            this.viewDoorButton.setVisibility(View.VISIBLE);
            this.viewDoorButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // The loading dialog is shown on the UI thread before the door lookup moves to
                    // a background thread.
                    loadingDialog = ProgressDialog.show(EventDetailsFragment.this.getActivity(), "",
                            getString(R.string.accessControlLoadingDetails), true);

                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // The door counts as disabled when getPtzInfo returns null for its
                            // key; the message then names the access system taken from summary.
                            if (doorItem != null && doorItem.key != null) {
                                String accessSystemDisplayName = doorItem.summary;
                                // Check if the door is enabled
                                if (EventDetailsFragment.this.app.getPtzInfo(doorItem.key) == null) {
                                    String noCommandMessage = getString(R.string.accessControlDoorDisabledMessage, accessSystemDisplayName);

                                    showMessageDialog(noCommandMessage);
                                    loadingDialog.dismiss();
                                } else {
                                    // The bundle carries every door field to DoorDetailsFragment
                                    // or DoorDetailsActivity, and the same keys are used on both
                                    // paths.
                                    final Bundle bundle = new Bundle();
                                    bundle.putSerializable("ITEM_ID", doorItem.key);
                                    bundle.putSerializable("ITEM_NAME", doorItem.title);
                                    bundle.putSerializable("DOOR_TYPE", doorItem.label);
                                    bundle.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM", doorItem.summary);
                                    bundle.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM_ID", doorItem.details);
                                    bundle.putSerializable("DOOR_CATEGORY", doorItem.children);
                                    bundle.putSerializable("ITEM_COMMANDS", doorItem.extras);
                                    bundle.putSerializable("ITEM_CAMERAS", doorItem.items);
                                    bundle.putSerializable("AccessControlSystemsCount", systemsCount);
                                    // In MainSpinnerActivity, open the DoorDetailsFragment in drawer.
                                    if (getActivity() instanceof MainSpinnerActivity) {
                                        // The drawer and fragment transaction must be changed on
                                        // the UI thread, so that work is posted there from the
                                        // background thread.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
                                                drawerLayout.closeDrawers();

                                                DoorDetailsFragment doorDetailsFragment = new DoorDetailsFragment();
                                                doorDetailsFragment.setArguments(bundle);
                                                getFragmentManager()
                                                        .beginTransaction()
                                                        .replace(R.id.mainDrawerActivityContent, doorDetailsFragment)
                                                        .commit();
                                            }
                                        });
                                    } else {
                                        // Other hosts open DoorDetailsActivity with the same
                                        // bundle as extras; on both of these paths loadingDialog
                                        // stays open until onPause dismisses it.
                                        Intent intent = new Intent()
                                                .putExtras(bundle)
                                                .setAction(Intent.ACTION_VIEW)
                                                .setClass(getActivity(), DoorDetailsActivity.class);
                                        startActivity(intent);
                                    }
                                }
                            }
                        }
                    }).start();
                }
            });
        }

        if (systemsCount > 1) {
            getActivity().findViewById(R.id.layoutSystem).setVisibility(View.VISIBLE);
            accessControlSystemText = (TextView) getActivity().findViewById(R.id.txtAccessControlSystem);
            accessControlSystemText.setText(this.accessControlSystem);
        }

        playbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCameras(cameras, eventSource, eventTimestamp, eventMessage);
            }
        });

        // Playback button: hidden with no cameras; with several it shows a label with the count,
        // for example 3; with exactly one, that camera's id decides between hiding the button and
        // showing a single-camera label.
        if(this.cameras == null || this.cameras.size() == 0 ){
            playbackButton.setVisibility(View.GONE);
        }else if(this.cameras.size() > 1){
            playbackButton.setVisibility(View.VISIBLE);
            playbackButton.setText(getString(R.string.btn_see_cameras_alarm_details, this.cameras.size()));
        }else if(this.cameras.get(0).getId().toString().equals("00000000-0000-0000-0000-000000000000")  && this.cameras.size() <= 1) {
            playbackButton.setVisibility(View.GONE);
        }
        else if(!this.cameras.get(0).getId().toString().equals("00000000-0000-0000-0000-000000000000")  && this.cameras.size() <= 1) {
            playbackButton.setVisibility(View.VISIBLE);
            playbackButton.setText(getResources().getString(R.string.btn_see_camera));
        }


    }

    @Override
    public void onDetach( ) {
        super.onDetach();
    }

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
    }

    private void applyOrientation(Configuration newConfig) {

        FrameLayout.LayoutParams cameraParams;
        // The thumbnail height is a third of the display height in portrait and half in any other
        // orientation; a 1920 px display gives 640 or 960.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            cameraParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(getResources().getDisplayMetrics().heightPixels / 3));
        } else {
            cameraParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(getResources().getDisplayMetrics().heightPixels / 2));
        }

        this.thumbnail.setLayoutParams(cameraParams);

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the icon's size into outHeight, without allocating a
        // bitmap.
        bitmapOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(getResources(), R.drawable.alarm_with_cameras_icon, bitmapOptions);
        // show text in middle of the screen
        this.noCamerasText.setHeight(cameraParams.height);
        // The text starts below the middle by the icon's height; with a height of 640 and a 96 px
        // icon, the padding is 320 + 96 = 416.
        int paddingTop = (cameraParams.height / 2) + bitmapOptions.outHeight;
        this.noCamerasText.setPadding(0, paddingTop, 0, 0);
        this.noCamerasText.invalidate();
        this.thumbnail.invalidate();
        this.playImage.invalidate();
        this.eventsScroll.invalidate();

        if (this.viewDoorButton != null)
        {
            this.viewDoorButton.invalidate();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // start() registers the connectivity and server handlers while this screen is visible.
        this.connectionBanner.start();

        // show banner, if needed
        if (!this.connectionBanner.isConnectedToServer()) {
            this.connectionBanner.openServerList();
        } else {
            this.connectionBanner.showBannerIfNeeded();
        }
    }

    @Override
    public void onPause() {
        // Covers the door-details paths, which do not dismiss the loading dialog themselves.
        if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }

        // stop() removes the handlers registered in onResume.
        this.connectionBanner.stop();
        super.onPause();
        onSaveInstanceState(new Bundle());
        // Runs after stop(); it checks only isBannerAvailable, so it also saves or hides the
        // banner on screens that stop() skipped through isBannerAllowed.
        this.connectionBanner.refreshBanner();
    }

    /**
     * Callable from any thread: the work is posted to the UI thread, where any open loading dialog
     * is closed before the alert appears.
     */
    public void showMessageDialog(final String message) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(message);
                builder.setPositiveButton(R.string.dlgSetBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                final AlertDialog dialog = builder.create();
                // The button colour is set in the show listener, because getButton returns the
                // created button only once the dialog is showing.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface shownDialog) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                    }
                });
                dialog.show();
            }
        });
    }
}
