/*
 * Shows one alarm's details and lets the user change its state, priority and assignee.
 * onActivityCreated shows a progress dialog and fetches the alarm on a worker thread, which posts
 * message 101 to the handler. The handler then calls refreshViews, which fills the text views,
 * binds the spinners from the application's cached alarm states, requests a thumbnail and sets up
 * the playback button. Spinner selections and the AssignToActivity result send changes through
 * application.updateAlarm and can reload the alarm list fragment. The alarm field is set by the
 * worker thread and then read by refreshViews and every listener.
 */
package com.velvoza.ltsb.ux;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvoza.ltsb.ConnectionManager;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.ThumbnailLoader;
import com.velvoza.ltsb.alarm.Alarm;
import com.velvoza.xpmobilesdk.communication.CameraInfo;
import com.velvoza.ltsb.ConnectivityStateReceiver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AlarmDetailsFragment extends CameraLauncher implements ThumbnailLoader.ThumbnailListener
{
    /**
     * Set by the background fetch; stays null until that fetch returns an alarm.
     */
    private AlarmsFragment.AlarmItem alarm;
    private MainApplication application;
    private ImageView thumbnailView;
    private View loadingIndicator;
    private Button playbackButton;
    private ThumbnailLoader thumbnailLoader;
    private ProgressDialog progressDialog;
    private String alarmId;
    private String argument1;
    private String argument2;
    private AlarmDetailsHost host;
    public interface AlarmDetailsHost {}
    private List<Alarm> states = null;
    private List<Alarm> priorities = null;
    private ArrayAdapter<String> assignToAdapter = null;
    private Spinner assignToSpinner = null;
    /**
     * One-element array backing the assign-to adapter; writing index 0 and notifying the adapter
     * changes the label the spinner shows.
     */
    String[] assignToNames = new String[1];

    // Controller for error banners
    private ConnectionBannerController connectionBanner = null;

    /**
     * Stops the banner and unregisters the handler, undoing the two registrations made in
     * onResume.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        connectionBanner.stop();
        ConnectionManager.removeHandler(handler);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        connectionBanner.start();
        // When the banner reports a server connection but the application is not connected, the
        // shared connection error is shown.
        if (connectionBanner.isConnectedToServer() && !application.isConnected())
        {
            ConnectivityStateReceiver.showConnectionError();
        }
        ConnectionManager.addHandler(handler);
    }


    /**
     * Does nothing when the fragment has no view or the id is not found, so it is harmless after
     * the view is gone.
     */
    private void setViewText(int viewId, String text)
    {
        if (getView() != null)
        {
            TextView tv = (TextView) getView().findViewById(viewId);
            if (tv != null)
            {
                tv.setText(text);
            }
        }
    }

    /**
     * Refuses to open the assignee picker in the same disconnected case that onResume reports.
     * Request code 1 ties the result to onActivityResult.
     */
    private void startAssignTo()
    {
        if (connectionBanner.isConnectedToServer() && !application.isConnected())
        {
            ConnectivityStateReceiver.showConnectionError();
            return;
        }
        Intent i = new Intent(getActivity(), AssignToActivity.class);
        Bundle b = new Bundle();
        b.putString("AlarmSourceId", alarm.sourceId);
        i.putExtras(b);
        startActivityForResult(i, 1);
    }

    /**
     * Runs after the view exists, so getView() lookups below succeed.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        application = (MainApplication) getActivity().getApplication();
        playbackButton = (Button) getActivity().findViewById(R.id.playbackButton);
        connectionBanner = new ConnectionBannerController(getActivity());
        // Progress dialog
        String progressDlgTitle = getString(R.string.please_wait_msg);
        String progressDlgDescription = getString(R.string.retrieving_data_views_msg);
        // The dialog stays up until refreshViews dismisses it, so it stays open if the fetch
        // returns null.
        progressDialog = ProgressDialog.show(getActivity(), progressDlgTitle, progressDlgDescription, true);
        setTitle2("    ");

        // Assign views
        if(readAlarmId())
        {
            // The finally block always posts message 101, even if getLatestAlarm throws. The
            // handler drops a null alarm, so the views are not refreshed in that case.
            Thread t = new Thread() { public void run()
            {
                try
                {
                    alarm = application.getLatestAlarm(alarmId);
                }
                finally
                {
                    Message msg = new Message();
                    msg.what = 101;
                    msg.obj = alarm;
                    handler.sendMessage(msg);
                }
            }};
            // Views and fields assigned after this call are ready before message 101 is handled,
            // as long as the handler runs on the main looper, which this method also occupies.
            t.start();
        }
        else
        {
            getActivity().finish();
        }

        thumbnailView = (ImageView) getActivity().findViewById(R.id.alarmThumbnail);
        if (thumbnailView != null)
        {
            thumbnailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cameras open only when the alarm's camera id is not the all-zero id.
                    if (!alarm.cameraId.equals("00000000-0000-0000-0000-000000000000")) {
                        openCameras(alarm.relatedCameras, alarm.sourceName, alarm.time, alarm.message);
                    }
                }
            });
        }
        loadingIndicator = getView().findViewById(R.id.alarmLoadingIndicator);

        thumbnailLoader = new ThumbnailLoader(getActivity());
        thumbnailLoader.addListener(this);

        assignToSpinner = (Spinner) getView().findViewById(R.id.assign_to_spinner);
        //disables functionality for the spinner but not touch events
        assignToSpinner.setClickable(false);
        // Returning true consumes every touch, so the dropdown never opens. Only ACTION_UP starts
        // the picker, which gives one launch per tap.
        assignToSpinner.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP)
                    startAssignTo();
                return true;
            }
        });
    }

    /**
     * Handles the AssignToActivity result. The "no one" label is sent as an empty AssignedTo,
     * while alarm.assignedTo keeps the label text, which also matches what refreshViews shows for
     * an empty assignee.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                String username = data.getStringExtra("Username");
                data.removeExtra("Username");
                // Picking the current assignee again sends no update.
                if (username != null && !username.equals(alarm.assignedTo))
                {
                    //Update assignedTo
                    HashMap<String, String> alarmDic = new HashMap<String, String>();
                    if (username.equals(getResources().getString(R.string.assign_to_no_one))) {
                        alarmDic.put("AssignedTo", "");
                    } else {
                        alarmDic.put("AssignedTo", username);
                    }
                    if (!application.updateAlarm(alarm.alarmId, alarmDic)) {
                        showUpdateError();
                    } else {
                        alarm.assignedTo = username;
                        assignToNames[0] = username;
                        assignToAdapter.notifyDataSetChanged();
                        refreshListFragment();
                    }
                }
            }
        }
    }

    private void bindPrioritySpinner()
    {
        // The preselected index comes from matching the alarm's current priority text and number;
        // see findSelectedIndex.
        setupSpinner(R.id.alarm_spinnerPriority, toNames(priorities), findSelectedIndex(priorities, alarm.priorityText, alarm.priority), new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                saveFilterChoice(priorities.get(position), alarm.priorityText, alarm.priority, "Priority");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * State changes also reload the list fragment, while priority changes do not.
     */
    private void bindStateSpinner()
    {
        setupSpinner(R.id.alarm_spinnerState, toNames(states), findSelectedIndex(states, alarm.stateText, alarm.state), new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                saveFilterChoice(states.get(position), alarm.stateText, alarm.state, "State");
                refreshListFragment();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Labels come from getState() for both the state and priority lists. A null list gives an
     * empty array.
     */
    private String[] toNames(List<Alarm> items)
    {
        if (items != null) {
            String[] names = new String[items.size()];
            for(int i = 0; i < items.size(); ++i)
            {
                names[i] = items.get(i).getState();
            }
            return names;
        }
        else {
            return new String[0];
        }
    }

    /**
     * Returns the first item whose number and label both match, or 0 when none does or the list is
     * null. For example, if the label matches but the number differs, that item is skipped.
     */
    private int findSelectedIndex(List<Alarm> items, String name, int id)
    {
        if(items != null)
        {
            for(int i = 0; i < items.size(); ++i)
            {
                Alarm a = items.get(i);
                if (a.getPriority() == id && a.getState().equals(name))
                {
                    return i;
                }
            }
        }
        return 0;
    }
    
    /**
     * The comparison keeps a selection equal to the alarm's current value, such as the preselected
     * item the spinner reports, from sending an update. The request carries only one key, dic,
     * mapped to the chosen item's UUID. The local alarm fields are then copied from the chosen
     * item: its number into priority or state and its label into the matching text field.
     */
    private void saveFilterChoice(Alarm v, String name, int id, String dic)
    {
        if (id != v.getPriority() || !name.equals(v.getState()))
        {
            HashMap<String, String> alarmDic = new HashMap<String, String>();
            alarmDic.put(dic, v.getUuid().toString());
            if (!application.updateAlarm(alarm.alarmId, alarmDic))
            {
                showUpdateError();
            }
            if (dic.equals("Priority"))
            {
                alarm.priority = v.getPriority();
                alarm.priorityText = v.getState();
            }
            else if (dic.equals("State"))
            {
                alarm.state = v.getPriority();
                alarm.stateText = v.getState();
            }
        }
    }
    
    /**
     * Skips silently when the layout has no spinner with that id. The listener is attached after
     * setSelection.
     */
    private void setupSpinner(int id, String[] names, int selected, AdapterView.OnItemSelectedListener onItemSelectedListener)
    {
        Spinner spinner = (Spinner) getView().findViewById(id);
        if (spinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    getActivity(), R.layout.spinner_text_view_white, names);
            adapter.setDropDownViewResource(R.layout.spinner_drop_down_view_white);
            spinner.setAdapter(adapter);
            spinner.setSelection(selected);
            spinner.setOnItemSelectedListener(onItemSelectedListener);
        }
    }

    private void showUpdateError()
    {
        AlertDialog.Builder alertDBuilder = new AlertDialog.Builder(getActivity());
        alertDBuilder.setTitle(getString(R.string.alarms_updateErrorTitle))
                .setMessage(getString(R.string.alarms_updateErrorMsg))
                .setNegativeButton(R.string.dlgOKBtn, null)
                .setCancelable(true).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);
        item.getItemId();
        return true;
    }

    /**
     * For the all-zero camera id the bitmap is centred without scaling up, and the background
     * colour is left as it is.
     */
    @Override
    public void onLoaded(long t, Bitmap bitmap) {
        loadingIndicator.setVisibility(View.GONE);
        if(!alarm.cameraId.equals("00000000-0000-0000-0000-000000000000")) {
            thumbnailView.setBackgroundColor(Color.TRANSPARENT);
            thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        else {
            thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        thumbnailView.setImageBitmap(bitmap);
    }

    /**
     * On failure the spinner is hidden and a fixed icon replaces the thumbnail.
     */
    @Override
    public void onFailed(long t) {
        loadingIndicator.setVisibility(View.GONE);
        thumbnailView.setImageResource(R.drawable.alarm_with_cameras_icon);
    }

    /**
     * With no looper argument, the handler is bound to the looper of the thread that builds the
     * fragment. It is also registered with ConnectionManager in onResume. Codes other than 101,
     * including 0, are ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    break;
                case 101: {
                    AlarmsFragment.AlarmItem item = (AlarmsFragment.AlarmItem)msg.obj;
                    // A null alarm means the fetch failed, and isAdded() keeps views and
                    // getString() from being used after the fragment has detached.
                    if(item != null && isAdded())
                    {
                        refreshViews();
                    }
                    break;
                }
            }
        }
    };

    private void setupAssignToAdapter()
    {
        assignToAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_text_view_white, assignToNames);
        assignToAdapter.setDropDownViewResource(R.layout.spinner_drop_down_view_white);
        assignToSpinner.setAdapter(assignToAdapter);
    }

    /**
     * Called only from the handler after a successful fetch.
     */
    private void refreshViews()
    {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        setViewText(R.id.alarm_name, alarm.title);
        setViewText(R.id.alarm_msg, alarm.message);
        setViewText(R.id.alarm_date, alarm.getDateText());
        setViewText(R.id.alarm_time, alarm.getTimeText());
        setViewText(R.id.alarm_description, alarm.description);
        setViewText(R.id.alarm_source, alarm.sourceName);

        if (getView() != null) {
            setTitle2(alarm.title);
        }

        if (alarm.assignedTo.equals(""))
        {
            assignToNames[0] = getString(R.string.assign_to_no_one);
        }
        else
        {
            assignToNames[0] = alarm.assignedTo;
        }

        Map<String, List<Alarm>> all = application.getCachedAlarmStates();
        // When the cache is empty or null, states and priorities keep whatever they held before,
        // and a spinner is bound only when its list is non-empty.
        if(all != null && all.size() > 0) {
            states = all.get("States");
            priorities = all.get("Priorities");
        }
        if (states != null && states.size() > 0)
        {
            bindStateSpinner();
        }
        if (priorities != null && priorities.size() > 0)
        {
            bindPrioritySpinner();
        }
        setupAssignToAdapter();

        thumbnailLoader.requestThumbnail(alarm.cameraId, alarm.time);

        setupPlaybackButton();
    }

    /**
     * Keeps only cameras the session may access, then makes sure the source camera is first in the
     * list. For example, one accessible related camera that is not the source becomes two cameras,
     * showing the plural button with the count 2. A non-zero source camera left alone shows the
     * single-camera button, and an all-zero source with at most one camera hides the button.
     */
    private void setupPlaybackButton() {
        alarm.relatedCameras = filterAccessibleCameras(alarm.relatedCameras, application);
        boolean containsSource = false;
        Iterator<CameraInfo> it;
        for (it = alarm.relatedCameras.iterator(); it.hasNext(); )
        {
            if (it.next().getId().toString().equals(alarm.cameraId))
            {
                containsSource = true;
                break;
            }
        }
        if (!containsSource)
        {
            // The inserted entry carries only the source name and id, built by parsing
            // alarm.cameraId.
            alarm.relatedCameras.add(0, new CameraInfo("", alarm.sourceName, "", UUID.fromString(alarm.cameraId)));
        }

        if (alarm.relatedCameras != null && alarm.relatedCameras.size() > 1) {
            playbackButton.setVisibility(View.VISIBLE);
            playbackButton.setText(getString(R.string.btn_see_cameras_alarm_details, alarm.relatedCameras.size()));
        } else if (alarm.cameraId.equals("00000000-0000-0000-0000-000000000000") && alarm.relatedCameras.size() <= 1 ) {
            playbackButton.setVisibility(View.GONE);
        } else if (!alarm.cameraId.equals("00000000-0000-0000-0000-000000000000") && alarm.relatedCameras.size() <= 1) {
            playbackButton.setVisibility(View.VISIBLE);
            playbackButton.setText(getResources().getString(R.string.btn_see_camera));
        } else {
            playbackButton.setVisibility(View.GONE);
        }

        playbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCameras(alarm.relatedCameras, alarm.sourceName, alarm.time, alarm.message);
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    /**
     * Reads the alarm id from the fragment arguments. onActivityCreated fetches only when this
     * returns true and otherwise finishes the activity.
     */
    private boolean readAlarmId()
    {
        Bundle args = getArguments();
        alarmId = args.getString("ALARM_ID");
        return true;
    }

    public AlarmDetailsFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            argument1 = getArguments().getString("param1");
            argument2 = getArguments().getString("param2");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.alarm_details_fragment, container, false);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    /**
     * Reloads the alarm list only when the activity has a drawer layout and is a
     * MainSpinnerActivity. Only the first AlarmsFragment found is reloaded, starting from 0.
     */
    private void refreshListFragment() {
        if (getActivity().findViewById(R.id.drawer_layout) != null && getActivity() instanceof MainSpinnerActivity) {
            for (int i = 0; i < getFragmentManager().getFragments().size(); i++) {
                if (getFragmentManager().getFragments().get(i) instanceof  AlarmsFragment) {

                    AlarmsFragment alarmsFragmentList = (AlarmsFragment) getFragmentManager().getFragments().get(i);
                    alarmsFragmentList.loadAlarms(0);
                    break;
                }
            }
        }
    }

}
