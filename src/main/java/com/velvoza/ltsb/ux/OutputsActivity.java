/*
 * Shows a list of outputs and events the user can trigger. The list is fetched from the server on
 * a background thread and shown through an adapter whose row list is filled only on the UI thread.
 * onCreate calls loadOutputs(false), which fetches only for the cameras passed in the intent
 * extra. If that finds nothing, the user is offered a second search across the whole view, and an
 * empty whole-view result ends the screen. Tapping a row opens a confirmation dialog, and
 * confirming sends the trigger command on a worker thread before a toast reports it.
 */
package com.velvoza.ltsb.ux;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.velvoza.ltsb.ConnectionManager;
import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.xpmobilesdk.communication.CameraCommands;
import com.velvoza.ltsb.ConnectivityStateReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This activity lists the outputs and events that can be activated.
 */
public class OutputsActivity extends AppCompatActivity {

	/**
	 * Application object cast in onCreate; it serves output fetching, activation requests and
	 * current-activity tracking.
	 */
	private MainApplication app;

	/**
	 * Started in onResume and stopped in onPause.
	 */
	private ConnectionBannerController connectionBanner = null;
	
	private ListView outputsListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_outputs);

		Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
		setSupportActionBar(toolbar);
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.menu_outputs);
		
		connectionBanner = new ConnectionBannerController(this);
		this.app = (MainApplication) getApplication();
		
		outputsListView = (ListView) findViewById(R.id.outpust_list_view);
		loadOutputs(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		connectionBanner.start();
		// Connectivity is checked again only when the banner reports a lost connection and the
		// application's foreground flag is false.
		if (connectionBanner.isConnectionLost() && !app.isInForeground()) {
			ConnectivityStateReceiver.checkConnection();
		}
		// Registers this screen as the application's current activity while it is resumed.
		app.setCurrentActivity(this);
	}
	
	@Override
	protected void onPause() {
		// Runs first in onPause so the application's current activity is cleared as this screen
		// leaves the front.
		releaseActivityReference();
		super.onPause();
		connectionBanner.stop();
	}
	
	private void releaseActivityReference() {
		// Only clears the reference when it points at this activity; a reference to any other
		// activity is left as it is.
		if (equals(app.getCurrentActivity()))
			app.setCurrentActivity((Activity) null);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:		//back button
			goBack();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	
	private void goBack(){
		onBackPressed();
	}
	
	
	/**
	 * Shown when the camera-only search found nothing. Yes reruns loadOutputs(true) over the whole
	 * view, while No, a back press or a touch outside cancels the dialog and leaves the screen
	 * through onBackPressed.
	 */
	private void showNoOutputsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()  {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					loadOutputs(true);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					dialog.cancel();
					OutputsActivity.this.goBack();
					break;
				}
			}
		};

		AlertDialog dialog = builder.setNegativeButton(R.string.dlgNoBtn, listener)
		.setPositiveButton(R.string.dlgYesBtn, listener)
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				OutputsActivity.this.goBack();
			}
		}).create();
		
		// The message depends on the "from_single_camera" extra equalling the string "true"; any
		// other value picks the view wording.
		if(getIntent().getStringExtra("from_single_camera").equals("true")){
			dialog.setMessage(getResources().getString(R.string.oe_output_camera_no_outputs));
		}
		else{
			dialog.setMessage(getResources().getString(R.string.oe_output_view_no_outputs));
		}

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		// The width is set after show() so it applies to the shown window, stretching the dialog
		// to the screen width MainApplication reports.
		dialog.getWindow().setLayout(MainApplication.getScreenWidthPixels(this), ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	
	/**
	 * 
	 * @param searchInWholeView Set to 'true' in case you want the output list to contain the outputs
	 * from all the view items.
	 */
	public void loadOutputs(final boolean searchInWholeView){
		
		// The "cameras_list" extra may be absent; the worker below treats a null list as zero
		// cameras.
		@SuppressWarnings("unchecked")
		final ArrayList<CameraCommands.CameraInfo> cameras = (ArrayList<CameraCommands.CameraInfo>) getIntent().getSerializableExtra("cameras_list");
		
		// When not connected, nothing is loaded and no progress or dialog appears.
		if (ConnectionManager.isConnected()) {
			// rows is shared by the adapter, the click listener and the worker's UI callback; it
			// starts empty and is filled once results arrive.
			final List<OutputEventRow> rows = new ArrayList<OutputEventRow>();
			final OutputEventAdapter adapter = new OutputEventAdapter(this, R.id.title, rows);
			outputsListView.setAdapter(adapter);
			
			outputsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					View v = view.findViewById(R.id.clickable_list_row);
					// A click is handled only for a row view that contains the clickable element
					// and for a position still inside rows.
					if (v != null && (rows != null && position < rows.size())) {
						final OutputEventRow row = rows.get(position);
						if (row != null) {
							final String sourceId = row.getSourceId();
							LogHelper.logInfo(VideoGridFragment.TAG, "Activate output: " + sourceId);

							// One listener serves every dialog below and acts only on the positive
							// button, so Cancel and the rights-error OK just close the dialog.
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog2, int which) {
									if (which != DialogInterface.BUTTON_POSITIVE)
										return;
									// The command is sent on its own thread, and the toast is then
									// posted back to the UI thread.
									new Thread("Send Activate Output command") {

										@Override
										public void run() {
											// kind 2 is an output, anything else is an event
											final String type = ( row.getKind() == 2 ) ? "TriggerOutput" : "TriggerEvent";

											app.requestActivation(sourceId, type);

											runOnUiThread(new Runnable() {

												public void run() {
													String text = getString(R.string.oe_output_activated, row.getTitle());
													Toast.makeText(OutputsActivity.this, text, Toast.LENGTH_LONG).show();
												}
											});
										}
									}.start();
								}
							};

							// A disabled row gets an insufficient-rights dialog instead of a
							// confirmation; its only button is negative, so the shared listener
							// ignores it.
							boolean enabled = row.isEnabled();
							if (enabled) {
								int kind = row.getKind();
								// Kind 2 rows get the output wording and all other kinds the event
								// wording; both dialogs confirm through the same listener.
								if (kind == 2) {

									new AlertDialog.Builder(OutputsActivity.this).setTitle(getString(R.string.dlgOutputActivateTitle))
									.setMessage(getString(R.string.dlgOutputActivateMessage, row.getTitle()))
									.setPositiveButton(R.string.dlgOKBtn, listener).setNegativeButton(R.string.dlgCancelBtn, listener).show();

								} else {

									new AlertDialog.Builder(OutputsActivity.this)
									.setTitle(getString(R.string.dlgEventActivateTitle))
									.setMessage(getString(R.string.dlgEventActivateMessage, row.getTitle()))
									.setPositiveButton(R.string.dlgOKBtn, listener)
									.setNegativeButton(R.string.dlgCancelBtn, listener).show();
								}

							} else {
								String title = getString(R.string.error_text_insufficient_rights);
								String message = getString(R.string.event_not_available);

								new AlertDialog.Builder(OutputsActivity.this).setTitle(title).setMessage(message).setNegativeButton(R.string.dlgOKBtn, listener)
								.show();
							}
						}
					}
				}
			});
			
			// Indeterminate progress stays up until the worker's finally block cancels it, which
			// also happens if fetching throws.
			final ProgressDialog progress = ProgressDialog.show(this, this.getString(R.string.please_wait_msg), this.getString(R.string.retrieving_data_views_msg), true);
			
			Thread thread = new Thread("Thread for pulling outputs for all cameras in canvas.") {
				@Override
				public void run() {
					// Results are collected into a local list off the UI thread and merged into
					// rows only on the UI thread.
					OutputEventListBuilder builder = new OutputEventListBuilder(OutputsActivity.this);
					final List<OutputEventRow> fetched = new ArrayList<OutputEventRow>();
					try {
						if(searchInWholeView){
							// A null camera id asks for outputs and events across the whole view,
							// and both kinds are added.
							HashMap<String, List<List<CameraCommands.OutputDescriptor>>> receivedOutputs = app.getOutputsAndEvents(null);
							builder.addOutputs(fetched, receivedOutputs);
							builder.addEvents(fetched, receivedOutputs);
						}
						else{
							// Each distinct non-null camera id is queried once; for example, ids
							// A, B, A make two requests. This branch adds only outputs, not
							// events.
							ArrayList<String> alreadySearchedFor = new ArrayList<String>();
							String cameraId;
							int numberOfCameras = (cameras != null) ? cameras.size() : 0;
							for(int i = 0; i < numberOfCameras; i++){ //build outputs for cameras in canvas
								cameraId = cameras.get(i).getId();
								if(!alreadySearchedFor.contains(cameraId) && (cameraId != null)){
									LogHelper.logDebug(VideoGridFragment.TAG, "Fetching outputs for camera "+cameraId+"...");
									HashMap<String, List<List<CameraCommands.OutputDescriptor>>> receivedOutputs = app.getOutputsAndEvents(cameraId);
									builder.addOutputs(fetched, receivedOutputs);
									alreadySearchedFor.add(cameraId);
								}
							}
						}
						
						runOnUiThread(new Runnable() {
							public void run() {
								// The adapter's rows change only on the UI thread.
								rows.addAll(fetched);
								// An empty result finishes the screen after a whole-view search,
								// or offers the whole-view search after a camera-only one.
								if (rows.size() > 0) {
									outputsListView.setVisibility(View.VISIBLE);
									adapter.notifyDataSetChanged();
								} else {
									if(searchInWholeView){
										Toast.makeText(getApplicationContext(), R.string.oe_output_no_outputs, Toast.LENGTH_LONG).show();
										finish();
									} 
									else{
										showNoOutputsDialog();
									}
								}
							}
						});
					} finally {
						runOnUiThread(new Runnable() {
							public void run() {
								progress.cancel();
							}
						});
					}
				}
			};
			thread.start();
		}
	}
}
