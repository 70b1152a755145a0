/*
 * Lists the server's investigations and opens one when it is tapped. loadInvestigations fetches on
 * a background thread, guarded by the loading flag, and copies the results into the list the
 * adapter wraps. It reports back through the handler, which refreshes the list, stops the refresh
 * spinner and clears the flag. A selector, hidden when the session cannot view others'
 * investigations, stores its choice as flag 256 on the current server, and that flag picks which
 * export-list id is fetched. Loads start on becoming visible, on resume, on pull-to-refresh, on a
 * selector change and on tapping a row that has no id.
 */
package com.velvoza.ltsb.ux;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.ConnectionManager;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.ServerInfo;
import com.velvoza.ltsb.ServerRepository;
import com.velvoza.xpmobilesdk.communication.Investigation;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class InvestigationListFragment extends BaseListFragment {
    private static final String TAG = "q";

    private MainApplication app = null;

    private MainApplication.ConnectionSession serverInfo;

    /**
     * The adapter wraps this same list instance, so the loader thread refills it in place and the
     * handler then notifies the adapter.
     */
    private List<Investigation> investigations = new ArrayList<>();
    /**
     * This id is requested when the session cannot view others' investigations or when flag 256 is
     * clear on the current server.
     */
    private String allInvestigationsId = "00000000-0000-0000-0000-000000000000";
    /**
     * This id is requested only when the session can view others' investigations and flag 256 is
     * set on the current server.
     */
    private String myInvestigationsId = "A3B9C5FB-FAAD-42C8-AB73-B79D6FFFDBC1";

    /**
     * Built in onCreate for HTTPS sessions with the application's trust manager; it stays null for
     * other sessions or when that setup throws.
     */
    private SSLContext sslContext = null;

    InvestigationAdapter adapter;

    SwipeRefreshLayout refreshLayout = null;
    /**
     * Set when a load starts. It is cleared by the handler, or at once when no load can start.
     * While it is set, further calls to loadInvestigations return immediately.
     */
    private boolean loading = false;

    /**
     * Bound to the looper of the thread that constructs the fragment; the loader thread sends its
     * result codes here so that view updates run on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    showEmptyState(false);
                    break;
                // Sent after a successful fetch. The empty text is switched to the
                // no-investigations message only when the refilled list is empty.
                case 2000:
                    adapter.notifyDataSetChanged();
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                    loading = false;
                    if (investigations.size() == 0) {
                        showEmptyState(true);
                    }
                    break;
                // Sent when the fetch returned null or threw. The empty text shows the error or
                // no-connection message, and the adapter is not notified.
                case 2002:
                    showEmptyState(false);
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                    loading = false;
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the divider for sessions that cannot view others' investigations, matching the
        // selector that onCreateView hides for them.
        if (serverInfo != null && !serverInfo.canViewOthersInvestigations()) {
            View divider = (View) getView().findViewById(R.id.divider);
            divider.setVisibility(View.GONE);
        }
        showEmptyState(false);
        // The adapter receives the investigations field itself, so a refill by the loader appears
        // after notifyDataSetChanged.
        adapter = new InvestigationAdapter(getActivity(), R.id.title, investigations);
        setListAdapter(adapter);
        registerForContextMenu(getListView());

        //enabling refreshLayout if we reach top of our list
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                boolean enable = true;
                // Pull-to-refresh is enabled only while the first row sits exactly at the top.
                // With no child views it stays enabled.
                if (view != null && view.getChildCount() > 0) {
                    //checking that we are on top
                    enable = firstVisibleItem == 0 && view.getChildAt(0).getTop() == 0;
                }
                refreshLayout.setEnabled(enable);
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A load starts each time the fragment becomes visible; the loading flag absorbs calls
        // that overlap a running fetch.
        if (isVisibleToUser) {
            loadInvestigations();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        app = (MainApplication) getActivity().getApplication();

        if (app != null) {
            serverInfo = app.getSession();
            // The TLS context is built only for HTTPS sessions; a failure is logged and leaves
            // sslContext null.
            if (serverInfo != null && serverInfo.isHttps()) {
                try {
                    sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, new TrustManager[]{app.getTrustManager()}, null);
                } catch (Exception e) {
                    LogHelper.logWarning(TAG, "Exception while initializing Trusted SSLContext...", e);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On resume, a load starts only when the fragment is the one visible to the user.
        if (getUserVisibleHint()) {
            loadInvestigations();
        }
        ((MainSpinnerActivity) getActivity()).startActivityHelper();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainSpinnerActivity) getActivity()).stopActivityHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.investigations_list_layout, container, false);

        Spinner investigationsSelector = (Spinner) view.findViewById(R.id.my_investigations_selector);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_text_view, getResources().getStringArray(R.array.my_investigations_selector));
        adapter.setDropDownViewResource(R.layout.spinner_drop_down_view);
        investigationsSelector.setAdapter(adapter);

        if (serverInfo != null && !serverInfo.canViewOthersInvestigations()) {
            investigationsSelector.setVisibility(View.GONE);
        } else {
            if (ConnectionManager.getCurrentServer() != null) {
                // The initial selection mirrors flag 256: set selects position 1, clear selects
                // position 0.
                investigationsSelector.setSelection(ConnectionManager.getCurrentServer().hasFlag(256) ? 1 : 0);
                investigationsSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onNothingSelected(AdapterView<?> parent) {
                    }

                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        ServerInfo info = ConnectionManager.getCurrentServer();
                        if (info != null) {
                            // Position 1 or later sets flag 256 and position 0 clears it. The
                            // change is saved through a repository that is opened and closed for
                            // this single update, and a reload follows.
                            info.setFlag(256, position > 0);
                            ServerRepository repo = new ServerRepository(app);
                            repo.updateServer(info);
                            repo.close();
                        }
                        loadInvestigations();
                    }
                });
            }
        }

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.investigationsRefreshLayout);

        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public void onRefresh() {
                    LogHelper.logDebug(TAG, "Refresh investigations...");
                    loadInvestigations();
                }
            });
        }

        return view;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void onListItemClick(ListView l, View v, int position,
                                long id) {
        // A row without an id triggers a reload instead of opening details.
        if (investigations.get(position).getId() != null) {
            // With a drawer layout, the drawer is closed and the details fragment replaces the
            // main content, taking the investigation under "investigation". Otherwise a details
            // activity starts with it under "investigationItem".
            if (((MainSpinnerActivity) getActivity()).hasDrawerLayout()) {
                //close the drawer
                DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
                drawer.closeDrawers();

                Bundle bundle = new Bundle();
                bundle.putSerializable("investigation", investigations.get(position));

                InvestigationDetailsFragment investigationDetailsFragment = new InvestigationDetailsFragment();
                investigationDetailsFragment.setArguments(bundle);
                getFragmentManager().beginTransaction().replace(R.id.mainDrawerActivityContent, investigationDetailsFragment).commit();
            } else {
                Intent intent = new Intent();
                intent.putExtra("investigationItem", investigations.get(position));
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClass(InvestigationListFragment.this.getActivity(), InvestigationDetailsActivity.class);
                startActivity(intent);
            }
        } else {
            loadInvestigations();
        }
    }

    public void loadInvestigations() {
        if (loading) return;
        loading = true;

        // When offline or without a session, nothing is fetched; the flag is reset and the refresh
        // spinner stopped right away.
        if (ConnectionManager.isConnected() && serverInfo != null) {
            final String waitString = getString(R.string.please_wait_msg);
            final String loadingMsg = getString(R.string.retrieving_data_views_msg);

            // An indeterminate dialog that the loader thread dismisses in its finally block,
            // whether the fetch succeeds, returns null or throws.
            final ProgressDialog dialog = ProgressDialog.show(this.getActivity(), waitString, loadingMsg, true);

            Thread investigationsLoader = new Thread("Thread for pulling investigations") {
                @Override
                public void run() {
                    try {
                        LogHelper.logDebug(TAG, "Fetching investigations...");

                        List<Investigation> newData;

                        // Only a session that can view others' investigations, with flag 256 set,
                        // fetches the "my" list; every other combination fetches the other id.
                        if (serverInfo.canViewOthersInvestigations() && ConnectionManager.getCurrentServer().hasFlag(256)) {
                            newData = app.getExportList(myInvestigationsId, false);
                        } else {
                            newData = app.getExportList(allInvestigationsId, false);
                        }

                        if (newData != null) {
                            LogHelper.logInfo(TAG, "Investigations Loaded... " + newData.size());
                            // The list is cleared and refilled element by element, not replaced,
                            // because the adapter holds a reference to this instance.
                            investigations.clear();
                            for (int i = 0; i < newData.size(); i++) {
                                investigations.add(newData.get(i));
                            }
                            handler.sendEmptyMessage(2000);
                        } else {
                            handler.sendEmptyMessage(2002);
                        }
                    } catch (Exception e) {
                        handler.sendEmptyMessage(2002);
                    } finally {
                        dialog.dismiss();
                    }
                }
            };

            investigationsLoader.start();
        } else {
            loading = false;
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    private void showEmptyState(boolean noInvestigations) {
        // Returns early when the fragment has no view yet, or no longer has one.
        if (getView() == null) return;
        TextView emptyText = (TextView) getView().findViewById(android.R.id.empty);
        // true shows the no-investigations text. false shows the error text when connected and the
        // no-connection text otherwise. The background is set in both cases.
        if (noInvestigations) {
            emptyText.setText(getString(R.string.error_no_investigations));
        } else {
            if (ConnectionManager.isConnected()) {
                emptyText.setText(getString(R.string.error_text_investigations));
            } else {
                emptyText.setText(getString(R.string.error_text_NoConnection));
            }
        }
        View contentView = getView();
        contentView.setBackgroundResource(R.drawable.tiled_background);
    }


    public class InvestigationAdapter extends ArrayAdapter<Investigation> {
        private Context context = null;

        public InvestigationAdapter(Context context, int textViewResourceId, List<Investigation> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            Investigation i = getItem(position);

            // A recycled row view is reused, and a new row is inflated only when none is passed
            // in.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.investigation_list_row, null);
            }

            if (i != null) {
                TextView textName = (TextView) view.findViewById(R.id.investigationName);
                if (textName != null) {
                    textName.setText(i.getName());
                }
                TextView textDescription = (TextView) view.findViewById(R.id.investigationState);
                if (textDescription != null) {
                    String state = i.getState();
                    // A state equal to "InProgress", ignoring case, gets the tint color; any other
                    // state gets the description color.
                    if (!state.equalsIgnoreCase("InProgress")) {
                        textDescription.setTextColor(getResources().getColor(R.color.descrcolor));
                    } else {
                        textDescription.setTextColor(getResources().getColor(R.color.tint_color));
                    }

                    // The state string is used as a string-resource name. When no resource has
                    // that name, the id is 0 and the text is left as it was.
                    int resourceId = getResources().getIdentifier(i.getState(), "string", context.getPackageName());
                    if (resourceId != 0) {
                        textDescription.setText(getString(resourceId));
                    }
                }

                TextView textLastModifiedAt = (TextView) view.findViewById(R.id.investigationModifiedAt);
                if (textLastModifiedAt != null) {
                    // show the modification time in the device's time zone
                    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
                    dateFormat.setTimeZone(TimeZone.getDefault());
                    // The modified time is read as milliseconds since the epoch and formatted with
                    // a short date and a medium time.
                    textLastModifiedAt.setText(dateFormat.format(new Date(i.getModifiedAt())));
                }
            }

            return view;
        }
    }
}
