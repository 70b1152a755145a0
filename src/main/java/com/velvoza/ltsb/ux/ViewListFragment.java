/*
 * Shows the server's camera views as a sectioned list, with a search mode and a selection mode for
 * choosing which views are visible. Worker threads fetch views, camera lists and camera
 * capabilities, then pass results to the main-thread handler through pendingItems and the messages
 * 100, 101 and 102. The handler appends each batch to allItems and filteredItems and then builds
 * the camera set that search uses. allItems holds every row, section titles included, while
 * filteredItems holds titles plus the views the current server marks visible. Selection mode edits
 * that visibility and stores it, and search mode swaps in a SearchResultsAdapter that matches view
 * titles and camera names.
 */
package com.velvoza.ltsb.ux;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvoza.ltsb.ConnectionManager;
import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.ServerInfo;
import com.velvoza.ltsb.ServerRepository;
import com.velvoza.xpmobilesdk.communication.CameraCommands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A list fragment representing a list of 'views' that can be displayed.
 */
@SuppressLint("ValidFragment")
public class ViewListFragment extends BaseListFragment {
    private final static String LOG_TAG = "com.velvoza.ltsb.ux.an";
    private boolean searchMode = false;
    /**
     * Camera entries for search, deduplicated by id and name so a camera seen in several views
     * appears once. loadCameras replaces the whole set from its worker thread rather than editing
     * it, and checkCameraCapabilities compares its snapshot with this field to tell whether the
     * set was swapped while it ran.
     */
    volatile HashSet<SearchItem> cameras = new HashSet<SearchItem>();
    private boolean allCamerasSelected = false;
    /**
     * True once the ptz flags of the current cameras set have been read; loadCameras clears it
     * whenever it assigns a new set, so a later 'ptz' search checks again.
     */
    private boolean capabilitiesLoaded = false;
    private MainApplication app = null;
    /**
     * Starts one generation behind, so the first onActivityCreated sees a mismatch and loads the
     * views; after that, a reload happens only when the connection generation has changed.
     */
    private long lastSessionId = ConnectionManager.getGeneration() - 1;
    private String cameraLabel;
    private String camerasLabel;
    private boolean selectionMode;
    /**
     * Every row received, section titles included, in display order; selection mode shows this
     * list, so list positions index straight into it.
     */
    private ArrayList<ViewDataItem> allItems = new ArrayList<ViewDataItem>();
    /**
     * Section titles plus the views the current server marks visible, built by filterItems; the
     * normal list shows this one.
     */
    private ArrayList<ViewDataItem> filteredItems = new ArrayList<ViewDataItem>();

    /**
     * runSearch relies on this order: index 0 is the PTZ filter, index 1 keeps cameras with a
     * microphone and index 2 keeps cameras with a speaker.
     */
    private final String filterKeywords[] = {"ptz", "audio", "ptt"};
    private SearchView searchView;
    private String queryText;

    /**
     * Hand-off from worker threads to the main thread: loaders queue rows here and the handler's
     * message 100 drains them, so loader threads never add to allItems or filteredItems
     * themselves.
     */
    private LinkedBlockingQueue<ViewDataItem> pendingItems = new LinkedBlockingQueue<ViewDataItem>();
    private ViewListAdapter viewsAdapter;
    private SearchResultsAdapter searchAdapter;
    private final String allCamerasTitle = "All Cameras";
    /**
     * Id of the entry whose title matches allCamerasTitle, set while loading views group by group;
     * filterItems uses it to set allCamerasSelected, and loadCameras then reads cameras from that
     * one view.
     */
    protected String allCamerasId = null;
    /**
     * List scroll state saved by onSaveInstanceState and applied once in onResume.
     */
    private Parcelable listState = null;
    /**
     * Non-null only while the selection action bar is showing; setSelectionMode(false) finishes
     * and clears it.
     */
    private ActionMode actionMode = null;
    private LoadingDialogHelper loadingIndicator = null;

    /**
     * Handler to manage all asynchronous responses
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is added to ConnectionManager in onResume and removed in onPause; codes
            // 100 to 102 are posted by this fragment, mostly from its worker threads, and all of
            // them run here on the main thread.
            switch (msg.what) {
                case 0:
                case 1:
                case 2: // connection state changed
                    updateEmptyText();
                    // reloadViews clears all three lists first, so rows from before the change are
                    // dropped even when no session is available to load new ones.
                    reloadViews();
                    break;
                case 100: // new view items are pending
                    // Drains the pending items into a batch first, then filters that batch. Both
                    // lists thus get the same batch, in arrival order.
                    ArrayList<ViewDataItem> batch = new ArrayList<ViewDataItem>();
                    pendingItems.drainTo(batch);
                    filterItems(batch);
                    allItems.addAll(batch);
                    viewsAdapter.notifyDataSetChanged();
                    break;
                case 101: // populating the views completed
                    // Runs after the final drain of message 100 posted just before it, so
                    // loadCameras copies a complete filteredItems.
                    loadCameras();
                    loadingIndicator.hideDialog();
                    break;
                case 102: // camera capabilities have been checked
                    // Re-runs the search with whatever the query box holds now, so a 'ptz' search
                    // that returned early is filled in with the fresh ptz flags.
                    runSearch(searchView.getQuery().toString());
                    break;
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        app = ((MainApplication) getActivity().getApplication());

        camerasLabel = getString(R.string.cameras);
        cameraLabel = getString(R.string.camera);

        // Reloads only when the connection generation changed since the last load, so returning to
        // the fragment keeps the current list.
        if (lastSessionId != ConnectionManager.getGeneration()) {
            lastSessionId = ConnectionManager.getGeneration();
            reloadViews();
        }
        // Called with false to build viewsAdapter over filteredItems; selectionMode is false at
        // this point, so nothing is saved.
        setSelectionMode(false);
        if (this.getView() != null)
            this.getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Back first leaves selection mode, then search mode; only when neither is
                    // active does the key fall through to the default handling.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (selectionMode) {
                            exitSelectionMode();
                            return true;
                        } else if (isSearchMode()) {
                            exitSearchMode();
                            return true;
                        }
                    }
                    return false;
                }
            });
        updateEmptyText();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_search, container, false);
        // Created here, before onActivityCreated can call reloadViews, which shows this dialog.
        loadingIndicator = new LoadingDialogHelper(getActivity(), R.string.please_wait_msg, R.string.retrieving_data_views_msg);
        return view;
    }

    protected void showRecentHistory() {
        // Each history string becomes a SearchItem with an empty id, so these rows are never
        // picked by onQueryTextSubmit and go through the recent branch of selectSearchResult.
        ArrayList<String> historyList = app.getSearchHistory();
        ArrayList<SearchItem> result = new ArrayList<SearchItem>();
        for (String historyItem : historyList) {
            result.add(new SearchItem(historyItem));
        }
        searchAdapter.setRecentResults(result);
    }

    protected void runSearch(String query) {
        // Lower-casing the query once lets every matcher below use contains against lower-cased
        // names.
        query = query.toLowerCase();
        // Only a query that is exactly 'ptz' starts the capability check; while the flags are not
        // loaded the method returns, and message 102 runs it again once the check thread finishes.
        if (query.equals(filterKeywords[0])) {
            checkCameraCapabilities();
            if (!capabilitiesLoaded) {
                return;
            }
        }
        // Plain matches come first: views by title and all cameras by name against the whole
        // query, before any keyword is taken off.
        int keywordsFound = 0;
        String keyword = null;
        ArrayList<SearchItem> resultViews = new ArrayList<SearchItem>();
        addMatchingViews(resultViews, query);
        ArrayList<SearchItem> resultDetails = new ArrayList<SearchItem>();
        addMatchingCameras(resultDetails, query, false);
        String filterQuery = query;
        // A keyword adds to keywordsFound wherever it appears, but it filters only when it starts
        // the query and is followed by a space or the end. For 'ptz lobby', 'ptz' is at the start
        // and index 3 is a space, so keyword becomes 'ptz' and filterQuery 'lobby'; for 'myptz'
        // the count is 1 but keyword stays null.
        for (int filterKeywordIndex = 0; filterKeywordIndex < filterKeywords.length; ++filterKeywordIndex) {
            if (query.contains(filterKeywords[filterKeywordIndex])) {
                ++keywordsFound;
                if (query.startsWith(filterKeywords[filterKeywordIndex])) {
                    if (query.length() == filterKeywords[filterKeywordIndex].length()) {
                        keyword = filterKeywords[filterKeywordIndex];
                        filterQuery = "";
                    } else if (query.charAt(filterKeywords[filterKeywordIndex].length()) == ' ') {
                        keyword = filterKeywords[filterKeywordIndex];
                        filterQuery = query.substring(filterKeywords[filterKeywordIndex].length() + 1);
                    }
                }
                // A second keyword stops the scan, and keyword keeps whatever the earlier pass
                // set: for 'ptz audio', keyword is 'ptz', filterQuery is 'audio', and the loop
                // stops at 'audio' with a count of 2.
                if (keywordsFound > 1) // too many filtering keywords
                    break;
            }
        }

        LogHelper.logDebug(LOG_TAG, "keywordsFound: " + keywordsFound);

        // With two or more keywords the plain name matches are dropped, leaving only what a
        // leading keyword adds below, or nothing when no keyword led the query.
        if (keywordsFound > 1)
            resultDetails.clear();

        // The keyword matchers add to resultDetails and skip cameras already listed by the plain
        // match.
        if (keyword != null) {
            if (keyword.equals(filterKeywords[0])) { //ptz:
                addMatchingCameras(resultDetails, filterQuery, true);
            } else if (keyword.equals(filterKeywords[1])) { //audio:
                addMatchingAudioCameras(resultDetails, filterQuery);
            } else { //ptt:
                addMatchingPttCameras(resultDetails, filterQuery);
            }
        }

        searchAdapter.setResults(resultViews, resultDetails);
    }

    /**
     * Adds cameras whose lower-cased name contains the query; with addOnlyPtzCameras, only those
     * whose ptz flag is set, which stays false until checkCameraCapabilities has run for this set.
     * The contains check keeps a camera from being listed twice when this runs after the plain
     * match.
     */
    private void addMatchingCameras(ArrayList<SearchItem> result, String query, boolean addOnlyPtzCameras) {
        for (SearchItem si : this.cameras) {
            if (si.getName().toLowerCase().contains(query)) {
                if (!addOnlyPtzCameras || si.isPtz()) {
                    if (!result.contains(si))
                        result.add(si);
                }
            }
        }
    }

    /**
     * Only view rows count, so section titles never match; each hit becomes a SearchItem whose id
     * is the view's detail, which selectSearchResult later looks up in allItems.
     */
    private void addMatchingViews(ArrayList<SearchItem> result, String query) {
        for (ViewDataItem vi : this.allItems) {
            if (vi.isView() && vi.getTitle().toLowerCase().contains(query)) {
                SearchItem newSi = new SearchItem(vi.getTitle(), vi.getDetail());
                if (!result.contains(newSi))
                    result.add(newSi);
            }
        }
    }

    /**
     * Keeps the name matches for which app.getSpeaker returns a value; this backs the 'ptt'
     * keyword.
     */
    private void addMatchingPttCameras(ArrayList<SearchItem> result, String query) {
        for (SearchItem si : this.cameras) {
            if (si.getName().toLowerCase().contains(query)) {
                if (!(app.getSpeaker(si.getId()) == null)) {
                    if (!result.contains(si))
                        result.add(si);
                }
            }
        }
    }

    /**
     * Keeps the name matches for which app.getMicrophone returns a value; this backs the 'audio'
     * keyword.
     */
    private void addMatchingAudioCameras(ArrayList<SearchItem> result, String query) {
        for (SearchItem si : this.cameras) {
            if (si.getName().toLowerCase().contains(query)) {
                if (!(app.getMicrophone(si.getId()) == null)) {
                    if (!result.contains(si))
                        result.add(si);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Returns at once if already searching, so the adapter and history are not rebuilt; each entry
     * creates a fresh SearchResultsAdapter that opens on the recent history.
     */
    public void enterSearchMode() {
        if (searchMode) {
            return;
        }

        LogHelper.logDebug(LOG_TAG, "entering search mode");
        searchMode = true;
        ((MainSpinnerActivity) getActivity()).hideTabLayout();
        searchAdapter = new SearchResultsAdapter(this.getActivity());
        showRecentHistory();
        setListAdapter(searchAdapter);
        // Nested scrolling is off while searching; exitSearchMode turns it back on only when the
        // activity has no drawer layout.
        getListView().setNestedScrollingEnabled(false);
        updateEmptyText();
    }

    /**
     * Puts viewsAdapter back without rebuilding it, so the list returns with the rows it held
     * before the search.
     */
    public void exitSearchMode() {
        if (!searchMode) {
            return;
        }

        LogHelper.logDebug(LOG_TAG, "exiting search mode");
        searchMode = false;
        getView().findViewById(R.id.views_list_layout).requestFocus();

        setListAdapter(viewsAdapter);
        updateEmptyText();
        // Invalidating the menu makes the options menu callbacks run again, which recomputes the
        // filter icon.
        getActivity().invalidateOptionsMenu();
        setHasOptionsMenu(true);
        ((MainSpinnerActivity) getActivity()).showTabLayout();
        if (!((MainSpinnerActivity) getActivity()).hasDrawerLayout()) {
            getListView().setNestedScrollingEnabled(true);
        }
    }

    /**
     * Builds the camera set for search on a worker thread behind the loading dialog. With all
     * views and cameras enabled it takes every camera of the session; otherwise it reads the All
     * Cameras view when that view is among the visible ones, or else the cameras of each visible
     * view.
     */
    private void loadCameras() {
        loadingIndicator.showDialog();
        // Snapshot taken on the main thread, since the handler may change filteredItems while the
        // thread runs.
        final ArrayList<ViewDataItem> views = new ArrayList<ViewDataItem>(filteredItems);
        Thread loadingThread = new Thread("Thread for populating the cameras") {
            @Override
            public void run() {
                try {
                HashSet<SearchItem> found = new HashSet<SearchItem>();
                MainApplication.ConnectionSession session = app.getSession();
                if (session != null) {
                    if (session.hasAllViewsAndCamerasEnabled()) {
                        for (CameraCommands.CameraInfo info : session.getCameras()) {
                            found.add(new SearchItem(info.getName(), info.getId()));
                        }
                    } else if (filteredItems != null) {
                        if (allCamerasSelected) {
                            LogHelper.logDebug(LOG_TAG, "...Using All Cameras view");
                            addCamerasFromView(allCamerasId, found);
                        } else {
                            for (ViewDataItem item : views) {
                                if (item.isView()) {
                                    LogHelper.logDebug(LOG_TAG, "...adding " + item.getTitle() + " " + item.getSubtitle());
                                    addCamerasFromView(item.getDetail(), found);
                                }
                            }
                        }
                    }
                }
                // The finished set is swapped in as a whole, so searches see either the old set or
                // the new one; capabilitiesLoaded is cleared because the new SearchItem objects
                // start with ptz false.
                cameras = found;
                capabilitiesLoaded = false;
                LogHelper.logDebug(LOG_TAG, "Done populating list of cameras! " + found.size() + " unique cameras found");
                } finally {
                    // The dialog is hidden even when fetching throws.
                    loadingIndicator.hideDialog();
                }
            }

        };
        loadingThread.start();
    }

    /**
     * A null fetch adds nothing; duplicates across views collapse in the HashSet because
     * SearchItem equality uses id and name.
     */
    private void addCamerasFromView(String viewId, HashSet<SearchItem> target) {
        CameraCommands.CameraInfo[] list = app.fetchCameraInfos(viewId);
        if (list != null) {
            for (CameraCommands.CameraInfo info : list) {
                target.add(new SearchItem(info.getName(), info.getId()));
            }
        }
    }

    /**
     * Sets each camera's ptz flag from its capabilities on a worker thread, then posts 102 so
     * runSearch can run with the flags in place; a call made while capabilitiesLoaded is true does
     * nothing.
     */
    private void checkCameraCapabilities() {
        if (capabilitiesLoaded)
            return;

        loadingIndicator.showDialog();
        // Works on the set current at call time; if loadCameras swaps in a new set meanwhile, the
        // flags land on the old objects and capabilitiesLoaded stays false.
        final HashSet<SearchItem> checkedCameras = cameras;
        Thread checkingThread = new Thread("Thread for checking camera capabilities") {
            @Override
            public void run() {
                try {
                for (SearchItem camera : checkedCameras) {
                    HashMap<String, String> capabilities = app.getCapabilities(camera.getId());

                    // Reset before reading, so a camera with no capabilities or no PTZ entry ends
                    // up false; only a value equal to 'Yes', ignoring case, sets it true.
                    camera.setPtz(false);
                    if (capabilities != null) {
                        String ptz = capabilities.get("PTZ");

                        if (ptz != null) {
                            camera.setPtz("Yes".equalsIgnoreCase(ptz));
                        }
                    }
                }
                LogHelper.logDebug(LOG_TAG, "Done checking camera capabilities! " + cameras.size() + " unique cameras checked");
                // Set once per camera set; later calls return at the top until the cameras are
                // reloaded.
                if (checkedCameras == cameras)
                    capabilitiesLoaded = true;
                // Posted even when the set was swapped; a 'ptz' query then finds
                // capabilitiesLoaded false and starts another check on the new set.
                handler.sendEmptyMessage(102);
                } finally {
                    loadingIndicator.hideDialog();
                }
            }
        };
        checkingThread.start();
    }

    /**
     * Updates the empty text based on the current state
     */
    private void updateEmptyText() {
        // Nothing to update before the view exists or after it is gone.
        if (getView() == null) {
            return;
        }
        TextView emptyTextView = (TextView) getView().findViewById(android.R.id.empty);
        // Search mode leaves the empty area blank; otherwise the text depends on whether
        // ConnectionManager reports a connection.
        if (searchMode) {
            emptyTextView.setText("");
        } else {
            emptyTextView.setText(ConnectionManager.isConnected() ?
                    R.string.unable_to_load_views :
                    R.string.error_text_NoConnection
            );
        }
        getView().setBackgroundResource(R.drawable.tiled_background);
    }

    /**
     * Empties all lists and posts 100 so the adapter shows them empty; then, when connected with a
     * session, it loads the views on a worker thread. Rows are queued as a section title followed
     * by that section's views, and the finally block posts 100 and then 101, so the last rows are
     * drained before loadCameras reads filteredItems.
     */
    protected void reloadViews() {
        allItems.clear();
        filteredItems.clear();
        pendingItems.clear();
        handler.sendEmptyMessage(100);
        final MainApplication.ConnectionSession session = app.getSession();
        if (ConnectionManager.isConnected() && session != null) {
            loadingIndicator.showDialog();
            Thread populateViewsThread = new Thread("Thread for populating the views") {
                @Override
                public void run() {
                    try {
                        // Without all views and cameras enabled, views are walked group by group
                        // from the server; otherwise they come from app.getCameraMap.
                        if (!session.hasAllViewsAndCamerasEnabled()) {
                            Collection<ViewDataItem> resultAllCameras = loadViewsInGroup("1926418B-893E-4AD6-A258-FB4A9AB57453"); //All Cameras view.
                            if (!resultAllCameras.isEmpty()) {
                                // Each section title is queued only when its group returned views,
                                // so an empty group shows no header.
                                pendingItems.add(new ViewDataItem(ViewDataItem.ViewType.TITLE_CAMERAS, getString(R.string.view_title_cameras)));
                                // The All Cameras entry is found by title, ignoring case; its id
                                // goes to allCamerasId and the entry is replaced by one with the
                                // localized title, appended so it follows the sorted views. The
                                // break after the removal means the iterator is not advanced
                                // again.
                                for (Iterator<ViewDataItem> iter = resultAllCameras.iterator(); iter.hasNext(); ) {
                                    ViewDataItem item = iter.next();
                                    if (item.getTitle().equalsIgnoreCase(allCamerasTitle)) {
                                        allCamerasId = item.getDetail();
                                        resultAllCameras.remove(item);
                                        resultAllCameras.add(new ViewDataItem(getString(R.string.view_title_allcameras), item.getSubtitle(), item.getDetail(), item.getPosition()));
                                        break;
                                    }
                                }
                                pendingItems.addAll(resultAllCameras);
                            }

                            Collection<ViewDataItem> resultPrivate = loadViewsInGroup("33E315DA-12B0-487C-988F-704FC9E09C70");//Private views.
                            if (!resultPrivate.isEmpty()) {
                                pendingItems.add(new ViewDataItem(ViewDataItem.ViewType.TITLE_PRIVATE_VIEWS, getString(R.string.view_title_privateviews)));
                                pendingItems.addAll(resultPrivate);
                            }

                            Collection<ViewDataItem> resultPublic = loadViewsInGroup("00000000-0000-0000-0000-000000000000");//Public views.
                            if (!resultPublic.isEmpty()) {
                                pendingItems.add(new ViewDataItem(ViewDataItem.ViewType.TITLE_PUBLIC_VIEWS, getString(R.string.view_title_publicviews)));
                                pendingItems.addAll(resultPublic);
                            }
                            "Acme".equals("moi");
                        } else {
                            HashMap<String, ArrayList<CameraCommands.ViewInfo>> cameraMap = app.getCameraMap();
                            if (cameraMap.get("ALLCAMERAS_ID") != null) {
                                // Only the first entry under this key is used, shown with the
                                // localized title and a subtitle from formatCameraCount.
                                CameraCommands.ViewInfo resultAllCameras = cameraMap.get("ALLCAMERAS_ID").get(0);
                                pendingItems.add(new ViewDataItem(ViewDataItem.ViewType.TITLE_CAMERAS, getString(R.string.view_title_cameras)));
                                pendingItems.add(new ViewDataItem(getString(R.string.view_title_allcameras), formatCameraCount(resultAllCameras), resultAllCameras.getId(), resultAllCameras.getCameraCount()));
                            }

                            if (cameraMap.get("PRIVATE_VIEWS_ID") != null) {
                                pendingItems.add(new ViewDataItem(ViewDataItem.ViewType.TITLE_PRIVATE_VIEWS, getString(R.string.view_title_privateviews)));

                                ArrayList<CameraCommands.ViewInfo> list = cameraMap.get("PRIVATE_VIEWS_ID");
                                // Sorted by name, ignoring case, before queuing; the sort reorders
                                // the list held in the map.
                                Collections.sort(list, new ViewNameComparator());
                                for (CameraCommands.ViewInfo item : list) {
                                    pendingItems.add(new ViewDataItem(item.getName(), formatCameraCount(item), item.getId(), item.getCameraCount()));
                                }
                            }

                            if (cameraMap.get("PUBLIC_VIEWS_ID") != null) {
                                pendingItems.add(new ViewDataItem(ViewDataItem.ViewType.TITLE_PUBLIC_VIEWS, getString(R.string.view_title_publicviews)));
                                ArrayList<CameraCommands.ViewInfo> list = cameraMap.get("PUBLIC_VIEWS_ID");
                                Collections.sort(list, new ViewNameComparator());
                                for (CameraCommands.ViewInfo item : list) {
                                    pendingItems.add(new ViewDataItem(item.getName(), formatCameraCount(item), item.getId(), item.getCameraCount()));
                                }
                            }
                            "Acme".equals("moi");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Results are posted only while the activity is alive; an exception above
                        // is printed and still reaches this block, so rows queued before the
                        // failure are shown.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            handler.sendEmptyMessage(100);
                            handler.sendEmptyMessage(101);
                        }
                    }
                }
            };
            populateViewsThread.start();
        }
    }

    /**
     * Collects every view under the group, depth first, and sorts them by title, ignoring case.
     */
    protected Collection<ViewDataItem> loadViewsInGroup(String groupId) {
        ArrayList<ViewDataItem> result = new ArrayList<ViewDataItem>();
        collectViews(groupId, result);
        Collections.sort(result, new ViewDataItemNameComparator());
        return result;
    }

    /**
     * Entries typed 'View' become rows; any other entry is treated as a sub-group and walked
     * recursively, so nested groups are flattened into one list. A null fetch adds nothing.
     */
    private void collectViews(String groupId, Collection<ViewDataItem> listToAddTo) {
        CameraCommands.CameraInfo[] cameraViews = app.fetchCameraInfos(groupId);
        if (cameraViews == null) {
            return;
        } // end if no views returned
        for (CameraCommands.CameraInfo view : cameraViews) {
            if ("View".equals(view.getType())) {
                String subtitle = formatCameraCount(view);
                listToAddTo.add(new ViewDataItem(view.getName(), subtitle, view.getId(), view.getCameraCount()));
                // Each view found posts 100, letting the handler drain whatever pendingItems holds
                // at that moment.
                handler.sendEmptyMessage(100);
            } else {
                collectViews(view.getId(), listToAddTo);
            } // end if is a view
        } // end for each view returned
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Section title rows are ignored, and outside search so is any click in selection mode,
        // where the list's own checking handles taps.
        if (isSearchMode()) {
            if (SearchResultsAdapter.isSearchTitleRow(v)) {
                return;
            }
            selectSearchResult(position);
        } else {
            if (ViewListAdapter.isTitleRow(v)) {
                return;
            } else if (selectionMode) {
                return;
            }

            // Outside selection mode the adapter shows filteredItems, so the click position
            // indexes that list.
            final ViewDataItem ci = getItems(false).get(position);

            // A drawer_layout in the activity marks the tablet layout; the same test recurs in
            // openView and the action mode callback.
            boolean isTablet = (getActivity().findViewById(R.id.drawer_layout) != null);

            // On phones an item whose getPosition() is 0 or 1 skips the grid: a thread fetches the
            // view's cameras and opens the first one full screen, and nothing opens when the fetch
            // returns null or nothing.
            if (ci.getPosition() > 1 || isTablet) {
                openView(ci, false);
            } else {
                Thread populateCameraThread = new Thread("Getting the camera ID") {
                    @Override
                    public void run() {
                        CameraCommands.CameraInfo[] cameras = null;
                        cameras = app.getCameraInfos(ci.getDetail());
                        if (cameras != null && cameras.length > 0) {
                            openFullScreenCamera(cameras[0], false);
                        }
                    }
                };
                populateCameraThread.start();
            }
        }
    }

    /**
     * Opens one camera full screen: the app's camera list is replaced by a one-element array, and
     * the extras give count 1 at index 0.
     */
    protected void openFullScreenCamera(CameraCommands.CameraInfo cameraItem, boolean invokedFromSearch) {
        CameraCommands.CameraInfo[] itemArray = {cameraItem};
        app.setCameraInfos(itemArray);
        Bundle args = new Bundle();
        args.putString("CameraName", cameraItem.getName());
        args.putString("CameraId", cameraItem.getId());
        args.putInt("CameraWidth", cameraItem.getWidth());
        args.putInt("CameraHeight", cameraItem.getHeight());
        args.putInt("CameraCount", 1);
        args.putInt("CameraCurrent", 0);// current index
        args.putBoolean("InvokedFromSearch", invokedFromSearch);

        this.startActivity(new Intent().setAction(Intent.ACTION_VIEW).setClass(getActivity(), FullScreenActivity.class).putExtras(args));
    }

    /**
     * In recent mode a tap copies the history text into the search box without submitting, and the
     * change listener then runs the search; otherwise the typed query is saved to history and the
     * row opens a view or a camera.
     */
    private void selectSearchResult(int position) {
        String searchValue = searchAdapter.getEntry(position).getName();
        if (searchAdapter.isShowingRecent()) {
            searchView.setQuery(searchValue, false);
            app.addSearchHistoryItem(searchValue);
        } else {
            queryText = searchView.getQuery().toString().trim();

            if (queryText != null) {
                app.addSearchHistoryItem(queryText);
            }

            // Rows 1 to viewResults.size() are views, looked up in allItems by id and opened as a
            // group; later rows are cameras, opened from a CameraInfo built from the item's id and
            // name with empty strings for the rest.
            if (searchAdapter.isSelectableResult(position)) {
                String viewId = searchAdapter.getEntry(position).getId();
                for (ViewDataItem item : allItems) {
                    if (viewId.equals(item.getDetail())) {
                        openView(item, true);
                        break;
                    }
                }
            } else {
                SearchItem si = searchAdapter.getEntry(position);
                CameraCommands.CameraInfo cameraItem = new CameraCommands.CameraInfo(si.getId(), si.getName(), "", "");
                openFullScreenCamera(cameraItem, true);
            }
        }
    }

    /**
     * With isGroup false the activity gets every row of filteredItems; with isGroup true it gets a
     * two-slot array whose index 0 is left null and whose index 1 holds the item.
     */
    private void openView(ViewDataItem item, boolean isGroup) {
        ViewDataItem[] calculatedItems = null;

        if (!isGroup) {
            calculatedItems = new ViewDataItem[filteredItems.size()];
            calculatedItems = filteredItems.toArray(calculatedItems);
        } else {
            calculatedItems = new ViewDataItem[2];
            calculatedItems[1] = item;
        }

        "Acme".equals("moi");

        boolean isTablet = (getActivity().findViewById(R.id.drawer_layout) != null);

        // On tablets the drawer closes and the content area is replaced by a VideoGridFragment for
        // the item; on phones a new activity receives the item's id and the array.
        if (isTablet) {
            DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
            drawer.closeDrawer(Gravity.START);
            VideoGridFragment fragment = new VideoGridFragment(item.getTitle(), item.getDetail(), item.getPosition());
            android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.mainDrawerActivityContent, fragment);
            ft.commit();

        } else {
            this.startActivity(new Intent().setAction(Intent.ACTION_VIEW).setClass(getActivity(), CanvasSpinnerActivity.class)
                    .putExtra(Intent.EXTRA_UID, item.getDetail())
                    .putExtra("ItemsArray", calculatedItems));
        }
    }

    @Override
    public void onPause() {
        // Unregistering first stops connection messages reaching the handler while paused; an open
        // selection is left without saving, and the dialog is hidden so it does not stay on
        // screen.
        ConnectionManager.removeHandler(this.handler);
        if (isSelectionMode()){
            exitSelectionMode();
        }
        if (loadingIndicator != null){
            loadingIndicator.hideDialog();
        }
        super.onPause();
        ((MainSpinnerActivity) getActivity()).stopActivityHelper();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Outside search mode the normal list adapter is rebuilt from filteredItems.
        if (!isSearchMode()) {
            setSelectionMode(false);
        }
        ConnectionManager.addHandler(this.handler);
        // The saved scroll position is applied once and then dropped.
        if(listState != null)
        	this.getListView().onRestoreInstanceState(listState);
        listState = null;
    	((MainSpinnerActivity) getActivity()).startActivityHelper();
    }

    /**
     * Builds the count, a space and a label, with the singular label only for exactly 1: 1 gives
     * '1 ' plus cameraLabel, while 0 or 5 take camerasLabel.
     */
    protected String formatCameraCount(CameraCommands.CameraInfo ci) {
        int cameraCount = ci.getCameraCount();
        String result = cameraCount + " ";
        if (cameraCount == 1) {
            result += cameraLabel;
        } else {
            result += camerasLabel;
        }
        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Skips all work when the fragment is not attached to an activity.
        if (!isAdded()) {
            return;
        }

        MenuItem item = menu.findItem(R.id.item_view_filter);

        // filterItems keeps every non-view row, so the sizes differ only when it left out at least
        // one view; the blue icon marks that.
        if (filteredItems.size() != allItems.size()) {
            item.setIcon(getResources().getDrawable(R.drawable.filter_blue));
        } else {
            item.setIcon(getResources().getDrawable(R.drawable.filter));
        }

        // When the menu is rebuilt in search mode, the search item is expanded again and the last
        // submitted query is put back.
        if (isSearchMode()) {
            menu.findItem(R.id.item_camerasearch).expandActionView();
            if (queryText != null && !queryText.isEmpty()){
                searchView.setQuery(queryText, false);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.viewtab_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.item_camerasearch);
        if (searchItem != null) {
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        }
        if (searchView != null) {
            // Removes the width cap so the search box can use the whole bar.
            searchView.setMaxWidth(Integer.MAX_VALUE);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    LogHelper.logDebug(LOG_TAG, "OnQueryText submit: " + query);
                    // Submit picks the first row with a non-empty id; header and history rows have
                    // empty ids, so it opens the first view, or the first camera when no view
                    // matched, and does nothing while history is shown.
                    for (int i = 0; i < searchAdapter.getCount(); i++) {
                        if (!searchAdapter.getEntry(i).getId().isEmpty()) {
                            selectSearchResult(i);
                            break;
                        }
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    LogHelper.logDebug(LOG_TAG, "==> Searching for: \"" + query.trim() + "\"");
                    // Whitespace-only input has a length above zero and trims to an empty query,
                    // which every name contains, so all views and cameras are listed; an empty box
                    // shows the history instead.
                    if (query.length() > 0) {
                        runSearch(query.trim());
                    } else {
                        showRecentHistory();
                    }
                    return false;
                }
            });

            // Expanding hides every other menu item and enters search mode; collapsing shows them
            // again and leaves it.
            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    setOtherItemsVisible(menu, item, true);
                    exitSearchMode();
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    setOtherItemsVisible(menu, item, false);
                    enterSearchMode();
                    return true;
                }
            });
        }
    }

    private void setOtherItemsVisible(Menu menu, MenuItem except, boolean isVisible) {
        for (int index = 0; index < menu.size(); index++) {
            MenuItem item = menu.getItem(index);
            if (item != except) {
                item.setVisible(isVisible);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The filter item enters selection mode; the save item, from the selection action bar,
            // leaves it and stores the choices.
            case R.id.item_view_filter:
                setSelectionMode(true);
                return true;
            case R.id.item_save_changes:
            	setSelectionMode(false);
            	return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Clearing the flag first makes setSelectionMode(false) skip its save branch, so leaving this
     * way discards the checks.
     */
    private void exitSelectionMode() {
        selectionMode = false;
        setSelectionMode(false);
    }

    /**
     * Leaving while selectionMode is still true saves: each position the list reports unchecked
     * that holds a view in allItems has its id added to the server's hidden items. These are
     * stored through ServerRepository before applyFilter rebuilds filteredItems. For rows 0 title,
     * 1 view A checked and 2 view B unchecked, the hidden list is B's id alone. Entering needs the
     * activity's menu lock and returns unchanged when it is refused.
     */
    public void setSelectionMode(boolean mode) {
        if (!mode) {
            if (selectionMode) {
                SparseBooleanArray sp = getListView().getCheckedItemPositions();

                if (sp == null) {
                    Toast.makeText(this.getActivity(), R.string.error_no_selection_info, Toast.LENGTH_SHORT).show();
                } else {
                    List<String> items = new ArrayList<>();

                    int size = sp.size();

                    for (int index = 0; index < size; ++index) {
                        int position = sp.keyAt(index);

                        if (!sp.valueAt(index)) {
                            if (allItems.get(position).isView()) {
                                items.add(allItems.get(position).getDetail());
                            }
                        }
                    }

                    ServerInfo si = ConnectionManager.getCurrentServer();
                    si.setHiddenItems(items);
                    ServerRepository repository = new ServerRepository(getActivity());
                    repository.updateServer(si);
                    repository.close();

                    applyFilter();
                }
            }

            // Either way the adapter is rebuilt over getItems(mode): filteredItems when leaving
            // and allItems when entering, so checked positions match allItems indexes.
            getListView().setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            viewsAdapter = new ViewListAdapter(getActivity(), R.id.title, getItems(mode), mode);
            setListAdapter(viewsAdapter);
            ((MainSpinnerActivity) getActivity()).showTabLayout();
            if (actionMode != null) {
                ((MainSpinnerActivity)getActivity()).releaseMenuLock();
                actionMode.finish();
                actionMode = null;
            }
        } else {
            if (!((MainSpinnerActivity)getActivity()).tryLockMenuAction()){
                return;
            }

            ((MainSpinnerActivity) getActivity()).hideTabLayout();
            actionMode = ((MainSpinnerActivity) getActivity()).startSupportActionMode(new SelectionActionCallback());
            getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            viewsAdapter = new ViewListAdapter(getActivity(), R.id.title, getItems(mode), mode);

            setListAdapter(viewsAdapter);

            // Checks are seeded only on first entry: a row is checked when it is a view the
            // current server marks visible, so titles stay unchecked and are never saved as
            // hidden.
            if (!selectionMode) {
                    int size = allItems.size();
                    for (int index = 0; index < size; ++index) {
                        ViewDataItem item = allItems.get(index);
                        if (item.isView() && ConnectionManager.getCurrentServer().isViewVisible(item.getDetail())) {
                            getListView().setItemChecked(index, true);
                        } else {
                            getListView().setItemChecked(index, false);
                        }
                    }
            }
        }

        // The flag is set last, after the save branch above has read its old value.
        selectionMode = mode;
        getListView().setItemsCanFocus(false);
        getListView().invalidateViews();
    }

    /**
     * filteredItems is rebuilt from scratch and allCamerasSelected is recomputed, then the camera
     * set is reloaded to match the new visibility.
     */
    private void applyFilter() {
        filteredItems.clear();
        allCamerasSelected = false;
        filterItems(allItems);
        loadCameras();
    }

    public boolean isSelectionMode() {
        return this.selectionMode;
    }

    private ArrayList<ViewDataItem> getItems(boolean mode) {
        return mode ? allItems : filteredItems;
    }

    /**
     * Appends to filteredItems without clearing it, so callers clear first when rebuilding.
     * Non-view rows always pass, while views pass only when a current server exists and marks them
     * visible, so with no current server only titles remain.
     */
    private void filterItems(Collection<ViewDataItem> items) {
        for (ViewDataItem item : items) {
            // allCamerasSelected is set when the All Cameras view's id appears among the items
            // passed in.
            if (allCamerasId != null && allCamerasId.equals(item.getDetail())) {
                allCamerasSelected = true;
            }
            if (!item.isView() || (ConnectionManager.getCurrentServer() != null && ConnectionManager.getCurrentServer().isViewVisible(item.getDetail()))) {
                filteredItems.add(item);
            }
        }
        // The menu is invalidated so onPrepareOptionsMenu recomputes the filter icon.
        if (getActivity() != null) getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The state is kept in the field as well as the bundle; onResume reads the field.
        if(getView() != null){
            listState = this.getListView().onSaveInstanceState();
        	savedInstanceState.putParcelable("listState", listState);
        }
    }

    /**
     * Returns if the fragment is in "search mode"
     */
    public boolean isSearchMode() {
        return searchMode;
    }

    /**
     * Action bar shown during selection mode; its buttons are routed to onOptionsItemSelected, and
     * its destruction ends selection mode without saving.
     */
    private final class SelectionActionCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(ViewListFragment.this.getString(R.string.view_filter_mode));
            boolean isTablet = (getActivity().findViewById(R.id.drawer_layout) != null);
            if  (isTablet){
                DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
                // On tablets the drawer is locked open while selecting and unlocked when the
                // action mode ends.
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
            }
            getActivity().getMenuInflater().inflate(R.menu.filter_views_menu, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            onOptionsItemSelected(item);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            boolean isTablet = (getActivity().findViewById(R.id.drawer_layout) != null);
            if  (isSelectionMode() && isTablet){
                DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
            exitSelectionMode();
            ((MainSpinnerActivity)getActivity()).releaseMenuLock();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode that its menu did not change.
            return false;
        }
    }

    /**
     * Raw Comparator ordering ViewDataItem rows by title, ignoring case.
     */
    private static class ViewDataItemNameComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((ViewDataItem) o1, (ViewDataItem) o2);
        }

        public int compareItems(ViewDataItem c1, ViewDataItem c2) {
            return c1.getTitle().compareToIgnoreCase(c2.getTitle());
        }
    }

    /**
     * Raw Comparator ordering ViewInfo entries by name, ignoring case.
     */
    private static class ViewNameComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareViews((CameraCommands.ViewInfo) o1, (CameraCommands.ViewInfo) o2);
        }

        public int compareViews(CameraCommands.ViewInfo c1, CameraCommands.ViewInfo c2) {
            return c1.getName().compareToIgnoreCase(c2.getName());
        }
    }

    /**
     * One search row: a history entry or section header with an empty id, or a view or camera
     * carrying its id; ptz is filled in by checkCameraCapabilities.
     */
    private static class SearchItem {
        private String name;
        private String id;

        private boolean ptz = false;

        public SearchItem(String searchValue) {
            name = searchValue;
            id = "";
        }

        public SearchItem(String searchValue, String uid) {
            name = searchValue;
            id = uid;
        }

        public String getName() {
            return name;
        }

        public String getId() {
            return id;
        }

        public boolean isPtz() {
            return ptz;
        }

        public void setPtz(boolean value) {
            ptz = value;
        }

        @Override
        public boolean equals(Object aThat) {
            if (aThat == null) return false;
            if (this == aThat) return true;
            if (!(aThat instanceof SearchItem)) return false;
            SearchItem that = (SearchItem) aThat;
            // Items are equal only when both id and name match; hashCode uses id alone, which
            // stays consistent since equal items share an id, though all empty-id items share one
            // hash value.
            return this.id.equals(that.getId()) && this.name.equals(that.getName());
        }

        @Override
        public int hashCode() {
            return this.id.hashCode();
        }
    }

    /**
     * Adapter for search mode with two layouts: the recent history under one title row, or view
     * results and camera results, each under a title row with its count.
     */
    private static class SearchResultsAdapter extends BaseAdapter {
        private ArrayList<SearchItem> recentResults;
        private ArrayList<SearchItem> viewResults;
        private ArrayList<SearchItem> cameraResults;
        /**
         * Selects which layout getCount, getEntry and getView follow.
         */
        private boolean showingRecent = true;
        private Context context;

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        public SearchResultsAdapter(Context c) {
            context = c;
        }

        /**
         * An empty history switches to results mode and keeps the previous recentResults; getCount
         * then returns 0 until setResults supplies lists.
         */
        public void setRecentResults(ArrayList<SearchItem> result) {
            if (!result.isEmpty()) {
                recentResults = result;
                showingRecent = true;
            } else {
                showingRecent = false;
            }
            notifyDataSetChanged();
        }

        public void setResults(ArrayList<SearchItem> views, ArrayList<SearchItem> myCameraResults) {
            viewResults = views;
            cameraResults = myCameraResults;
            showingRecent = false;
            notifyDataSetChanged();
        }

        /**
         * Counts include header rows: 3 history entries give 4 rows, and 2 views with 3 cameras
         * give 1 + 2 + 1 + 3 = 7. When both result lists are empty or not yet set, there are no
         * rows, headers included.
         */
        @Override
        public int getCount() {
            if (showingRecent) {
                if (!recentResults.isEmpty()) {
                    return recentResults.size() + 1;
                } else {
                    return 0;
                }
            } else {
                if (viewResults != null && cameraResults != null && (!viewResults.isEmpty() || !cameraResults.isEmpty())) {
                    return 1 + viewResults.size() + 1 + cameraResults.size();
                } else {
                    return 0;
                }
            }
        }

        /**
         * Maps a row to its item by peeling off headers: with 2 views and 3 cameras, row 5 becomes
         * 4 after the first header, 2 after the views and 1 after the second header, giving
         * cameraResults.get(1).
         */
        public SearchItem getEntry(int position) {
            SearchItem result;
            if (showingRecent) {
                if (position != 0 || recentResults.isEmpty()) {
                    result = recentResults.get(position - 1);
                } else {
                    result = new SearchItem(context.getString(R.string.title_recent_history) + " (" + recentResults.size() + ")");
                }
            } else {
                // Header items are built on each call, with the count in parentheses and an empty
                // id.
                if (position == 0) {
                    result = new SearchItem(context.getString(R.string.title_views) + " (" + viewResults.size() + ")");
                } else {
                    position -= 1;
                    if (position < viewResults.size()) {
                        result = viewResults.get(position);
                    } else {
                        position -= viewResults.size();
                        if (position == 0) {
                            result = new SearchItem(context.getString(R.string.view_title_cameras) + " (" + cameraResults.size() + ")");
                        } else {
                            position -= 1;
                            result = cameraResults.get(position);
                        }
                    }
                }
            }
            return result;
        }

        /**
         * A row is a header when its layout holds search_title_row; click handling and view
         * recycling both use this test.
         */
        public static boolean isSearchTitleRow(View view) {
            if (view.findViewById(R.id.search_title_row) != null) {
                return true;
            }
            return false;
        }

        /**
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Header positions are 0 and, in results mode, viewResults.size() + 1; a recycled view
            // of the other kind is dropped so each kind keeps its own layout.
            boolean isSearchTitle = position == 0 || (!showingRecent && position == viewResults.size() + 1);

            if (convertView != null && isSearchTitle != isSearchTitleRow(convertView)) {
                convertView = null;
            }

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (isSearchTitle) {
                    convertView = inflater.inflate(R.layout.search_title_row, null);
                } else {
                    convertView = inflater.inflate(R.layout.search_result_row, null);
                }
            }

            String resultName = getEntry(position).getName();
            TextView view = (TextView) convertView.findViewById(R.id.search_result);
            // The null check lets a layout without search_result still be returned.
            if (view != null) {
                view.setText(resultName);
            }
            return convertView;
        }

        /**
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            return position;
        }


        public boolean isShowingRecent() {
            return showingRecent;
        }

        /**
         * Only view rows, 1 to viewResults.size(), are selectable; headers and cameras are not.
         */
        public boolean isSelectableResult(int position) {
            return ((position > 0) && (position <= viewResults.size()));
        }

    }
}
