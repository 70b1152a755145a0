/*
 * Lists the outputs and events that can be triggered, and sends a trigger when the user confirms a
 * row. reload clears the rows, fetches the map on a background thread, builds rows with
 * OutputEventListBuilder and posts them back through handler. Message 100 on the handler marks the
 * list loaded and refreshes the adapter. Loading starts from onActivityCreated, setUserVisibleHint
 * or onResume, each only while loaded is false. onPause keeps the list's scroll state in listState
 * and onResume restores it before reloading; the host activity must be a MainSpinnerActivity, or
 * the casts fail.
 */
package com.velvoza.ltsb.ux;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.velvoza.ltsb.ConnectionManager;
import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.xpmobilesdk.communication.CameraCommands.OutputDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("ValidFragment")
public class OutputEventsFragment extends BaseListFragment
{
    
    private static final String LOG_TAG = "y";

    /**
     * Set in onActivityCreated; reload's worker thread and the trigger thread both use it.
     */
    private MainApplication app = null;
    
    private long pendingRequestId = (ConnectionManager.getGeneration() - 1);

    /**
     * Backs the adapter directly: reload clears it, the fetched rows are added through handler,
     * and message 100 redraws the list.
     */
    private List<OutputEventRow> rows   = new ArrayList<OutputEventRow>();
    private OutputEventAdapter adapter  = null;
    /**
     * Filled when onPause triggers onSaveInstanceState; onResume uses it only when it reloads,
     * then drops it.
     */
    private Parcelable listState        = null;

    /**
     * Set by the first message 100, which reload sends right after clearing. It therefore turns
     * true before any fetched rows arrive, and stays true even when there was no connection to
     * fetch from.
     */
    private boolean loaded = false;

    /**
     * Created with the fragment, so it runs on the looper of the thread that constructs it. It is
     * registered with ConnectionManager while resumed, and ignores every code other than 100.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case 100:
                loaded = true;
                adapter.notifyDataSetChanged();
                break;

            default:
                // Ignore.
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        this.app = (MainApplication) getActivity().getApplication();

        updateEmptyText();

        // The adapter wraps rows itself, so rows added later appear once notifyDataSetChanged
        // runs.
        adapter = new OutputEventAdapter(getActivity(), R.id.title, rows);
        
        setListAdapter(adapter);

        // An empty StateListDrawable draws no pressed or focused highlight.
        getListView().setSelector(new StateListDrawable());

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 0);
        getListView().setLayoutParams(lp);
        
        // To eliminate the dividing line between rows
        getListView().setDivider(null);
        getListView().setDividerHeight(0);

        if (getUserVisibleHint() && !loaded)
        {
            reload();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // Loads when the fragment first becomes visible. After that, loaded stops reloads when the
        // user comes back to it. A pager can make it visible before it is attached (no adapter
        // yet); onActivityCreated loads it then.
        if (isVisibleToUser && !loaded && adapter != null)
        {
            reload();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        // Paired with removeHandler in onPause.
        ConnectionManager.addHandler(handler);

        // listState is non-null only after onSaveInstanceState ran, so on a first resume this
        // branch is skipped; the scroll state is applied before rows are cleared and refilled.
        if (listState != null && getUserVisibleHint() && !loaded)
        {
            getListView().onRestoreInstanceState(listState);
            reload();
        }

        // Cleared so a saved state is applied at most once.
        listState = null;

        ((MainSpinnerActivity) getActivity()).startActivityHelper();
    }

    @Override
    public void onPause()
    {
        ConnectionManager.removeHandler(handler);

        // Save the ListView state (= includes scroll position) as Parcelable
        super.onPause();
        // The bundle is discarded; the call is made only to fill listState.
        onSaveInstanceState(new Bundle());
        ((MainSpinnerActivity) getActivity()).stopActivityHelper();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        if (!(v.findViewById(R.id.clickable_list_row) == null))
        {
            // If it's not a clickable_list_row simply ignore. title_row etc is ignored
            if (position < rows.size())
            {
                // The size check above covers clicks that arrive after reload has cleared rows.
                final OutputEventRow row = (OutputEventRow) rows.get(position);

                if (row != null)
                {
                    final String sourceId = row.getSourceId();
                    // Any kind other than TYPE_OUTPUT uses the event message and trigger name.
                    final int resId       = (row.getKind() == OutputEventRow.TYPE_OUTPUT) ? R.string.oe_output_activated : R.string.oe_event_activated;
                    final String trigger  = (row.getKind() == OutputEventRow.TYPE_OUTPUT) ? "TriggerOutput"               : "TriggerEvent";

                    DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                LogHelper.logInfo(LOG_TAG, "Activate output/event '" + sourceId + "'");
                                // Formatted here, before the background thread starts, because
                                // getString needs the fragment.
                                final String message = getString(resId, row.getTitle());
                                
                                // The trigger is sent on a new thread, and the toast is posted
                                // back to the UI thread. The toast follows the return of
                                // requestActivation; no result is checked.
                                Thread thread = new Thread("Send Activate output/event command")
                                {
                                    public void run()
                                    {
                                        app.requestActivation(sourceId, trigger);
                                        
                                        handler.post(
                                    		new Runnable()
                                    		{
                                    			@Override
                                    			public void run()
                                    			{
                                    				// The application context is used, so the toast does
                                    				// not need the fragment to still be attached.
                                    				Toast.makeText(app, message, Toast.LENGTH_SHORT).show();		
                                    			}
                                    		});
                                    }
                                };

                                thread.start();

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Do nothing...
                                break;

                            default:
                                // Ignore
                                break;
                            }
                        }
                    };

                    // A disabled row gets only an OK button wired to the negative case, so closing
                    // that dialog sends nothing.
                    if (row.isEnabled())
                    {
                        if (row.getKind() == OutputEventRow.TYPE_OUTPUT)
                        {
                            new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.dlgOutputActivateTitle))
                            .setMessage(getString(R.string.dlgOutputActivateMessage, row.getTitle()))
                            .setPositiveButton(R.string.dlgOKBtn, onClick)
                            .setNegativeButton(R.string.dlgCancelBtn, onClick)
                            .show();
                        }
                        else
                        {
                            new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.dlgEventActivateTitle))
                            .setMessage(getString(R.string.dlgEventActivateMessage, row.getTitle()))
                            .setPositiveButton(R.string.dlgOKBtn, onClick)
                            .setNegativeButton(R.string.dlgCancelBtn, onClick)
                            .show();
                        }
                    }
                    else
                    {
                        new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.error_text_insufficient_rights))
                        .setMessage(getString(R.string.event_not_available))
                        .setNegativeButton(R.string.dlgOKBtn, onClick)
                        .show();
                    }
                }
            }
        }
        // Runs for every click, handled or not.
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onSaveInstanceState(Bundle out)
    {
        super.onSaveInstanceState(out);

        // getListView needs the view, so nothing is saved before the view exists or after it is
        // destroyed.
        if (this.getView() != null)
        {
            listState = this.getListView().onSaveInstanceState();
            out.putParcelable("OutputsAndEventsState", listState);
        }
    }

    protected void reload()
    {
        // Clearing and sending 100 first empties the list on screen at once and sets loaded.
        rows.clear();
        handler.sendEmptyMessage(100);

        // When not connected, the list stays empty and shows the empty text.
        if (ConnectionManager.isConnected())
        {
        	final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), getString(R.string.please_wait_msg), getString(R.string.retrieving_data_views_msg), true);

            Thread oneWayThread = new Thread("Thread for pulling outputs and events")
            {
                public void run()
                {
                    OutputEventListBuilder builder = new OutputEventListBuilder(getActivity());
                    final List<OutputEventRow> fetched = new ArrayList<OutputEventRow>();

                    try
                    {
                        LogHelper.logDebug(LOG_TAG, "Fetching all outputs and events...");

                        // A null map gives no rows, because both builder methods return at once on
                        // null.
                        HashMap<String, List<List<OutputDescriptor>>> outputsAndEvents = app.getOutputsAndEvents(null);

                        builder.addOutputs(fetched, outputsAndEvents);
                        builder.addEvents(fetched, outputsAndEvents);
                    }
                    finally
                    {
                    	// Inside finally, so the dialog closes and rows are posted even if the
                    	// fetch throws. Only rows built before the failure are shown, and the
                    	// exception still ends the thread.
                    	progressDialog.dismiss();
                        // rows changes on handler's looper, not on this thread. The addAll is
                        // posted before message 100, so the handler runs it first and the redraw
                        // sees the new rows.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                rows.addAll(fetched);
                            }
                        });
                        handler.sendEmptyMessage(100);
                    }
                }
            };

            oneWayThread.start();
        }
    }

    private void updateEmptyText()
    {
        // Called only from onActivityCreated, so the message reflects the connection state at that
        // moment, not at a later reload.
        if (getView() == null)
        {
            return;
        }

        if (ConnectionManager.isConnected())
        {
            setEmptyText(getString(R.string.error_unable_to_load_outputs_events));
        }
        else
        {
            setEmptyText(getString(R.string.error_text_NoConnection));
        }

        getView().setBackgroundResource(R.drawable.tiled_background);
    }
}
