/*
 * Shows a login form for one stored server and starts a connection with the credentials the user
 * enters. canEnable loads the server record by the "ServerId" intent extra and fills the form from
 * it. The save menu item runs connectToServer, which writes the entered credentials back to the
 * repository, shows a progress dialog and starts a new ConnectionManager.ConnectionThread.
 * Progress and results come back as integer codes to connectionHandler, which is registered with
 * ConnectionManager in onCreate and onResume and removed in onPause. On code 0 the handler opens
 * the next screen, starts push registration and finishes this activity.
 */
package com.velvoza.ltsb.ux;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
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

import java.security.cert.X509Certificate;

public class LoginActivity extends LocalizedActivity
{
	/**
	 * Opened only when canEnable finds a non-zero server id; it is closed right after the lookup
	 * and again in onBackPressed.
	 */
	private ServerRepository serverDatabase; 
	/**
	 * The record being edited; canEnable guarantees it is non-null before onCreate binds the form.
	 */
	private ServerInfo serverCredentials;	
    private long serverId;  	
    private CheckBox saveCredentialsCheckBox; 
    private EditText userNameEdit;
    private EditText passwordEdit;
    private TextView usernameErrorView;
    private TextView passwordErrorView;   
    		
	private MainApplication appInstance = null;
	private Dialog progressDialog = null;
	/**
	 * Keeps connectToServer from starting a second thread; only code 9 sets it, and every message
	 * clears it first.
	 */
	private boolean connecting = false;	
	/**
	 * Read from the "WrongCredentials" extra so that a screen opened after a rejected login shows
	 * its errors at once.
	 */
	private boolean wrongCredentials = false;

    /**
     * Built with the no-argument Handler constructor while the activity is being created, so
     * messages are handled on the main thread and may touch views directly.
     */
    private Handler connectionHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg)
        {
        	int messageState = msg.what;
            // Reset for every code so that any outcome other than 9 allows a new connection
            // attempt; case 9 sets it back.
            connecting = false;
            
            // 9 = connecting: the progress dialog stays open
            if (progressDialog != null && progressDialog.isShowing() 
            		&& messageState != 9)
            {
            	progressDialog.dismiss();
            }
            
            // The codes 0, 2, 4 and 10 are named by the log lines below. Most other codes only
            // show a toast with the matching string resource and leave the form open for another
            // try.
            switch (messageState)
            {
            	case 0:
            		LogHelper.logDebug("LoginActivity", "Received 'connected' message");
                    // Unregisters before finishing so that later connection codes no longer reach
                    // this closing screen.
                    ConnectionManager.removeHandler(this);
                    
                    // A pending alarm id takes priority over the main screen. After it is shown,
                    // the id and filter are reset to null and 0 so the same alarm is not opened
                    // again on the next login.
                    if (appInstance.getLastAlarmId() == null)
                    {
                    	Intent myIntent = new Intent(LoginActivity.this, MainSpinnerActivity.class);
                    	startActivity(myIntent);
                    }
                    else
                    {
                    	LogHelper.logDebug("LoginActivity", "Opening pending alarm: " + appInstance.getLastAlarmId());
                    	appInstance.showAlarm(getApplication(), appInstance.getLastAlarmId(), appInstance.getAlarmFilter());
                    	appInstance.setLastAlarmId(null);
                    	appInstance.setAlarmFilter(0);
                    }
                    
                    appInstance.refreshStreamFiles();
                    new PushRegistrationThread(appInstance).start();                                    
                    
                    // Removes the login screen so that Back from the next screen does not return
                    // to it.
                    finish();
                    break;
            	case 2:
     		        LogHelper.logDebug("LoginActivity", "Received 'disconnected' message");
                    
     		        break;
            	case 9:
     		        LogHelper.logDebug("LoginActivity", "Received 'connecting' message");
     		        connecting = true;
     		        
     		        break;
     		    case 20: // show the progress dialog
     		    	// Every code except 9 has already dismissed the dialog at the top of this
     		    	// method, so an existing dialog is simply shown again; showProgressDialog
     		    	// builds one only when none exists yet.
     		    	if(progressDialog != null && !progressDialog.isShowing())
     		    	{
     		    		progressDialog.show();
     		    	}
     		    	else
     		    		showProgressDialog();     		    	
     		    	break;     		    	
     		    case 4:  		    	
     		        LogHelper.logDebug("LoginActivity", "Received 'check certificate' message");

     		        // The certificate arrives in msg.obj. The server id and address come from the
     		        // data bundle and keep the defaults -1 and null when there is no bundle.
     		        X509Certificate cert = (X509Certificate) msg.obj;
        			Bundle bundle = msg.getData();

        			long serverId = -1;
        			String serverAddress = null;

        			if (bundle != null) 
        			{
        				serverId = bundle.getLong("ServerId");
        				serverAddress = bundle.getString("ServerAddress");
        			}
        			
        			ConnectionManager.showCertificateDialog(LoginActivity.this, serverId, serverAddress, cert);

     			    break;
     		    case 5:
     		    	Toast.makeText(LoginActivity.this, getString(R.string.msg_invalid_certificate), Toast.LENGTH_SHORT).show();
     		    	 
     		    	break;
     		    case 10:
     		    	LogHelper.logDebug("LoginActivity", "Received 'eula not accepted' message");
     		    	ConnectionManager.showEulaNotAccepted(LoginActivity.this);
     		    	 
     		    	break;
            	case 1:
            		Toast.makeText(LoginActivity.this, getString(R.string.msg_error_connecting), Toast.LENGTH_SHORT).show();
                    break;
                case 3: // wrong user name or password
                	showCredentialErrors();
                	
                	break;
                case 11:
                	Toast.makeText(LoginActivity.this, getString(R.string.msg_access_denied), Toast.LENGTH_SHORT).show();
                	
                	break;
                case 12:
                	Toast.makeText(LoginActivity.this, getString(R.string.msg_no_valid_connections), Toast.LENGTH_SHORT).show();
                	
                	break;
                case 7:
                	Toast.makeText(LoginActivity.this, getString(R.string.msg_connect_cancelled), Toast.LENGTH_SHORT).show();
                	
                	break;
                case 22:	
                	MainApplication.showServerDialog(LoginActivity.this);
                	
                	break;
                case 19:
                	Toast.makeText(LoginActivity.this, getString(R.string.msg_mobile_clients_not_allowed), Toast.LENGTH_SHORT).show();
                	
                	break;
                case 17:
                	Toast.makeText(LoginActivity.this, getString(R.string.msg_abs_check_server), Toast.LENGTH_SHORT).show();
                	
                	break;
                case 16:
                	Toast.makeText(LoginActivity.this, getString(R.string.msg_abs_check_network), Toast.LENGTH_SHORT).show();
                	
                	break;
                case 18:
                	Toast.makeText(LoginActivity.this, getString(R.string.msg_abs_smartconnect_disabled), Toast.LENGTH_SHORT).show();
                	
                	break;
                case 14:
                	Toast.makeText(LoginActivity.this, getString(R.string.msg_only_secondstep_auth_users_accepted), Toast.LENGTH_SHORT).show();
                	
                	break;

               	default:
               		break;
            }
        }
    };
        
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        
        // Returns before any view is bound when no server record was found, because the lines
        // below dereference serverCredentials.
        if(!canEnable())
        {
        	onBackPressed();
        	return;
        }
        
        saveCredentialsCheckBox = (CheckBox) findViewById(R.id.chkbox_save_credentials);
		
        userNameEdit = (EditText) findViewById(R.id.editUserName);
        usernameErrorView = (TextView) findViewById(R.id.usernameErrorMsg);
		
        passwordErrorView = (TextView) findViewById(R.id.passwordErrorMsg);
        passwordEdit = (EditText) findViewById(R.id.editPassword);
        
		// Keeps a pointer to the main application class
		appInstance = (MainApplication) this.getApplication();
		// Called on the window before the form fields are filled in below.
		appInstance.disableAutofill(getWindow());
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.close_white);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.login_msg);   
        
        // Registered here and again in onResume; onPause removes it, so codes are handled only
        // while the screen is active.
        ConnectionManager.addHandler(connectionHandler);        
            
        userNameEdit.setText(serverCredentials.getUserName());
        passwordEdit.setText(serverCredentials.getPassword());
        // The checkbox reflects extra flag 1 of the stored record. connectToServer passes the
        // checkbox value as the third argument of setCredentials.
        saveCredentialsCheckBox.setChecked(serverCredentials.isExtraSet(1));      
        
        if(wrongCredentials)
        {
        	showCredentialErrors();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // The item_save_server_edit entry handled in onOptionsItemSelected starts the connection.
        getMenuInflater().inflate(R.menu.addserver_menu, menu);
        return true;
    }
	
    @Override
    public void onPause()
    {
        super.onPause();
        
        ConnectionManager.removeHandler(connectionHandler);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        	// The close icon in the toolbar behaves like Back: the repository is closed and the
        	// screen is left without saving anything.
        	case android.R.id.home:
        		onBackPressed();
        		break;
        	case R.id.item_save_server_edit:
        		connectToServer();	
            default:
                break;
        }
        
        return true;
    }
    
    /**
     * Reads the server id (default 0) and the wrong-credentials flag from the intent, then looks
     * the record up only for a non-zero id. The result is true exactly when a record was found.
     * For example, a missing "ServerId" leaves 0, so no lookup is made, serverCredentials stays
     * null and the method returns false.
     */
    private boolean canEnable()
	{
		boolean canEnable = false;
		Intent startIntent = getIntent();
       
        serverId	   = startIntent.getExtras().getLong("ServerId", 0);
        wrongCredentials = startIntent.getExtras().getBoolean("WrongCredentials", false);
        
        if(serverId != 0 && serverDatabase == null)
        {
        	serverDatabase = new ServerRepository(this);      
        	serverCredentials  = serverDatabase.getServer(serverId);         
        }
        
        // The repository is needed only for this single read, so it is closed immediately.
        if(this.serverDatabase != null)
        	this.serverDatabase.close();
        
        if(serverCredentials != null)
		{
        	canEnable = true;
		}
		return canEnable;
	}

	@Override
    public void onBackPressed()
    {
		if(serverDatabase != null)
        	serverDatabase.close();

		super.onBackPressed();
    }
    
    /**
     * The credentials are stored before the thread starts, so they persist even if the connection
     * fails. The thread is then given the same in-memory record.
     */
    private void connectToServer()
    {
    	if(!connecting){
	    	boolean b = saveCredentialsCheckBox.isChecked(); 
	      
	    	serverCredentials.setCredentials(userNameEdit.getText().toString(), passwordEdit.getText().toString(), b);   
	        
	    	ServerRepository db = new ServerRepository(this);
	    	db.updateServer(serverCredentials);
	    	db.close();
	        
	        // Shown before the thread starts, so the user sees progress at once;
	        // showProgressDialog makes it non-cancelable.
	        showProgressDialog();
	        
	        ConnectionManager.setState(serverId, 1);
		    // Sends code 9 to the registered handlers, which lets connectionHandler set connecting
		    // before any later result arrives.
		    ConnectionManager.broadcast(9);
	    
			// The connection thread is a single shared static slot, so any running attempt is
			// interrupted before it is replaced.
			if (ConnectionManager.connectionThread != null)
			{
				ConnectionManager.connectionThread.interrupt();
			}
		    
			ConnectionManager.connectionThread = new ConnectionManager.ConnectionThread(serverCredentials, LoginActivity.this);
			ConnectionManager.connectionThread.start();
    	}
    }
    
    @Override
    protected void onResume() 
    {
         super.onResume();
     
         ConnectionManager.addHandler(connectionHandler);             
    }  
    
    /**
     * Marks both fields red and shows both error labels; nothing in this class hides them again.
     */
    private void showCredentialErrors()
    {
    	userNameEdit.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
        usernameErrorView.setVisibility(View.VISIBLE);
	        
        passwordEdit.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
        passwordErrorView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Creates a new dialog on each call and stores it in progressDialog. Because it cannot be
     * canceled, it closes only when connectionHandler dismisses it.
     */
    private void showProgressDialog()
    {
    	progressDialog = new Dialog(LoginActivity.this);
		progressDialog.setContentView(R.layout.progress_dialog_login_acitivty);
		progressDialog.show();
		progressDialog.setCancelable(false);
    }
}
