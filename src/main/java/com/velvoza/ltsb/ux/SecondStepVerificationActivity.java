/*
 * Collects the second-step verification code during login and hands the outcome back to the
 * waiting connection thread through ConnectionManager.ConnectionThread's secondStepLock and
 * secondStepResult. Code checks and new-code requests run in AsyncTasks behind non-cancelable
 * progress dialogs, and their results are handled on the UI thread. A null verification result
 * sets the flag to true and notifies the lock. Backing out sets it to false, notifies and cancels
 * the connection. While the screen is registered, ConnectionManager message 0 moves on to the main
 * screen or a pending alarm, starts push registration and finishes the activity.
 */
package com.velvoza.ltsb.ux;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvoza.ltsb.ConnectionManager;
import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.ServerInfo;
import com.velvoza.ltsb.ServerRepository;
import com.velvoza.ltsb.pushnotifications.PushRegistrationThread;
import com.velvoza.xpmobilesdk.OperationResult;
import com.velvoza.xpmobilesdk.communication.CameraCommands;

/**
 * The activity in which the user enters the second step verification code.
 */
public class SecondStepVerificationActivity extends LocalizedActivity {
	private static String LOG_TAG = "SecondStepVerificationActivity";
	/**
	 * Static and set in onCreate; the AsyncTasks and the message handler read it.
	 */
	private static MainApplication app;
	
	private TextView hintText;
	private EditText pinInput;
	private TextView errorText; 
	/**
	 * Loaded from the repository by the ServerId extra; stays null when that extra is 0 or absent.
	 */
	private ServerInfo serverInfo;
	private ServerRepository serverStore;
	private long serverId;
	private Button requestCodeButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_second_step_verification);

		Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setHomeAsUpIndicator(R.drawable.close_white);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		getSupportActionBar().setTitle(R.string.login_msg);

		hintText = (TextView) findViewById(R.id.id_lblHint);
		pinInput = (EditText) findViewById(R.id.editCodeVerification);
		errorText = (TextView) findViewById(R.id.PINErrorMsg); 
		
		loadServerFromIntent();
		
		app = (MainApplication) getApplication();
		
		requestCodeButton = (Button) findViewById(R.id.requestNewCodeButton);
		requestCodeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestNewCode();
				
			}
		});
		
		// Registered here and again in onResume; onPause removes it.
		ConnectionManager.addHandler(messageHandler);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.addserver_menu, menu);

		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:		//back button
			onBackPressed();
			return true;
		// The save action of the inflated menu submits the entered code.
		case R.id.item_save_server_edit:
			verifyPin();
			return true;
		default:
			// Unknown items are consumed here instead of being passed to super.
			return true;
		}
	}
	
	/**
	 * Requests a new code by fetching communication info. A missing result, or status 12 or 23,
	 * leaves the screen. An "Error" status shows the error toast, cancels the connection and sends
	 * broadcast 15; otherwise the connection keeps waiting for the new code.
	 */
	private void requestNewCode() {
		final ProgressDialog awaitingPINDialog = new ProgressDialog(this);
		awaitingPINDialog.setIndeterminate(true);
		awaitingPINDialog.setCancelable(false);
		awaitingPINDialog.setIcon(android.R.drawable.ic_dialog_info);
		awaitingPINDialog.setTitle(R.string.dlgSecondStepPinVerificationTitle);
		awaitingPINDialog.setMessage(getString(R.string.dlgSecondStepPinVerificationMsgNewPIN));
		awaitingPINDialog.show();
		
		long initialTime = System.currentTimeMillis();
		
		new AsyncTask<Void, Integer, CameraCommands>() {

			protected CameraCommands doInBackground(Void... args) {
				return requestCommunicationInfo(args);
			}

			protected void onPostExecute(final CameraCommands result) {
				handleRequestResult(result);
			}

			protected CameraCommands requestCommunicationInfo(Void... args) {
				return app.getCommunicationInfo();
			}
			
			protected void handleRequestResult(CameraCommands result) {
				// The dialog is dismissed before any outcome is handled, including the early exit
				// through onBackPressed.
				awaitingPINDialog.dismiss();
				
				// no result or status codes 12 and 23 mean the session is no longer usable
				if (result == null || result.getStatusCode() == 12 || result.getStatusCode() == 23) {
					Toast.makeText(SecondStepVerificationActivity.this, R.string.msgConnectionSessionExpiredWhileRequestingSecondAuth, Toast.LENGTH_SHORT).show();
					onBackPressed();
					
				}else{
					// The status is compared ignoring case, so "error" and "ERROR" also match. Any
					// non-error status leaves the screen open for the new code.
					if (result.getStatus().equalsIgnoreCase("Error")) {
						Toast.makeText(SecondStepVerificationActivity.this, R.string.msgErrorRequestingSecondAuthPin, Toast.LENGTH_SHORT).show();
						ConnectionManager.cancelConnection();
						ConnectionManager.broadcast(15);
					}
				}
			}
		}.execute();
	}
	
	private void verifyPin(){
		
		final String pin = ((EditText) findViewById(R.id.editCodeVerification)).getText().toString();
		// Blank or whitespace-only input shows a prompt and sends nothing; for example, "  " trims
		// to length 0.
		if (pin.trim().length() <= 0) {
			Toast.makeText(SecondStepVerificationActivity.this, R.string.dlgSecondStepPinVerificationMsgEnterPin, Toast.LENGTH_SHORT).show();
			return;
		}
		final ProgressDialog awaitingPINDialog = new ProgressDialog(this);
		awaitingPINDialog.setIndeterminate(true);
		awaitingPINDialog.setCancelable(false);
		awaitingPINDialog.setIcon(android.R.drawable.ic_dialog_info);
		awaitingPINDialog.setTitle(R.string.dlgSecondStepPinVerificationTitle);
		awaitingPINDialog.setMessage(getString(R.string.dlgSecondStepPinVerificationMsg));
		awaitingPINDialog.show();
		new AsyncTask<OperationResult, Integer, OperationResult>() {

			protected OperationResult doInBackground(OperationResult... args) {
				return loginWithPin(args);
			}

			protected void onPostExecute(final OperationResult result) {
				handleLoginResult(result);
			}

			protected OperationResult loginWithPin(OperationResult... args) {
				OperationResult serverLoginResult;
				// Returns the verification result unchanged; handleLoginResult treats a null
				// result as accepted.
				serverLoginResult = app.verifyPin(pin, serverInfo);
				if(serverLoginResult == null)
					return null;
				return serverLoginResult;
			}

			protected void handleLoginResult(OperationResult result) {
				if (awaitingPINDialog.isShowing()) {
					awaitingPINDialog.dismiss();
				}
				if(result == null){
					// Wakes the connection thread waiting on secondStepLock with a positive
					// result. The flag is written inside the same lock before notify, so the
					// waiter reads the new value.
					synchronized (ConnectionManager.ConnectionThread.secondStepLock)
					{
						ConnectionManager.ConnectionThread.secondStepResult = true;
						ConnectionManager.ConnectionThread.secondStepLock.notify();
					}
				} else {
					// Status 37 shows the connection error and keeps the entered code. Any other
					// non-null result counts as a wrong code, which clears the field, marks it red
					// and shows the error text.
					if (result.getStatusCode() == 37){
						Toast.makeText(SecondStepVerificationActivity.this, R.string.msg_error_connecting, Toast.LENGTH_SHORT).show();
						return;
					}
					Toast.makeText(SecondStepVerificationActivity.this, R.string.dlgSecondStepPinVerificationMsgWrongPin, Toast.LENGTH_SHORT).show(); 
					pinInput.setText("");
					pinInput.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
					errorText.setVisibility(View.VISIBLE);
				}
			}
		}.execute();
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ConnectionManager.addHandler(messageHandler);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		ConnectionManager.removeHandler(messageHandler);
	}
	

	private boolean loadServerFromIntent() {
		final Intent intent = getIntent();
		// A missing ServerId falls back to 0, which skips the repository lookup and leaves
		// serverInfo null.
		serverId = intent.getExtras().getLong("ServerId", 0);

		if (serverId != 0 && serverStore == null) {
			serverStore = new ServerRepository(SecondStepVerificationActivity.this);
			serverInfo = serverStore.getServer(serverId);
		}
		// The repository is closed right after the lookup; serverStore keeps the closed instance.
		if (serverStore != null) {
			serverStore.close();
		}
		
		// Only "SMS", in any letter case, picks the phone hint; an absent Provider extra defaults
		// to "" and gets the email hint.
		String provider = intent.getExtras().getString("Provider", "");
		if(provider.equalsIgnoreCase("SMS")){
			hintText.setText(R.string.lbl_enter_verification_code_phone);
		}else{
			hintText.setText(R.string.lbl_enter_verification_code_email);
		}
		
		return (serverInfo != null);
	}
	
	@Override
	public void onBackPressed() { 
		// Reports a negative result to the waiting connection thread before cancelling the
		// connection and closing the screen. requestNewCode also reaches this path when the
		// session is gone.
		synchronized (ConnectionManager.ConnectionThread.secondStepLock)
		{
			ConnectionManager.ConnectionThread.secondStepResult = false;
			ConnectionManager.ConnectionThread.secondStepLock.notify();
		}
		ConnectionManager.cancelConnection();
		super.onBackPressed();
	}
	/**
	 * Only message 0 is acted on; the handler removes itself first so that a later 0 is not
	 * handled again.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
	            case 0:
					ConnectionManager.removeHandler(this);
					// A stored alarm id takes priority over the main screen and is cleared after
					// showing, so it opens only once.
					if (app.getLastAlarmId() == null) {
						Intent goToViewsActivity = new Intent(SecondStepVerificationActivity.this, MainSpinnerActivity.class);
						startActivity(goToViewsActivity);
					}
					else {
						LogHelper.logDebug(LOG_TAG, "Opening pending alarm: " + app.getLastAlarmId());
						app.showAlarm(getApplication(), app.getLastAlarmId(), app.getAlarmFilter());
						app.setLastAlarmId(null);
					}
					app.refreshStreamFiles();
					PushRegistrationThread pushThread = new PushRegistrationThread(app);
					pushThread.start();
					finish();
	                break;
	        }
		}
	};
}
