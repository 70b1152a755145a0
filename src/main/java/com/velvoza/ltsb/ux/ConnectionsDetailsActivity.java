/*
 * Shows, edits or adds one network address of a stored server: a host plus a plain and a secure
 * port. The request type from the intent chooses the mode. Type 1 shows the values read-only with
 * the save action hidden, type 2 replaces the address at a given position, and type 3 appends a
 * new one. Saving checks the host and ports and marks each failing field in red with its error
 * text. Only when all checks pass does it load the server by its list id, change it, write it back
 * and finish with RESULT_OK; the home button finishes with RESULT_CANCELED.
 */
package com.velvoza.ltsb.ux;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.ServerAddress;
import com.velvoza.ltsb.ServerInfo;
import com.velvoza.ltsb.ServerRepository;

public class ConnectionsDetailsActivity extends LocalizedActivity {
	private static final String TAG = ConnectionsDetailsActivity.class.getCanonicalName();
	private EditText addressField = null;
	private EditText portField = null;
	private EditText securePortField = null;
	private TextView addressError = null;
	private TextView portError = null;
	private TextView securePortError = null;
	private TextView connectionCaption = null;
	private int requestType;
	private int position;
	private long serverListId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.connection_details_form);

		Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.view_address_title);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.close_white);

		addressField = (EditText) findViewById(R.id.server_address);
		portField = (EditText) findViewById(R.id.server_port);
		securePortField = (EditText) findViewById(R.id.server_secure_port);
		addressError = (TextView) findViewById(R.id.ServerAddressErrorMsg);
		portError = (TextView) findViewById(R.id.ServerPortErrorMsg);
		securePortError = (TextView) findViewById(R.id.ServerSecurePortErrorMsg);
		connectionCaption = (TextView) findViewById(R.id.connection_capt);
		
		Intent intent = getIntent();
		String address = intent.getStringExtra("EXTRA_HOST");
		String port = intent.getStringExtra("EXTRA_PORT");
		// "-1" marks an unset port, which is shown as an empty field rather than as a number.
		if(port != null && port.equals("-1"))
			port = null;
		String securePort = intent.getStringExtra("EXTRA_SECURE_PORT");
		if(securePort != null && securePort.equals("-1"))
			securePort = null;

		serverListId = intent.getLongExtra("ServerListId", 0);
		// Without a REQUEST extra, the form opens read-only.
		requestType = intent.getIntExtra("REQUEST", 1);
		position = intent.getIntExtra("POSITION", -1);
		
		// A non-empty host makes this an edit; the read-only check below overrides the title and
		// caption again.
		if(address != null && !address.equals(""))
		{
			addressField.setText(address);
			getSupportActionBar().setTitle(R.string.title_edit_address);
			connectionCaption.setText(R.string.edit_address_description);
		}
		else
			getSupportActionBar().setTitle(R.string.title_add_address);

		if(requestType == 1) {
			getSupportActionBar().setTitle(R.string.servers_address_details);
			connectionCaption.setText(R.string.view_address_description);
			addressField.setEnabled(false);
			portField.setEnabled(false);
			securePortField.setEnabled(false);
		}
		if(port != null && !port.equals(""))
			portField.setText(port);
		if(securePort != null && !securePort.equals(""))
			securePortField.setText(securePort);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.addserver_menu, menu);
		
		MenuItem saveItem = menu.findItem(R.id.item_save_server_edit);
		if(saveItem != null) {
			// Read-only mode has no save action, so canEnable cannot be reached from the menu in
			// that mode.
			if(requestType == 1)
				saveItem.setVisible(false);
		}

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.item_save_server_edit:
	    		canEnable();
	    		break;
	        case R.id.item_milestone:
	            ((MainApplication)getApplication()).openHelpLink();
	            break;
			default:
				break;
		}
		// Every item, handled or not, is reported as consumed.
		return true;
	}
	
	private void canEnable() {
	    int port = -1;
	    int securePort = -1;
	    String address;
	    boolean success = true;
	
	    address = addressField.getText().toString().trim();
	    // The trimmed host is what gets saved; a host made only of spaces counts as empty.
	    if(address.length() == 0) {
		    addressField.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
		    addressError.setVisibility(View.VISIBLE);
		    success = false;
	    }
	    else
	    {
		    addressField.setBackgroundResource(R.drawable.milestone_edit_text_selector);
		    addressError.setVisibility(View.GONE);
	    }

        try {
            // An empty or non-numeric field fails to parse and becomes -1, the same value used for
            // "no port".
            port = Integer.valueOf(portField.getText().toString());
        } catch (NumberFormatException e) {
            port = -1;
        }
        try {
            securePort = Integer.valueOf(securePortField.getText().toString());
        } catch (NumberFormatException e) {
            securePort = -1;
        }

	    // Valid when at least one port is within 1–65535 and no filled-in port is outside it. For
	    // example, an empty port with secure port 443 passes, and the empty one is saved as -1.
	    boolean portOutOfRange = portField.getText().length() > 0 && (port <= 0 || port > 65535);
	    boolean securePortOutOfRange = securePortField.getText().length() > 0 && (securePort <= 0 || securePort > 65535);
	    // For example, port 70000 with secure port 443 is rejected because the filled-in port is
	    // out of range. Both fields empty is rejected because neither port is usable.
	    if(((port <= 0 || port > 65535) && (securePort <= 0 || securePort > 65535)) || portOutOfRange || securePortOutOfRange)
	    {
	        // Each field is then marked on its own, so an empty field is also flagged whenever the
	        // ports fail.
	        if(port <= 0 || port > 65535) {
                portField.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
                portError.setVisibility(View.VISIBLE);
            } else {
                portField.setBackgroundResource(R.drawable.milestone_edit_text_selector);
                portError.setVisibility(View.GONE);
            }

		    if(securePort <= 0 || securePort > 65535) {
			    securePortField.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
			    securePortError.setVisibility(View.VISIBLE);
		    } else {
			    securePortField.setBackgroundResource(R.drawable.milestone_edit_text_selector);
			    securePortError.setVisibility(View.GONE);
		    }
		    success = false;
	    }
	    else
	    {
		    portField.setBackgroundResource(R.drawable.milestone_edit_text_selector);
		    securePortField.setBackgroundResource(R.drawable.milestone_edit_text_selector);
		    portError.setVisibility(View.GONE);
		    securePortError.setVisibility(View.GONE);
	    }

	    // Nothing is written while any field is marked.
	    if(!success)
	    	return;

		ServerRepository repository = new ServerRepository(this);
		ServerInfo server = repository.getServer(serverListId);
		// An empty port reaches the stored address as -1.
		ServerAddress srvAddress = new ServerAddress(address, port, securePort);
		// Type 3 appends and type 2 replaces the entry at position; for any other type, the server
		// is written back unchanged.
		if(requestType == 3)
			server.addAddress(srvAddress);
		else if(requestType == 2)
			server.setAddress(position, srvAddress);
		repository.updateServer(server);
		// The repository is opened for each save and closed right after the single update.
		repository.close();

		setResult(RESULT_OK);
		finish();
	}
}
