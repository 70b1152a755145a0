/*
 * Shows the server's alarms as a list, fetched in pages of 30, with camera thumbnails, a
 * swipe-to-open acknowledge panel on each row, a spinner to choose between my alarms and all
 * alarms, and a filter dialog. loadAlarms starts a background thread that calls app.fetchAlarms
 * and posts the result to handler. The handler appends the result to the shared alarms list, adds
 * a marker row with a null alarmId after a full page, refreshes the adapter and schedules
 * updateThumbnails. updateThumbnails records each ThumbnailLoader request id against its list
 * position in thumbnailPositions, and onLoaded and onFailed use that map to find the row to
 * update. The loading flag stops a second fetch from starting until the handler has handled the
 * current one, and handler is registered with the connection sources in onResume and removed in
 * onPause.
 */
package com.velvoza.ltsb.ux;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velvoza.ltsb.AlarmFilter;
import com.velvoza.ltsb.ConnectionManager;
import com.velvoza.ltsb.ConnectivityStateReceiver;
import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.ThumbnailLoader;
import com.velvoza.ltsb.alarm.Alarm;
import com.velvoza.xpmobilesdk.communication.CameraInfo;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * List fragment that also registers itself as a ThumbnailLoader listener, so the loader reports
 * each finished or failed request through onLoaded or onFailed.
 */
@SuppressLint("ValidFragment")
public class AlarmsFragment extends BaseListFragment implements ThumbnailLoader.ThumbnailListener {
    /**
     * Tag passed to every LogHelper.logDebug call in this class.
     */
    private final static String LOG_TAG = "e";

    private ThumbnailLoader thumbnailLoader;
    /**
     * Read once when the class loads and shared by all AlarmItem formatting, so a later change of
     * the device's default zone is not picked up.
     */
    private static TimeZone timeZone = TimeZone.getDefault();

    /**
     * Scroll state of the list, captured by onSaveInstanceState (which onPause calls). onResume
     * restores it and then clears it, but only when connected.
     */
    private Parcelable savedListState = null;
    /**
     * The same list instance is handed to AlarmListAdapter, so adding or removing items here
     * changes what the adapter shows once notifyDataSetChanged runs. The last entry may be the
     * load-more marker, whose alarmId is null.
     */
    private List<AlarmItem> alarms = new ArrayList<AlarmItem>();
    private AlarmListAdapter adapter;
    private long lastFetchId = ConnectionManager.getGeneration() - 1;

    /**
     * Maps a request id returned by thumbnailLoader.requestThumbnail to the list position it was
     * requested for. A full reload clears it, and each answered request removes its entry.
     */
    private Map<Long, Integer> thumbnailPositions = new HashMap<Long, Integer>();

    private SwipeRefreshLayout refreshLayout = null;
    /**
     * Set by pull-to-refresh, so that the list handler knows to stop the refresh spinner once the
     * data arrives.
     */
    private boolean refreshRequested = false;

    /**
     * Set in onCreate. The first fetch thread clears it and loads the alarm states before
     * fetching, so stateName has data to search.
     */
    private boolean firstLoad = false;

    /**
     * Mutable holder for one row. A null alarmId marks the load-more row. swipeState remembers
     * whether the acknowledge panel is open, so getView can show it again when the row is rebound.
     */
    public static class AlarmItem implements Comparable {
        public String message = "";
        public boolean swipeState = false;
        public String title = "";
        public long time = 0;
        public String cameraId = "";
        public String assignedTo = "";
        public String description = "";
        public int state = 0;
        public String stateText = "";
        public int priority = 0;
        public String priorityText = "";
        public String type = "";
        public String alarmId = "";
        public String sourceName = "";
        public String sourceId = "";

        public ArrayList<CameraInfo> relatedCameras = new ArrayList<CameraInfo>();

        /**
         * Casts without checking, so comparing with anything other than an AlarmItem throws
         * ClassCastException.
         */
        @Override
        public int compareTo(Object another) {
            return compareByTime((AlarmItem) another);
        }

        /**
         * Builds a new medium-style time formatter for the default locale on every call and
         * formats time, read as epoch milliseconds, in the shared timeZone.
         */
        public String getTimeText() {
            DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
            df.setTimeZone(timeZone);
            return df.format(new Date(time));
        }

        /**
         * Same as getTimeText, but uses the medium date style.
         */
        public String getDateText() {
            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
            df.setTimeZone(timeZone);
            return df.format(new Date(time));
        }

        @Override
        public String toString() {
            return getTimeText() + " " + getDateText() + ": " + title + " {" +
                    cameraId + "} " + message + "\r\nassigned to:" + assignedTo + ", state:" + state +
                    ", type:" + type + "\r\ndescription: " + description + "sourceId: " + sourceId + "swipeState: " + swipeState +
                    "\r\nrelatedCameras:" + relatedCameras.toString();
        }

        // Default sorting of alarms: order by time, newest to oldest
        public int compareByTime(AlarmItem another) {
            // A positive difference means the other alarm is newer, so this item sorts after it.
            // Example: this.time=2000 and another.time=1000 gives res=-1000, which returns -1, so
            // the newer item comes first.
            long res = another.time - time;
            if (res < 0) {
                return -1;
            } else if (res > 0) {
                return 1;
            } else {
                return 0;
            }
        }

        /**
         * The state argument is a display style, not an alarm state: 1 shows the acknowledge
         * button, 2 shows already acknowledged, 3 shows acknowledged just now, 4 shows that
         * acknowledging failed and 5 shows that the alarm cannot be acknowledged. Any other value
         * leaves the view unchanged. Returns the view it was given.
         */
        public static View applyStateStyle(View view, int state, Context context) {
            View acknowledgeAlarmLayout = view.findViewById(R.id.acknowledge_alarm_layout);
            View acknowledgeButton = view.findViewById(R.id.acknowledge_button);
            View fillerView = view.findViewById(R.id.view_filler);
            ImageView checkMarkImageView = (ImageView) view.findViewById(R.id.check_iv);
            TextView stateAlarmTextView = (TextView) view.findViewById(R.id.textForSwipe);

            switch (state) {
                case 1: {
                    acknowledgeAlarmLayout.setBackgroundColor(Color.parseColor("#009CDE"));
                    acknowledgeButton.setVisibility(View.VISIBLE);
                    fillerView.setVisibility(View.VISIBLE);
                    checkMarkImageView.setVisibility(View.GONE);
                    stateAlarmTextView.setVisibility(View.GONE);
                }
                break;
                case 2: {
                    acknowledgeAlarmLayout.setBackgroundColor(Color.parseColor("#009CDE"));
                    acknowledgeButton.setVisibility(View.GONE);
                    fillerView.setVisibility(View.GONE);
                    view.findViewById(R.id.check_iv).setVisibility(View.VISIBLE);
                    checkMarkImageView.setImageResource(R.drawable.checkmark_alarm);

                    stateAlarmTextView.setVisibility(View.VISIBLE);
                    stateAlarmTextView.setText(context.getResources().getString(R.string.alarm_already_acknowledged));
                }
                break;
                case 3: {
                    acknowledgeAlarmLayout.setBackgroundColor(Color.parseColor("#009CDE"));
                    acknowledgeButton.setVisibility(View.GONE);
                    fillerView.setVisibility(View.GONE);
                    checkMarkImageView.setVisibility(View.VISIBLE);

                    checkMarkImageView.setImageResource(R.drawable.checkmark_alarm);

                    stateAlarmTextView.setVisibility(View.VISIBLE);
                    stateAlarmTextView.setText(context.getResources().getString(R.string.alarm_is_acknowledged));
                }
                break;
                case 4: {
                    // Styles 4 and 5 use a different background color and the warning drawable in
                    // place of the check mark.
                    acknowledgeAlarmLayout.setBackgroundColor(Color.parseColor("#363636"));
                    acknowledgeButton.setVisibility(View.GONE);
                    fillerView.setVisibility(View.GONE);

                    checkMarkImageView.setVisibility(View.VISIBLE);
                    checkMarkImageView.setImageResource(R.drawable.warning);

                    stateAlarmTextView.setVisibility(View.VISIBLE);
                    stateAlarmTextView.setText(context.getResources().getString(R.string.acknowledged_failed));
                }
                break;
                case 5: {
                    acknowledgeAlarmLayout.setBackgroundColor(Color.parseColor("#363636"));
                    acknowledgeButton.setVisibility(View.GONE);
                    fillerView.setVisibility(View.GONE);

                    checkMarkImageView.setVisibility(View.VISIBLE);
                    checkMarkImageView.setImageResource(R.drawable.warning);

                    stateAlarmTextView.setVisibility(View.VISIBLE);
                    stateAlarmTextView.setText(context.getResources().getString(R.string.acknowledged_cannot));
                }
                break;
            }
            return view;
        }
    }

    /**
     * Adapter over the fragment's alarms list that builds two kinds of row: the alarm row and the
     * load-more row. It also hands the shared swipe listener to the controls inside each row.
     */
    public static class AlarmListAdapter extends ArrayAdapter<AlarmItem> {
        private Context context;
        private List<AlarmItem> items;
        private MainApplication app;
        private SwipeDismissTouchListener swipeListener = null;

        /**
         * context must be an Activity, because the application is reached through a cast. Any
         * other Context throws ClassCastException here.
         */
        public AlarmListAdapter(Context context, int resourceId, List<AlarmItem> objects, SwipeDismissTouchListener swipeListener) {
            super(context, resourceId, objects);
            this.context = context;
            this.items = objects;
            this.swipeListener = swipeListener;
            this.app = (MainApplication) ((Activity) context).getApplication();
        }

        @Override
        public View getView(final int position, final View convertView, ViewGroup parent) {
            // Reuses the recycled row when there is one. The check below handles a recycled view
            // of the wrong kind.
            View rowView = convertView;
            final AlarmItem alarm = items.get(position);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A null alarmId marks the load-more marker appended by the list handler, which gets
            // its own layout.
            if (alarm.alarmId != null) {
                // Use alarm_list_row.xml
                if (rowView == null) {
                    rowView = inflater.inflate(R.layout.alarm_list_row, null);
                }
                if (alarm != null) {
                    // A recycled view may be a load-more row, which has no alarmMessage view, so a
                    // fresh alarm row is inflated in that case.
                    if (rowView.findViewById(R.id.alarmMessage) == null) {
                        rowView = inflater.inflate(R.layout.alarm_list_row, null);
                    }

                    TextView message = (TextView) rowView.findViewById(R.id.alarmMessage);
                    TextView source = (TextView) rowView.findViewById(R.id.alarmSource);
                    TextView time = (TextView) rowView.findViewById(R.id.alarmTime);
                    TextView alarmState = (TextView) rowView.findViewById(R.id.alarm_state);
                    TextView date = (TextView) rowView.findViewById(R.id.alarmDate);
                    ImageView iconView = (ImageView) rowView.findViewById(R.id.listIcon);

                    final View loadingView = (View) rowView.findViewById(R.id.thumbnailLoadingIndicator);

                    message.setText(alarm.message);
                    source.setText(alarm.sourceName);
                    alarmState.setText(stateName(alarm.state));
                    time.setText(alarm.getTimeText());
                    date.setText(alarm.getDateText());

                    // placeholder icon until the thumbnail arrives
                    iconView.setScaleType(ImageView.ScaleType.CENTER);
                    // The icon stays hidden behind the loading indicator until onLoaded or
                    // onFailed finds this row by position and reveals it.
                    iconView.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
                    iconView.setImageResource(R.drawable.camera);
                    iconView.setVisibility(View.GONE);

                    loadingView.setVisibility(View.VISIBLE);
                    // Rebuilds the panel from swipeState, because the row view may have been
                    // recycled. State 1 maps to style 1 (button), state 4 to style 2 (already
                    // acknowledged), and every other state to style 5 (cannot acknowledge).
                    if (alarm.swipeState == false) {
                        rowView.findViewById(R.id.acknowledge_alarm_layout).setVisibility(View.GONE);
                    } else {
                        rowView.findViewById(R.id.acknowledge_alarm_layout).setVisibility(View.VISIBLE);
                        if (items.get(position).state == 1) {
                            AlarmItem.applyStateStyle(rowView, 1, context);
                        } else if (items.get(position).state == 4) {
                            AlarmItem.applyStateStyle(rowView, 2, context);
                        } else {
                            AlarmItem.applyStateStyle(rowView, 5, context);
                        }
                    }
                    // Final copy, so the listeners created below can reach the row that was bound
                    // at this point.
                    final View rowView1 = rowView;
                    ImageButton imageButtonArrow = (ImageButton) rowView.findViewById(R.id.undoArrow);
                    // Hides this row's acknowledge panel when the undo arrow is tapped.
                    imageButtonArrow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rowView1.findViewById(R.id.acknowledge_alarm_layout).setVisibility(View.GONE);
                        }
                    });
                    // Attaches the list's swipe listener to the row's own controls as well, so a
                    // swipe that starts on them still reaches the dismiss logic.
                    imageButtonArrow.setOnTouchListener(swipeListener);
                    rowView.findViewById(R.id.textForSwipe).setOnTouchListener(swipeListener);

                    Button acknowledgeButton = (Button) rowView.findViewById(R.id.acknowledge_button);
                    acknowledgeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog is modal and indeterminate, and the check that follows
                            // runs on the UI thread.
                            ProgressDialog dialogPleaseWait = ProgressDialog.show(context,
                                    context.getResources().getString(R.string.please_wait_msg),
                                    context.getResources().getString(R.string.acknowledging), true);
                            // isAuthenticated is called directly in the click handler, and the
                            // dialog is dismissed once it returns.
                            boolean isAuthenticated = app.isAuthenticated(alarm.alarmId);
                            dialogPleaseWait.dismiss();
                            // On success the item's state becomes 4, so the next rebind of this
                            // row goes through the mapping above and shows style 2. On failure the
                            // state is left as it was.
                            if (isAuthenticated) {
                                AlarmItem.applyStateStyle(rowView1, 3, context);
                                alarm.state = 4;
                                alarm.stateText = stateName(alarm.state);
                                ((TextView) rowView1.findViewById(R.id.alarm_state)).setText(alarm.stateText);
                            } else {
                                AlarmItem.applyStateStyle(rowView1, 4, context);
                            }
                        }
                    });

                    // Alarms with this fixed camera id show the output drawable at once and get no
                    // thumbnail request, because updateThumbnails skips the same id.
                    if (alarm.cameraId.equals("00000000-0000-0000-0000-000000000000")) {
                        ImageView image_output = (ImageView) rowView.findViewById(R.id.listIcon);
                        image_output.setVisibility(View.VISIBLE);
                        image_output.setImageBitmap(((BitmapDrawable) (context.getResources().getDrawable(R.drawable.output))).getBitmap());
                        loadingView.setVisibility(View.GONE);
                    }
                }
            } else {
                // "load more" item
                // Use recording_button_row.xml
                return inflater.inflate(R.layout.recording_button_row, null);
            }

            return rowView;
        }

        /**
         * Searches the cached "States" list in order and returns getState() of the first entry
         * whose getPriority() equals idState. Returns "" when nothing matches. The cache must hold
         * a list under "States", or iterating it throws NullPointerException.
         */
        private String stateName(int idState) {
            List<Alarm> listStates = (List<Alarm>) app.getCachedAlarmStates().get("States");
            for (Alarm alarm : listStates) {
                if (alarm.getPriority() == idState) {
                    return alarm.getState();
                }
            }
            return "";
        }
    }

    /**
     * Becoming visible triggers a full reload from the newest alarm. Before the fragment is
     * attached, loadAlarms only clears the list and returns.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            loadAlarms(0);
        }
    }

    /**
     * Sets the empty-list text and background once the view exists. updateEmptyView does nothing
     * while getView is null.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateEmptyView();
    }

    /**
     * Runs before the first fetch: it wires the thumbnail callbacks, marks that alarm states still
     * need loading, and caches the two strings without which showProgress shows nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setHasOptionsMenu(true);
        this.thumbnailLoader = new ThumbnailLoader(getActivity());
        this.thumbnailLoader.addListener(this);
        app = (MainApplication) getActivity().getApplication();
        firstLoad = true;

        // setup helper for the connection status
        connectionBanner = new ConnectionBannerController(getActivity());

        pleaseWaitMessage = getString(R.string.please_wait_msg);
        retrievingDataMessage = getString(R.string.retrieving_data_views_msg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.alarms_list_layout, container, false);

        // Position 0 means my alarms only and position 1 means all alarms. Without a current
        // filter the spinner defaults to 0.
        Spinner mySpinner = (Spinner) view.findViewById(R.id.my_alarms_selector);

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_text_view, getResources().getStringArray(R.array.my_alarms_selector));
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_drop_down_view);

        mySpinner.setAdapter(spinnerAdapter);
        if (AlarmFilter.getCurrent() != null) {
            mySpinner.setSelection(AlarmFilter.getCurrent().isMyAlarmsOnly() ? 0 : 1);
        } else {
            mySpinner.setSelection(0);
        }
        mySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            // Saves the new choice into the current filter and refreshes the stream files, then
            // reloads only if the fragment is visible. With no current filter, the choice is not
            // stored.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                AlarmFilter filter = AlarmFilter.getCurrent();
                boolean value = position == 0;

                if (filter != null) {
                    filter.setMyAlarmsOnly(value);
                    filter.save(getActivity());
                    app.refreshStreamFiles();
                }
                if (getUserVisibleHint()) {
                    loadAlarms(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The ListView is looked up inside this layout below, so alarms_list_layout must nest
        // android.R.id.list within alarmsRefreshLayout.
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.alarmsRefreshLayout);

        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    LogHelper.logDebug(LOG_TAG, "Refresh alarms...");
                    refreshRequested = true;
                    loadAlarms(0);
                }
            });
        }

        ListView listView = (ListView) refreshLayout.findViewById(android.R.id.list);

        // Swiping a row toggles its acknowledge panel. acknowledgedPosition tracks the one open
        // panel, so swiping another row closes the previous one first.
        SwipeDismissTouchListener.DismissCallback callbackSwipe = new SwipeDismissTouchListener.DismissCallback() {

            private int acknowledgedPosition = -1;

            @Override
            public boolean canDismiss(int position) {
                // always allow dismiss
                return true;
            }

            @Override
            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                for (int position : reverseSortedPositions) {
                    View currentView = getItemView(listView, position);

                    if (currentView != null) {
                        // The upper bound check is needed because the list may have shrunk since
                        // the panel was opened, for example after a reload.
                        if (acknowledgedPosition >= 0 && acknowledgedPosition != position &&
                                        acknowledgedPosition < listView.getAdapter().getCount()) {
                            View lastView = getItemView(listView, acknowledgedPosition);
                            lastView.findViewById(R.id.acknowledge_alarm_layout).setVisibility(View.GONE);
                            AlarmItem lastItem = alarms.get(acknowledgedPosition);
                            lastItem.swipeState = false;
                        }

                        // A second swipe on an open row closes it and forgets the position.
                        // Otherwise the panel opens, styled by the same state mapping getView
                        // uses.
                        if (currentView.findViewById(R.id.acknowledge_alarm_layout).getVisibility() == View.VISIBLE) {
                            currentView.findViewById(R.id.acknowledge_alarm_layout).setVisibility(View.GONE);
                            AlarmItem alarm = alarms.get(position);
                            alarm.swipeState = false;
                            acknowledgedPosition = -1;
                        } else {
                            currentView.findViewById(R.id.acknowledge_alarm_layout).setVisibility(View.VISIBLE);

                            if (alarms.get(position).state == 1) {
                                AlarmItem.applyStateStyle(currentView, 1, getActivity());
                            } else if (alarms.get(position).state == 4) {
                                AlarmItem.applyStateStyle(currentView, 2, getActivity());
                            } else {
                                AlarmItem.applyStateStyle(currentView, 5, getActivity());
                            }

                            AlarmItem alarm = alarms.get(position);
                            alarm.swipeState = true;
                            acknowledgedPosition = position;
                        }
                    }
                }
            }

            // Returns the on-screen child for a visible position. For any other position it asks
            // the adapter for a new detached row, so only the swipeState change outlives the call.
            // Example: first visible 5 with 4 children covers 5..8, so position 7 maps to child 2
            // and position 10 goes to the adapter.
            private View getItemView(ListView listView, int itemPosition) {
                int firstListItemPosition = listView.getFirstVisiblePosition();
                int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

                if (itemPosition < firstListItemPosition || itemPosition > lastListItemPosition ) {
                    return listView.getAdapter().getView(itemPosition, null, listView);
                } else {
                    final int childIndex = itemPosition - firstListItemPosition;
                    return listView.getChildAt(childIndex);
                }
            }
        };
        // The same listener handles touches on the list and, through the adapter, on the controls
        // inside each row. It also receives the refresh layout.
        SwipeDismissTouchListener swipeListener = new SwipeDismissTouchListener(listView, callbackSwipe, refreshLayout);
        listView.setOnTouchListener(swipeListener);

        // The adapter wraps the alarms field itself, which the handler and the click paths mutate
        // in place.
        adapter = new AlarmListAdapter(getActivity(), R.id.title, alarms, swipeListener);
        setListAdapter(adapter);
        return view;
    }

    /**
     * Highlights the filter icon only when connected and the current filter has priority or state
     * text. loadAlarms calls invalidateOptionsMenu, so the icon is updated on each load.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        boolean filterApplied = false;

        if (ConnectionManager.isConnected()) {
            AlarmFilter af = AlarmFilter.getCurrent();
            if (af != null && (!af.getPrioritiesText().isEmpty() || !af.getStatesText().isEmpty())) {
                filterApplied = true;
            }
        }
        menu.findItem(R.id.item_view_filter).setIcon(getResources().getDrawable (filterApplied ? R.drawable.filter_blue : R.drawable.filter));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.alarmstab_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.item_view_filter) {
            showFilterDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes any filter dialog already tagged "filters_dialog" before showing a new one. Request
     * code 10 is what onActivityResult looks for.
     */
    private void showFilterDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("filters_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment newFragment = AlarmsFilterDialogFragment.newInstance();
        newFragment.setTargetFragment(this, 10);
        newFragment.show(ft, "filters_dialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10 matches the target request code set in showFilterDialog. RESULT_OK starts a full
        // reload with the new filter.
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                loadAlarms(0);
            }
        }
    }

    /**
     * Registers handler for connection messages while the fragment is in front, and onPause
     * unregisters it. When not connected, the server list is opened instead of restoring or
     * loading anything.
     */
    @Override
    public void onResume() {
        super.onResume();

        ConnectionManager.addHandler(handler);
        ConnectivityStateReceiver.addHandler(handler);

        // The banner controller runs while the fragment is in front. onPause stops it again.
        connectionBanner.start();
        if (connectionBanner.isConnectedToServer()) {
            // A saved state exists after a pause, because onPause captures one, so returning to a
            // visible fragment restores the scroll position and reloads the list.
            if (savedListState != null) {
                getListView().onRestoreInstanceState(savedListState);
                if (this.getUserVisibleHint()) {
                    loadAlarms(0);
                }
            }
            savedListState = null;

            // Requires the host to be a MainSpinnerActivity, or the cast throws
            // ClassCastException.
            MainSpinnerActivity activity = ((MainSpinnerActivity)getActivity());
            activity.startActivityHelper();

            // An alarm id queued through setAlarmId is opened only once connected, and then
            // cleared so that it opens only once.
            if (alarmId != null) {
                openAlarmById(alarmId);
                alarmId = null;
            }
        } else {
            connectionBanner.openServerList();
        }
    }

    /**
     * Tears down what onResume set up. It then calls onSaveInstanceState with a throwaway bundle
     * only to capture the list's scroll state into savedListState for the next onResume.
     */
    @Override
    public void onPause() {
        dismissProgress();

        ConnectionManager.removeHandler(handler);
        ConnectivityStateReceiver.removeHandler(handler);

        connectionBanner.stop();

        super.onPause();
        onSaveInstanceState(new Bundle());
        ((MainSpinnerActivity)getActivity()).stopActivityHelper();
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment, so
     * results posted from the fetch threads are handled on that thread and can touch the views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // connection state messages need no handling here
                case 0:
                case 1:
                case 2:
                    break;
                // msgAlarms is null when the fetch threw an exception or returned nothing. Nothing
                // is appended then, but loading is still cleared below, so a later load can start.
                case MSG_ALARM_LIST_RECEIVED: {
                    dismissProgress();

                    List<AlarmItem> msgAlarms = (List<AlarmItem>) msg.obj;

                    if (msgAlarms != null) {
                        // fetched alarms successfully
                        alarms.addAll(msgAlarms);

                        // check if we have additional alarms to fetch
                        if (msgAlarms.size() >= 30) {
                            // add "Load more..." item so we know to fetch more
                            AlarmItem item = new AlarmItem();
                            // A null alarmId is how getView, onListItemClick and updateThumbnails
                            // recognise this marker. Example: a page of exactly 30 alarms adds the
                            // marker, and a page of 29 does not.
                            item.alarmId = null;
                            alarms.add(item);
                        }
                    }

                    if (refreshRequested) {
                        if (refreshLayout != null) {
                            refreshLayout.setRefreshing(false);
                        }
                        refreshRequested = false;
                    }
                    // The adapter is refreshed before loading is cleared, so the list already
                    // shows this page when the next load is allowed to start.
                    adapter.notifyDataSetChanged();
                    loading = false;

                    // Replaced on each received list. When scrolling stops, thumbnails for the
                    // newly visible rows are requested. Pull-to-refresh is enabled only while the
                    // first row sits at the very top, so the refresh gesture does not take over
                    // normal upward scrolls.
                    getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            if (scrollState == SCROLL_STATE_IDLE) {
                                updateThumbnails();
                            }
                        }

                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            if (view == null || view.getChildCount() <= 0) {
                                refreshLayout.setEnabled(true);
                                return;
                            }
                            if (firstVisibleItem == 0 && view.getChildAt(0).getTop() == 0) {
                                refreshLayout.setEnabled(true);
                            } else {
                                refreshLayout.setEnabled(false);
                            }
                        }
                    });
                    if (msgAlarms != null) {
                        // The 200 ms delay gives the ListView time to lay out the new rows before
                        // updateThumbnails reads the visible positions.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateThumbnails();
                            }
                        }, 200);
                    }
                    break;
                }
                // A null alarm here leads to the cannot-open toast in openAlarm.
                case MSG_ALARM_RECEIVED: {
                    dismissProgress();

                    AlarmItem alarm = (AlarmItem) msg.obj;
                    openAlarm(alarm);
                    break;
                }
            }
        }
    };

    /**
     * Chooses the empty-list text by connection state. No view yet means nothing to update.
     */
    private void updateEmptyView() {
        if (getView() == null) {
            return;
        }
        TextView emptyTv = (TextView) getView().findViewById(android.R.id.empty);

        if (ConnectionManager.isConnected()) {
            emptyTv.setText(getString(R.string.error_unable_to_load_alarms));
        } else {
            emptyTv.setText(getString(R.string.error_text_NoConnection));
        }

        getView().setBackgroundResource(R.drawable.tiled_background);
    }

    /**
     * Set in loadAlarms and cleared by the list handler. While it is true, loadAlarms returns
     * without doing anything.
     */
    private volatile boolean loading;

    /**
     * Keeps the captured list state both in the field, for onResume, and in the bundle under
     * "AlarmsState". This only happens once the view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.getView() != null) {
            savedListState = getListView().onSaveInstanceState();
            outState.putParcelable("AlarmsState", savedListState);
        }
    }

    /**
     * A configuration change can change which rows are visible, so thumbnails are requested again
     * for the current range.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateThumbnails();
    }

    /**
     * For the marker row, the last real alarm sits at size-2 because the marker is last, and its
     * time becomes the start of the next page. Example: 30 alarms plus the marker make 31 items,
     * so index 29's time is used and index 30 is removed.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        AlarmItem alarm = alarms.get(position);
        if (alarm.alarmId != null)
            openAlarm(alarm);
        else {
            // the item is "load more" item
            loadAlarms(alarms.get(alarms.size() - 2).time);
            // remove the load more item before fetching the new set
            alarms.remove(alarms.size() - 1);
        }
    }

    private MainApplication app;

    /**
     * Message codes for the two fetch threads. They are distinct from the connection codes 0 to 2
     * that reach the same handler.
     */
    private static final int MSG_ALARM_LIST_RECEIVED = 100;
    private static final int MSG_ALARM_RECEIVED = 101;

    private ConnectionBannerController connectionBanner;

    /**
     * lastAlarmTime 0 means a fresh load from now, which clears the list and the thumbnail map
     * first. Any other value fetches the next page from that time and appends to the list. Returns
     * early while a load is running, when the fragment is detached, or when disconnected, in which
     * case the list is left cleared or unchanged.
     */
    public void loadAlarms(long lastAlarmTime) {
        if (loading) {
            return;
        }

        // empty alarms if this is not load more
        if (lastAlarmTime == 0){
            alarms.clear();
            thumbnailPositions.clear();
        }

        if (adapter != null)
            adapter.notifyDataSetChanged();

        if (getActivity() == null) {
            return;
        }

        getActivity().invalidateOptionsMenu();

        if (ConnectionManager.isConnected()) {
            loading = true;

            showProgress();

            // Sending the message in finally means the handler runs, and loading is reset, even
            // when fetchAlarms throws. The exception itself still ends the thread.
            Thread t = new Thread("Thread for pulling alarms") {
                @Override
                public void run() {
                    List<AlarmItem> alarmsNext = null;
                    // Only the first fetch after onCreate loads the alarm states, which stateName
                    // later reads from the application's cache.
                    if (firstLoad) {
                        firstLoad = false;
                        // load alarm states
                        app.getAlarmStates();
                    }

                    try {
                        AlarmFilter af = AlarmFilter.getCurrent();
                        if (lastAlarmTime == 0) {

                            LogHelper.logDebug(LOG_TAG, "Fetching alarms...");

                            // getTimeInMillis is epoch milliseconds whatever the calendar's zone,
                            // so this is simply the current time.
                            Calendar now = GregorianCalendar.getInstance(TimeZone
                                    .getTimeZone("UTC"));
                            long time = now.getTimeInMillis();
                            alarmsNext = app.fetchAlarms(30, time, false, af);
                        } else {
                            alarmsNext = app.fetchAlarms(30, lastAlarmTime, false, af);
                        }
                    } finally {

                        Message msg = new Message();
                        msg.what = MSG_ALARM_LIST_RECEIVED;
                        msg.obj = alarmsNext;

                        handler.sendMessage(msg);
                    }
                }
            };
            t.start();
        }
    }

    /**
     * On a layout without drawer_layout the details open in AlarmDetailsActivity, with the id
     * under "alarmId". With a drawer they replace mainDrawerActivityContent as an
     * AlarmDetailsFragment, with the id under "ALARM_ID". A null alarm shows a toast instead.
     */
    public void openAlarm(AlarmItem alarm) {
        if (alarm != null) {
            if (getActivity().findViewById(R.id.drawer_layout) == null) {
                startActivity(new Intent()
                        .putExtra("alarmId", alarm.alarmId)
                        .setAction(Intent.ACTION_VIEW)
                        .setClass(getActivity(), AlarmDetailsActivity.class));
            } else {
                ((DrawerLayout)getActivity().findViewById(R.id.drawer_layout)).closeDrawers();

                Bundle arguments = new Bundle();
                arguments.putString("ALARM_ID", alarm.alarmId);

                Fragment fragment = new AlarmDetailsFragment();
                fragment.setArguments(arguments);
                getFragmentManager().beginTransaction()
                        .replace(R.id.mainDrawerActivityContent, fragment)
                        .commit();
            }
        } else {
            Toast.makeText(getActivity(), R.string.cannot_open_notification_details, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Requests thumbnails from the first visible row through one row past the last visible row,
     * inclusive. Example: visible rows 3..7 give requests for 3..8, as far as the list size
     * allows. Marker rows and rows with the fixed camera id are skipped. A row is requested again
     * on every call, each time under a new id mapped to the same position.
     */
    private void updateThumbnails() {
        if (getView() == null || getListView() == null) {
            return;
        }
        LogHelper.logDebug(LOG_TAG, "===> updateThumbnails");

        // determine the number of items to load the thumbnails for
        int from = getListView().getFirstVisiblePosition();
        int to = getListView().getLastVisiblePosition() + 1;

        for (int i = from; i <= to; i++) {
            if (i < alarms.size()) {
                AlarmItem alarm = alarms.get(i);
                if (alarm.alarmId == null || alarm.cameraId.equals("00000000-0000-0000-0000-000000000000")) {
                    continue;
                } else {
                    // alarm item
                    Long requestId = null;

                    requestId = thumbnailLoader.requestThumbnail(alarm.cameraId, alarm.time);

                    LogHelper.logDebug(LOG_TAG, "Requesting thumbnail id:" + requestId + ", position: " + i);
                    thumbnailPositions.put(requestId, i);
                }
            }
        }

        LogHelper.logDebug(LOG_TAG, "===- updateThumbnails");
    }

    @Override
    public void onLoaded(long thumbnailId, Bitmap thumbnail) {
        // Callbacks that arrive while the fragment is not resumed are dropped.
        if (!isResumed()) {
            return;
        }

        // get position for this thumbnail
        int position = thumbnailPosition(thumbnailId);

        if (position >= 0) {
            LogHelper.logDebug(LOG_TAG, "Received thumbnail id:" + thumbnailId + ", position: " + position);

            // Converts the list position to a child index. Example: position 12 with first visible
            // 10 gives child 2. A row that has scrolled off makes getChildAt return null, and the
            // bitmap is then not shown.
            int vPos = position - getListView().getFirstVisiblePosition();
            View itemView = getListView().getChildAt(vPos);

            LogHelper.logDebug(LOG_TAG, "Thumbnail Received; item view is " + itemView);
            if (itemView != null) {
                // alarm item, the view is alarm_list_row.xml version
                ImageView imageView = (ImageView) itemView.findViewById(R.id.listIcon);
                imageView.setVisibility(View.VISIBLE);
                imageView.setBackgroundColor(Color.TRANSPARENT);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageBitmap(thumbnail);

                itemView.findViewById(R.id.thumbnailLoadingIndicator).setVisibility(View.GONE);
            }
        }

        // Each request id is answered once, so its entry is dropped after use.
        thumbnailPositions.remove(thumbnailId);
    }

    /*
     * get list position for this thumbnail request id
     *@return -1 if id not found
     */
    private int thumbnailPosition(long id) {
        // Returns -1 when the id is unknown, for example after a full reload has cleared the map.
        return thumbnailPositions.containsKey(id) ? thumbnailPositions.get(id) : -1;
    }

    @Override
    public void onFailed(long thumbnailId) {
        if (!isResumed()) {
            return;
        }

        // get position for this thumbnail
        int position = thumbnailPosition(thumbnailId);

        if (position >= 0) {
            LogHelper.logDebug(LOG_TAG, "Failed to get thumbnail id:" + thumbnailId + ", position: " + position);
            int vPos = position - getListView().getFirstVisiblePosition();
            View itemView = getListView().getChildAt(vPos);

            if (itemView != null) {
                ((ImageView)itemView.findViewById(R.id.listIcon)).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.thumbnailLoadingIndicator).setVisibility(View.GONE);
            }
        }
        thumbnailPositions.remove(thumbnailId);
    }

    /**
     * Alarm to open on the next onResume that finds a server connection. Set through setAlarmId
     * and cleared once it has been opened.
     */
    private String alarmId;

    /**
     * Null or empty ids are ignored. Otherwise the alarm is fetched on a background thread and
     * handed to openAlarm through the MSG_ALARM_RECEIVED message, which is sent from finally so
     * the progress dialog is dismissed even if the fetch throws.
     */
    public void openAlarmById(String alarmId) {
        if (alarmId == null || alarmId.isEmpty())
            return;

        showProgress();

        Thread t = new Thread("Thread for getting alarm details") {
            @Override
            public void run() {
                AlarmItem alarm = null;

                try {
                    LogHelper.logDebug(LOG_TAG, "Fetching alarms...");
                    alarm = app.getLatestAlarm(alarmId);
                } finally {
                    Message msg = new Message();
                    msg.what = MSG_ALARM_RECEIVED;
                    msg.obj = alarm;

                    handler.sendMessage(msg);
                }
            }
        };
        t.start();
    }

    /**
     * Queues an alarm for onResume rather than opening it at once, so the open waits for a live
     * connection.
     */
    public void setAlarmId(String alarmId) {
        this.alarmId = alarmId;
    }

    // wait progress dialog
    private ProgressDialog progressDialog = null;
    /**
     * Loaded in onCreate. Until both strings are set, showProgress shows nothing.
     */
    private String pleaseWaitMessage = null;
    private String retrievingDataMessage = null;

    /**
     * Safe to call when no dialog exists or the dialog is already closed.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Creates a new indeterminate dialog only when none is showing, so overlapping loads share one
     * dialog.
     */
    private void showProgress() {
        if ((progressDialog == null || !progressDialog.isShowing()) &&
            pleaseWaitMessage != null && retrievingDataMessage != null) {
            progressDialog = ProgressDialog.show(getActivity(), pleaseWaitMessage, retrievingDataMessage, true);
        }
    }
}
