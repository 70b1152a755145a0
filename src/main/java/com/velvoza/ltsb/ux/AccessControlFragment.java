/*
 * Shows an access-control screen as a list with three views chosen by a spinner: doors (tab 0),
 * events (tab 1) and access requests (tab 2). loadData runs the selected tab's fetch on a worker
 * thread. The fetch refills one of three backing lists through replaceItems on messageHandler's
 * looper, then posts a 2000 or 2002 result that refreshes the adapter, search results and
 * empty-view text and clears the loading flag. switchTab points currentItems at the tab's list and
 * builds a fresh adapter over that same object. Tapping a row fetches the item again by key and
 * opens a details fragment in the drawer pane or a details activity, while events page in 30 at a
 * time through a trailing placeholder row. Search mode filters door titles into a separate list
 * shown by its own adapter.
 */
package com.velvoza.ltsb.ux;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvoza.ltsb.ConnectionManager;
import com.velvoza.ltsb.EventFilter;
import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.ItemPage;
import com.velvoza.ltsb.ResultItem;
import com.velvoza.xpmobilesdk.communication.CameraInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The three tab lists below are never reassigned, only cleared and refilled in place, because
 * adapters built in switchTab hold references to them and would otherwise keep showing stale
 * lists.
 */
public class AccessControlFragment extends BaseListFragment {
    private static final String TAG = "a";
    private static TimeZone defaultTimeZone = TimeZone.getDefault();
    /**
     * Guards loadData so a new fetch is dropped while one is running. It is set before the worker
     * starts and cleared only when messageHandler handles that worker's result.
     */
    private volatile boolean loading = false;
    private SwipeRefreshLayout refreshLayout = null;
    private Spinner eventsSelector = null;
    /**
     * 0 is doors, 1 is events and 2 is access requests. It is read by the worker in loadData, by
     * the adapter to pick a row layout, by showItemDetails and by the options menu.
     */
    private int selectedTab = 0;
    private AccessItemAdapter listAdapter = null;
    /**
     * Alias of whichever tab list is selected. It is set only by switchTab, and onListItemClick
     * indexes it outside search mode.
     */
    private List<ResultItem> currentItems = null;
    private List<ResultItem> eventItems = new ArrayList<ResultItem>();
    private List<ResultItem> doorItems = new ArrayList<ResultItem>();
    private List<ResultItem> requestItems = new ArrayList<ResultItem>();
    /**
     * UTC millisecond anchor for event paging. A value of 0 means the next fetch takes the current
     * time, and every reset load sets it back to 0.
     */
    private long eventStartTime = 0;
    /**
     * Offset passed to getAccessControlEvents. It returns to 0 on a reset load and grows by 1 each
     * time the load-more row is tapped.
     */
    private int eventOffset = 0;
    private ProgressDialog waitDialog;
    /**
     * page.end from the latest doors or requests page, whichever fetch ran last. It is passed to
     * details screens as AccessControlSystemsCount and hides the system name on door rows when it
     * equals 1.
     */
    private int systemCount = 0;
    private MainApplication app = null;
    /**
     * True after a worker reports 2002. It selects the error text in updateEmptyView and stops
     * onResume from reloading on its own.
     */
    private boolean loadFailed = false;
    private ProgressDialog progressDialog;
    private boolean searchMode = false;  // is search mode enabled
    private AccessItemAdapter searchAdapter = null;
    /**
     * Null until enterSearchMode first runs, and updateSearchResults returns early while it is
     * null. Once created it is only replaced by the next enterSearchMode.
     */
    private List<ResultItem> searchResults = null;
    private MenuItem videoPushItem;
    private SearchView searchView;
    /**
     * Key of an access request to open at the next onResume. It is cleared only when a request
     * with this key is found and shown.
     */
    private String pendingItemId = null;
    /**
     * True while an expiry snackbar should be shown again on resume. onPause sets it when a
     * snackbar is visible, and dismissing the expiry snackbar clears it.
     */
    private boolean expiredShown = false;
    /**
     * page.end from the latest events page. Event rows show their system name only when this
     * exceeds 1.
     */
    private int eventSystemCount = 0;
    /**
     * Trimmed query from the search view. Empty means every door matches.
     */
    private String searchText = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enables the options menu so onCreateOptionsMenu and onPrepareOptionsMenu run for this
        // fragment.
        setHasOptionsMenu(true);

        // get main app
        app = (MainApplication) getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setContentDescription("AccessControlList");

        // Without a session nothing is wired: no adapter, no scroll listener and no first load.
        if (app.getSession() == null) return;

        updateEmptyView();

        // switchTab sets the adapter and already starts a reset load. The loadData(true) at the
        // end of this method is then dropped by the loading flag while that first load runs.
        switchTab(0);

        registerForContextMenu(getListView());

        // Add event handler for enabling the swipe to refresh widget
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            // Pull-to-refresh is enabled only when the list has no rows or is scrolled fully to
            // the top, with the first row's top edge at 0. Otherwise a downward drag scrolls the
            // list instead of refreshing.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean swipeRefreshEnabled = false;
                if (view == null || view.getChildCount() <= 0) {
                    swipeRefreshEnabled = true;
                } else {
                    swipeRefreshEnabled = firstVisibleItem == 0 && view.getChildAt(0).getTop() == 0;
                }
                refreshLayout.setEnabled(swipeRefreshEnabled);
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        loadData(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.access_ctrl_list_layout, container, false);

        // create event selector
        eventsSelector = (Spinner) rootView.findViewById(R.id.events_selector);
        // With no session or no session info, the spinner gets no adapter and refreshLayout stays
        // null.
        if (app.getSession() == null) return rootView;
        if (app.getSession().getInfo() == null) return rootView;

        ArrayAdapter<String> events = null;
        // When the session info has flag 32, the last entry of the events_selector array is
        // dropped. For example, a three-entry array yields two spinner choices.
        if(app.getSession().getInfo().hasFlag(32)) {
            events = new ArrayAdapter<String>(this.getActivity(), R.layout.spinner_text_view,
                    Arrays.copyOf(getResources().getStringArray(R.array.events_selector), getResources().getStringArray(R.array.events_selector).length -1));
        } else {
            events = new ArrayAdapter<String>(this.getActivity(), R.layout.spinner_text_view,
                    getResources().getStringArray(R.array.events_selector));
        }

        events.setDropDownViewResource(R.layout.spinner_drop_down_view);
        eventsSelector.setAdapter(events);
        // The selected position is passed straight to switchTab, so entry i of the array opens tab
        // i.
        eventsSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switchTab(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Reload the current tab. The door search results are refiltered once the
                    // load finishes, if search mode is on.
                    loadData(true);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onResume() {
        // Closes a details progress dialog left open by onListItemClick, for example after coming
        // back from a details activity.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        super.onResume();

        // A failed load is not retried here. It waits for a pull-to-refresh, a tab switch, the
        // filter dialog or the OK button of a message dialog.
        if (getUserVisibleHint() && !loadFailed)
            loadData(true);

        // Runs only if a request id was handed in by setPendingItemId or an expiry snackbar was
        // visible at the last pause. The fragment must also be visible to the user.
        if (pendingItemId != null || expiredShown) {
            if (getUserVisibleHint()) {
                // With flag 32 set, a settings snackbar replaces the request handling. Its action
                // passes the session info id to setLastSeekTime and finishes the activity.
                if(app.getSession().getInfo().hasFlag(32)) {
                    final Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.list), getActivity().getString(R.string.accessControlSettingDisabled), Snackbar.LENGTH_INDEFINITE)
                            .setAction(getActivity().getString(R.string.tab_settings).toUpperCase(), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    app.setLastSeekTime(Long.valueOf(app.getSession().getInfo().getId()));
                                    getActivity().finish();
                                }
                            });
                    snackbar.show();

                    snackbar.setCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                        }

                        // The activity keeps the visible snackbar. onPause reads that reference to
                        // decide whether expiredShown should survive into the next resume.
                        @Override
                        public void onShown(Snackbar sb) {
                            ((MainSpinnerActivity) getActivity()).snackBar = sb;
                            super.onShown(sb);
                        }
                    });
                } else {
                    // fetchRequests runs here on the UI thread, so replaceItems fills requestItems
                    // at once and the loop below sees the fresh list. switchTab(2) then starts a
                    // background reset load that refills it again later.
                    fetchRequests();
                    switchTab(2);
                    // Matching is by key. On a match the details open and onResume ends, so the
                    // expiry snackbar below is not shown.
                    for (ResultItem item : requestItems) {
                        if (item.key.equals(pendingItemId)) {
                            showItemDetails(item);
                            pendingItemId = null;
                            return;
                        }
                    }

                    // No request matched. Unless the id equals the literal below and no expiry
                    // snackbar was already up, an indefinite snackbar is shown whose action opens
                    // the events tab.
                    if (!"00000000-0000-0000-0000-000000000000".equals(pendingItemId) || expiredShown) {
                        final Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.list), getActivity().getString(R.string.accessControlHasExpired), Snackbar.LENGTH_INDEFINITE)
                                .setAction(getActivity().getString(R.string.oe_header_events).toUpperCase(), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        switchTab(1);
                                    }
                                });
                        if (!snackbar.isShown())
                            snackbar.show();
                        // Stays true until this snackbar is dismissed, so a pause and resume while
                        // it is visible shows it again.
                        expiredShown = true;

                        snackbar.setCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                super.onDismissed(snackbar, event);
                                expiredShown = false;
                            }

                            @Override
                            public void onShown(Snackbar sb) {
                                ((MainSpinnerActivity) getActivity()).snackBar = sb;
                                super.onShown(sb);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // A newly visible fragment starts a reset load. loadData itself ignores the call while
        // detached or while a load is running.
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser)
            loadData(true);
    }

    /**
     * Only stores the id. It is acted on at the next onResume, not immediately.
     */
    public void setPendingItemId(String id) {
        pendingItemId = id;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.access_ctrl_tab_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.item_search);
        videoPushItem = menu.findItem(R.id.item_video_push);

        // setup item search listener
        if(searchItem != null) {
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        }

        if(searchView != null) {
            // Lets the expanded search view use the full width of the action bar.
            searchView.setMaxWidth(Integer.MAX_VALUE);
            searchView.setOnQueryTextListener( new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    LogHelper.logDebug(TAG, "OnQueryText submit: " + query);
                    // A query can only be submitted with the search item expanded, after
                    // enterSearchMode has created searchResults. Submitting opens the first
                    // matching door, if any.
                    if (!searchResults.isEmpty()) {
                        showItemDetails(searchResults.get(0));
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // Each keystroke refilters at once. Returning false leaves the search view's
                    // default handling in place.
                    LogHelper.logDebug(TAG, "==> Searching for: \"" + query.trim() + "\"");
                    searchText = query.trim();
                    updateSearchResults();
                    return false;
                }
            });

            // Expanding and collapsing the search item is the only shown way into and out of
            // search mode.
            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    enterSearchMode();
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    exitSearchMode();
                    return true;
                }
            });
        }
    }

    /**
     * Rebuilds searchResults from doorItems with a case-insensitive substring match on each door
     * title. For example, the query "LOB" becomes "lob" and keeps a door titled "Main Lobby". It
     * runs after every query change and after every load result, so a refreshed door list is
     * refiltered. Every door item is cast to ResultGroup.
     */
    public void updateSearchResults() {
        if(searchResults == null || doorItems == null) {
            return;
        }

        searchResults.clear();

        if (searchText.isEmpty()) {
            searchResults.addAll(doorItems);
        } else {
            String lowercaseQuery = searchText.toLowerCase();
            for (ResultItem group : doorItems) {
                String title = ((ResultItem.ResultGroup)group).title.toLowerCase();
                if (title.contains(lowercaseQuery)) {
                    searchResults.add(group);
                }
            }
        }

        // searchAdapter is non-null whenever searchResults is, since enterSearchMode creates both
        // together.
        searchAdapter.notifyDataSetChanged();
    }

    /**
     * A Handler created without a looper binds to the looper of the thread that builds the
     * fragment. Runnables from replaceItems and result messages from the same worker are therefore
     * handled in the order they were sent, so each list swap lands before its result.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            listAdapter.notifyDataSetChanged();
            updateSearchResults();

            if (refreshLayout != null)
                refreshLayout.setRefreshing(false);

            // Clearing the flag here, not in the worker, keeps a new load from starting until the
            // UI has taken the previous result.
            loading = false;

            // what 0 marks the load as good and starts another reset load. 2000 (success) and 2002
            // (failure) are the codes the loadData worker sends.
            if (msg.what == 0) {
                loadFailed = false;
                updateEmptyView();
                loadData(true);
            } else if (msg.what == 2000) {
                loadFailed = false;
                updateEmptyView();
            } else if (msg.what == 2002) {
                loadFailed = true;
                updateEmptyView();
            }
        }
    };

    /**
     * Starts at most one background fetch for the selected tab. reset matters only for the events
     * tab: false keeps the loaded events and appends the next page. Calls made while detached,
     * invisible or mid-load are dropped, not queued.
     */
    private void loadData(final boolean reset) {
        if (getActivity() == null)
            return;

        if (!getUserVisibleHint()) {
            return;
        }

        if (loading) {
            return;
        }

        loading = true;

        // Every caller of loadData in this class runs on the UI thread, where runOnUiThread
        // executes at once. waitDialog is therefore set before the worker starts and later
        // dismisses it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = getString(R.string.please_wait_msg);
                String message = getString(R.string.retrieving_data_views_msg);
                waitDialog = ProgressDialog.show(AccessControlFragment.this.getActivity(), title, message, true);
            }
        });

        Thread thread = new Thread("Thread for pulling access control doors list") {
            boolean success = false;
            public void run() {
                try {
                    // selectedTab is read when the thread runs. A value other than 0, 1 or 2
                    // leaves success false, and the result is reported as 2002.
                    switch (selectedTab) {
                        case 0:
                            success = fetchDoors();
                            break;
                        case 1:
                            success = fetchEvents(reset);
                            break;
                        case 2:
                            success = fetchRequests();
                            break;
                    }
                } catch (Exception ex) {
                    success = false;
                } finally {
                    // The finally block closes the dialog and sends exactly one result message on
                    // every path. That message is what clears loading.
                    waitDialog.dismiss();
                    messageHandler.sendEmptyMessage(success ? 2000 : 2002);
                }
            }
        };

        thread.start();
    }

    /**
     * Returns false only when connected and the server returns no page, after emptying doorItems.
     * When offline it empties doorItems and still returns true, so the empty view shows the
     * no-connection text instead of the failure text.
     */
    private boolean fetchDoors() {
        List<ResultItem> items = new ArrayList<ResultItem>();
        if (ConnectionManager.isConnected()) {

            LogHelper.logDebug(TAG, "Fetching doors list...");

            ItemPage page = app.getAccessControlDoors();
            if (page == null) {
                replaceItems(doorItems, items);
                return false;
            }

            LogHelper.logInfo(TAG, "Doors Loaded: " + page.items.size());
            items.addAll(page.items);

            // page.end is stored as systemCount, which fetchRequests also writes, so the value
            // comes from whichever of the two ran last.
            if (systemCount != page.end) {
                systemCount = page.end;
            }
        }

        replaceItems(doorItems, items);
        return true;
    }

    /**
     * Swaps the contents of target rather than the reference, so adapters built over it keep
     * seeing it. From a worker thread the swap is posted to messageHandler, so a shown list only
     * changes on its handler's thread.
     */
    private void replaceItems(final List<ResultItem> target, final List<ResultItem> items) {
        Runnable replace = new Runnable() {
            @Override
            public void run() {
                target.clear();
                target.addAll(items);
            }
        };
        // On the UI thread, as onResume's fetchRequests is, the list is replaced at once.
        if (Looper.myLooper() == messageHandler.getLooper()) {
            replace.run();
        } else {
            messageHandler.post(replace);
        }
    }

    /**
     * Same steps as fetchDoors, but fills requestItems and also overwrites systemCount with this
     * page's end.
     */
    private boolean fetchRequests() {

        List<ResultItem> items = new ArrayList<ResultItem>();

        if (ConnectionManager.isConnected()) {

            LogHelper.logDebug(TAG, "Fetching requests list...");

            ItemPage page = app.getAccessRequestEvents();
            if (page == null) {
                replaceItems(requestItems, items);
                return false;
            }

            LogHelper.logInfo(TAG, "Requests Loaded: " + page.items.size());
            items.addAll(page.items);

            if (systemCount != page.end) {
                systemCount = page.end;
            }
        }

        replaceItems(requestItems, items);
        return true;
    }

    @Override
    public void onPause() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        super.onPause();
        // If the activity's snackbar is still on screen at pause, expiredShown is set so the next
        // onResume shows the expiry snackbar again.
        if(((MainSpinnerActivity)getActivity()).snackBar != null )
            if(((MainSpinnerActivity)getActivity()).snackBar.isShown())
                expiredShown = true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Search is offered only on the doors tab and the filter only on the events tab. switchTab
        // calls invalidateOptionsMenu, so this reruns on every switch.
        menu.findItem(R.id.item_search).setVisible(selectedTab == 0);

        MenuItem filterItem = menu.findItem(R.id.item_filter);
        filterItem.setVisible(selectedTab != 0 && selectedTab != 2);

        if (selectedTab != 0) {
            // The filter icon switches to the highlighted variant when connected and the current
            // EventFilter has state text.
            boolean hasValues = ConnectionManager.isConnected() && !EventFilter.getCurrent().getStatesText().isEmpty();
            filterItem.setIcon(getResources().getDrawable(hasValues ? R.drawable.filter_blue : R.drawable.filter));
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The item is read on a new thread, and all UI work is posted back with runOnUiThread.
        // position indexes searchResults in search mode and the tab's list otherwise, matching
        // whichever adapter is set.
        final int eventNo = position;

        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final ResultItem item = searchMode ? searchResults.get(eventNo) : currentItems.get(eventNo);

                // A null key marks the load-more placeholder row that fetchEvents appends to the
                // events list.
                if (item.key != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This dialog is closed by showItemDetails on drawer layouts, by
                            // showMessageDialog, or by onPause and onResume after a details
                            // activity.
                            progressDialog = ProgressDialog.show(AccessControlFragment.this.getActivity(), "", AccessControlFragment.this.getString(R.string.accessControlLoadingDetails), true);
                            showItemDetails(item);
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The placeholder is taken to be the last row. It is removed first,
                            // eventOffset moves by one, and a load with reset false appends the
                            // next page to the kept events.
                            currentItems.remove(currentItems.size() - 1);
                            listAdapter.notifyDataSetChanged();
                            eventOffset += 1;
                            loadData(false);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Opens details for the current tab. The item is fetched again by key, so a door or event
     * disabled since the list loaded gets a message instead. With a drawer layout, the details
     * fragment replaces the content pane. Otherwise a separate activity starts. Tabs 1 and 2 fill
     * the same extras (tab 2 adds EVENT_ID) and differ otherwise only in the target screen.
     */
    private void showItemDetails(ResultItem item) {
        // On drawer layouts the drawer and any details progress dialog close first. Elsewhere the
        // dialog stays until onPause.
        if (((MainSpinnerActivity) getActivity()).hasDrawerLayout()) {
            ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).closeDrawers();
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }

        if (selectedTab == 0) {
            ResultItem.ResultGroup door = (ResultItem.ResultGroup) item;
            // getPtzInfo fetches the door again by key. Null means the door is no longer
            // available, and the user gets a message whose OK button reloads the list.
            door = app.getPtzInfo(door.key);

            if (door == null) {
                //the door was disabled
                showMessageDialog(getString(R.string.accessControlDoorDisabledMessage, item.summary));
                return;
            }

            // Each value goes in as Serializable under a fixed key. The details screen receives
            // the same Bundle whether it is a fragment argument or an activity extra.
            Bundle extras = new Bundle();
            extras.putSerializable("ITEM_ID", door.key);
            extras.putSerializable("ITEM_NAME", door.title);
            extras.putSerializable("DOOR_TYPE", door.label);
            extras.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM", door.summary);
            extras.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM_ID", door.details);
            extras.putSerializable("DOOR_CATEGORY", door.children);
            extras.putSerializable("ITEM_COMMANDS", door.extras);
            extras.putSerializable("ITEM_CAMERAS", door.items);
            extras.putSerializable("AccessControlSystemsCount", systemCount);

            if (((MainSpinnerActivity) getActivity()).hasDrawerLayout()) {
                ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).closeDrawers();

                Fragment fragment = new DoorDetailsFragment();
                fragment.setArguments(extras);
                getFragmentManager().beginTransaction().replace(R.id.mainDrawerActivityContent, fragment).commit();
            } else {
                Intent intent = new Intent()
                        .putExtras(extras)
                        .setAction(Intent.ACTION_VIEW)
                        .setClass(getActivity(), DoorDetailsActivity.class);
                startActivity(intent);
            }
        } else if (selectedTab == 1) {
            // The event is fetched again by its key. Null leads to the same message-and-reload
            // path as a missing door.
            ResultItem.ResultEntry events = app.getCameraBookmarks(item.key);

            if (events == null) {
                //the events were disabled
                showMessageDialog(getString(R.string.accessControlEventDisabledMessage, item.summary));
                return;
            }

            Bundle extras = new Bundle();
            extras.putSerializable("EVENT_ITEM_SOURCE", events.sourceName);
            extras.putSerializable("EVENT_ITEM_SOURCE_ID", events.cameraName);
            extras.putSerializable("EVENT_ITEM_MESSAGE", events.cameraId);
            extras.putSerializable("EVENT_ITEM_REASON", events.description);
            extras.putSerializable("EVENT_ITEM_TIMESTAMP", events.timestamp);
            extras.putSerializable("ITEM_ID", events.key);
            extras.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM", events.summary);
            extras.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM_ID", events.details);
            extras.putSerializable("ITEM_COMMANDS", events.extras);
            extras.putSerializable("ITEM_CAMERAS", events.items);
            extras.putSerializable("AccessControlSystemsCount", systemCount);
            // Cardholder data is parsed only when the entry has a thumbnail node. Otherwise null
            // is stored under the key.
            extras.putSerializable("EVENT_ITEM_CARDHOLDER_DATA", events.thumbnail != null ? parseCardholder(events.thumbnail) : null);

            if (((MainSpinnerActivity) getActivity()).hasDrawerLayout()) {
                ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).closeDrawers();

                Fragment fragment = new EventDetailsFragment();
                fragment.setArguments(extras);
                getFragmentManager().beginTransaction().replace(R.id.mainDrawerActivityContent, fragment).commit();
            } else {
                Intent intent = new Intent()
                        .putExtras(extras)
                        .setAction(Intent.ACTION_VIEW)
                        .setClass(getActivity(), EventDetailsActivity.class);
                startActivity(intent);
            }
        } else {
            // Request rows are fetched the same way as events, and get the extra EVENT_ID key
            // below.
            ResultItem.ResultEntry events = app.getCameraBookmarks(item.key);

            if (events == null) {
                //the events were disabled
                showMessageDialog(getString(R.string.accessControlEventDisabledMessage, item.summary));
                return;
            }

            Bundle extras = new Bundle();
            extras.putSerializable("EVENT_ITEM_SOURCE", events.sourceName);
            extras.putSerializable("EVENT_ITEM_SOURCE_ID", events.cameraName);
            extras.putSerializable("EVENT_ITEM_MESSAGE", events.cameraId);
            extras.putSerializable("EVENT_ITEM_REASON", events.description);
            extras.putSerializable("EVENT_ITEM_TIMESTAMP", events.timestamp);
            extras.putSerializable("ITEM_ID", events.key);
            extras.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM", events.summary);
            extras.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM_ID", events.details);
            extras.putSerializable("ITEM_COMMANDS", events.extras);
            extras.putSerializable("ITEM_CAMERAS", events.items);
            extras.putSerializable("AccessControlSystemsCount", systemCount);
            extras.putSerializable("EVENT_ITEM_CARDHOLDER_DATA", events.thumbnail != null ? parseCardholder(events.thumbnail) : null);
            // The request screen sends its event commands (e.g. grant access) for this event.
            extras.putSerializable("EVENT_ID", events.key);

            if (((MainSpinnerActivity) getActivity()).hasDrawerLayout()) {
                ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);

                Fragment fragment = new EventDetailFragment();
                fragment.setArguments(extras);
                getFragmentManager().beginTransaction().replace(R.id.mainDrawerActivityContent, fragment).commit();
            } else {
                Intent intent = new Intent()
                        .putExtras(extras)
                        .setAction(Intent.ACTION_VIEW)
                        .setClass(getActivity(), AccessRequestDetailsActivity.class);
                startActivity(intent);
            }
        }
    }

    // Credential holder information taken from an event
    public static class CredentialHolder implements Serializable {
        public static String ROLES_KEY = "AccessControlCredentialHolderRoles";
        public static String PROPERTIES_KEY = "AccessControlCredentialHolderProperties";

        public String holderName = "";
        public String pictureData = "";
        public String roles = "";
        public String properties = "";
        public String email = "";
        public String department = "";
        public String title = "";

        // raw property items
        public ArrayList<CameraInfo> rawItems = new ArrayList<>();
    }

    /**
     * Walks the cardholder node's children. Each child overwrites the name and picture, so they
     * end up from the last child, while roles accumulate across all children joined with ", ". For
     * example, values A then B give "A, B". rawItems ends up as the property list of the last
     * child that has a non-empty one.
     */
    private CredentialHolder parseCardholder(CameraInfo cardholder) {
        CredentialHolder credentialHolder = new CredentialHolder();

        List<CameraInfo> items = cardholder.getChildren();
        if (items != null && items.size() > 0) {
            for (CameraInfo item : items) {
                credentialHolder.holderName = item.getProperty("AccessControlCredentialHolderName");
                credentialHolder.pictureData = item.getProperty("AccessControlCredentialHolderPictureData");

                // parse other groups
                List<CameraInfo> children = item.getChildren();
                if (children != null && children.size() > 0) {
                    // parse roles
                    List<CameraInfo> roles = app.findChildrenByName(children, CredentialHolder.ROLES_KEY);
                    if (roles != null && roles.size() > 0) {
                        for (CameraInfo role : roles) {
                            if (!credentialHolder.roles.isEmpty()) {
                                credentialHolder.roles += ", ";
                            }

                            credentialHolder.roles = credentialHolder.roles + role.getValue();
                        }
                    }

                    // parse properties
                    List<CameraInfo> properties = app.findChildrenByName(children, CredentialHolder.PROPERTIES_KEY);
                    if (properties != null && properties.size() > 0) {
                        // findChildrenByName must return an ArrayList here, or this cast throws.
                        credentialHolder.rawItems = (ArrayList<CameraInfo>) properties;
                    }
                }
            }
        }

        return credentialHolder;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Only the filter item is handled here and returns true. Any other item goes to the
            // superclass.
            case R.id.item_filter: {
                showFilterDialog();
                break;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    private void showFilterDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Any earlier filter dialog is removed in the same transaction that shows the new one, so
        // only one is open at a time.
        Fragment prev = getFragmentManager().findFragmentByTag("filters_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog
        DialogFragment filterDialog = EventFilterDialog.newInstance();
        // Request code 10 ties the dialog's result to onActivityResult below.
        filterDialog.setTargetFragment(this, 10);
        filterDialog.show(ft, "filters_dialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 10 with RESULT_OK applies a new filter. The menu is rebuilt to update the
        // filter icon, and events reload from the start.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            getActivity().invalidateOptionsMenu();
            loadData(true);
        }
    }

    /**
     * With reset, the anchor time and offset go back to 0 and the list starts empty. Without it,
     * the already loaded events are copied in first and the new page is appended. Each request
     * asks for 30 events from eventStartTime at eventOffset under the current EventFilter. When
     * offline, the kept list is written back and true is returned.
     */
    private boolean fetchEvents(boolean reset) {
        List<ResultItem> items = new ArrayList<ResultItem>();
        if (reset) {
            eventStartTime = 0;
            eventOffset = 0;
        } else {
            items.addAll(eventItems);
        }

        if (ConnectionManager.isConnected()) {

            LogHelper.logDebug(TAG, "Fetching access ctrl events...");

            // The anchor is fixed when the first page loads, so later pages use the same time even
            // as new events arrive.
            if(eventStartTime == 0)
                eventStartTime = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();

            EventFilter ef = EventFilter.getCurrent();

            ItemPage page = app.getAccessControlEvents(eventStartTime, eventOffset, 30, ef);
            if (page == null) {
                replaceItems(eventItems, items);
                return false;
            }

            LogHelper.logInfo(TAG, "Events Loaded: " + page.items.size());

            items.addAll(page.items);

            // placeholder row for loading more events
            if (items.size() < page.start) {
                ResultItem.ResultEntry next = new ResultItem.ResultEntry();
                items.add(next);
            }

            if (eventSystemCount != page.end) {
                eventSystemCount = page.end;
            }
        }

        replaceItems(eventItems, items);
        return true;
    }

    private void switchTab(int idx) {

        // Order matters: selectedTab and currentItems are set before loadData, so the worker
        // fetches the new tab's data into the list the new adapter shows.
        selectedTab = idx;
        getActivity().invalidateOptionsMenu();

        switch (idx) {
            case 0: {
                currentItems = doorItems;
                break;
            }
            case 1: {
                currentItems = eventItems;
                break;
            }
            case 2: {
                currentItems = requestItems;
                break;
            }
        }

        loadData(true);

        // Keeps the spinner in step when the tab is switched from code, as onResume does.
        eventsSelector.setSelection(idx);

        listAdapter = new AccessItemAdapter(getActivity(), currentItems);
        setListAdapter(listAdapter);

        updateEmptyView();
    }

    /**
     * One adapter class serves all three tabs and search. The row layout is chosen on each call
     * from selectedTab, not fixed when the adapter is built.
     */
    public class AccessItemAdapter extends ArrayAdapter<ResultItem> {
        private Context context = null;

        public AccessItemAdapter(Context c, List<ResultItem> items) {
            super(c, 0, items);
            context = c;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ResultItem item = getItem(position);

            // Null or key-less items are the load-more placeholder. Its row is inflated fresh
            // every time and never reused.
            if (item == null || item.key == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                return inflater.inflate(R.layout.recording_button_row, null);
            }

            if (selectedTab == 1 || selectedTab == 2)
                return getEventView(position, convertView, parent);
            else
                return getDoorView(position, convertView, parent);
        }

        private View getEventView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ResultItem.ResultEntry event = (ResultItem.ResultEntry) getItem(position);
            View view = convertView;

            // A recycled view is reused only if it has this layout's views. Placeholder rows share
            // the list, so a view of another kind is dropped and a new row inflated.
            if (view == null || view.findViewById(R.id.event_message) == null) {
                view = inflater.inflate(R.layout.access_events_list_row, null);
            }

            TextView msgText = (TextView) view.findViewById(R.id.event_message);
            TextView srcText = (TextView) view.findViewById(R.id.event_source);
            TextView dateText = (TextView) view.findViewById(R.id.event_date);
            TextView timeText = (TextView) view.findViewById(R.id.event_time);
            TextView systemText = (TextView) view.findViewById(R.id.system_name);

            msgText.setText(event.cameraId);
            srcText.setText(event.sourceName);

            // The system name shows only when more than one system reported events and the entry
            // has a summary.
            if (event != null && eventSystemCount > 1 && systemText != null && event.summary != null) {
                systemText.setVisibility(View.VISIBLE);
                systemText.setText(event.summary);
            } else
                systemText.setVisibility(View.GONE);

            dateText.setText(event.formatDate());
            timeText.setText(event.formatTime());

            return view;
        }

        private View getDoorView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ResultItem.ResultGroup item = (ResultItem.ResultGroup) getItem(position);
            View view = convertView;

            if (view == null || view.findViewById(R.id.door_name) == null) {
                view = inflater.inflate(R.layout.access_doors_list_row, null);
            }

            TextView doorName = (TextView) view.findViewById(R.id.door_name);
            TextView systemName = (TextView) view.findViewById(R.id.door_system);

            doorName.setText(item.title);
            systemName.setText(item.summary);

            // The system name is hidden only when systemCount is exactly 1. At 0, before any page
            // has loaded, it stays visible.
            if (systemCount == 1)
                systemName.setVisibility(View.GONE);
            else
                systemName.setVisibility(View.VISIBLE);

            return view;
        }
    }

    private void updateEmptyView() {
        if (getView() == null) {
            return;
        }

        TextView emptyView = (TextView) getView().findViewById(android.R.id.empty);

        // A failed load shows the tab's error text even when offline. The connectivity check
        // applies only when the last load did not fail.
        if (loadFailed) {
            switch (selectedTab) {
                case 0: {
                    emptyView.setText(getText(R.string.error_no_doors));
                    break;
                }
                case 1: {
                    emptyView.setText(getText(R.string.error_no_events));
                    break;
                }
                case 2: {
                    emptyView.setText(getText(R.string.error_no_access_request));
                    break;
                }
            }
        } else {
            if (ConnectionManager.isConnected()) {
                switch (selectedTab) {
                    case 0: {
                        emptyView.setText(getText(R.string.error_text_doors));
                        break;
                    }
                    case 1: {
                        emptyView.setText(getText(R.string.error_text_events));
                        break;
                    }
                    case 2: {
                        emptyView.setText(getText(R.string.error_text_access_requests));
                        break;
                    }
                }
                emptyView.setText(getString( selectedTab == 2 ? R.string.error_text_access_requests : (selectedTab == 1 ? R.string.error_text_events : R.string.error_text_doors)));

            } else {
                emptyView.setText(getString(R.string.error_text_NoConnection));
            }
        }

        // The fragment's root view gets the tiled background each time the empty view is updated.
        getView().setBackgroundResource(R.drawable.tiled_background);
    }

    /**
     * Search mode hides the tab spinner and divider and shows a separate adapter over a copy of
     * doorItems, so searching always lists doors whatever tab was open. Repeated expand calls do
     * nothing.
     */
    public void enterSearchMode() {
        if(searchMode) return;
        LogHelper.logDebug(TAG, "entering search mode");
        searchMode = true;

        if(videoPushItem != null)
            videoPushItem.setVisible(false);

        ((MainSpinnerActivity)getActivity()).hideTabLayout();
        eventsSelector.setVisibility(View.GONE);

        View viewDivider = getView().findViewById(R.id.divider);
        viewDivider.setVisibility(View.GONE);

        searchResults = new ArrayList<ResultItem>();
        searchResults.addAll(doorItems);

        searchAdapter = new AccessItemAdapter(getActivity(), searchResults);
        setListAdapter(searchAdapter);
        // Nested scrolling is off while searching. At exit it is turned back on only when there is
        // no drawer layout.
        getListView().setNestedScrollingEnabled(false);

        updateEmptyView();
    }

    public void exitSearchMode() {
        if(!searchMode) return;
        LogHelper.logDebug(TAG, "exiting search mode");
        searchMode = false;
        // The tab adapter is restored as it stands. replaceItems kept its list current during the
        // search, so no reload is started here.
        setListAdapter(listAdapter);
        updateEmptyView();
        setHasOptionsMenu(true);
        if(videoPushItem != null)
            videoPushItem.setVisible(true);

        ((MainSpinnerActivity)getActivity()).showTabLayout();
        eventsSelector.setVisibility(View.VISIBLE);
        View viewDivider = getView().findViewById(R.id.divider);
        viewDivider.setVisibility(View.VISIBLE);

        if(!((MainSpinnerActivity)getActivity()).hasDrawerLayout())
            getListView().setNestedScrollingEnabled(true);
    }

    /**
     * Can be called from a worker thread, since all dialog work is posted to the UI thread. It
     * first closes any details progress dialog, and the positive button reloads the current tab
     * from the start.
     */
    public void showMessageDialog(final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setMessage(message);
                dialogBuilder.setPositiveButton(R.string.dlgSetBtn, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        loadData(true);
                    }
                });
                final AlertDialog dialog = dialogBuilder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener(){

                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        // The positive button can only be fetched once the dialog is shown, so its
                        // accent colour is applied in the show listener.
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                    }
                });
                dialog.show();
            }
        });
    }
}
