/*
 * Adds a server from an ID the user types. The ID is checked locally, then looked up through
 * ServerInfoFetcher together with the push UUID from shared preferences. A successful lookup
 * builds a ServerInfo from the returned JSON, stores it in ServerRepository and finishes with
 * RESULT_OK. A failure status or unreadable JSON shows a message and keeps the form open, and
 * navigating up finishes with RESULT_CANCELED.
 */
package com.velvoza.ltsb.ux;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvoza.ltsb.R;
import com.velvoza.ltsb.ServerInfo;
import com.velvoza.ltsb.ServerRepository;
import com.velvoza.ltsb.addressbook.ServerInfoCallback;
import com.velvoza.ltsb.addressbook.ServerInfoFetcher;
import com.velvoza.xpmobilesdk.OperationResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerAddByIDActivity extends LocalizedActivity
{
	private TextView errorText; 
	private EditText idInput;
	private TextView statusText;
	private ProgressBar progressBar;
	private ImageView statusImage;
	/**
	 * The field's own background, saved in onCreate so it can be restored after a red error
	 * highlight.
	 */
	private Drawable idInputBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_with_id_form);
		Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
		setSupportActionBar(toolbar);
		
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.close_white);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setTitle(R.string.server_details_add_server_button);
		
		idInput = (EditText) findViewById(R.id.id_editServerID);
		idInputBackground = idInput.getBackground();
		statusText = (TextView) findViewById(R.id.id_lblABSStatus);
		errorText = (TextView) findViewById(R.id.IDErrorText);
		progressBar = (ProgressBar) findViewById(R.id.id_progressBar);
		statusImage = (ImageView) findViewById(R.id.id_statusImage);
		statusText.setText("");
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
        // Focuses the ID field and asks for the soft keyboard implicitly so typing can start at
        // once.
        idInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(idInput, InputMethodManager.SHOW_IMPLICIT);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.server_id_menu, menu);
		return true;
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		  case android.R.id.home:
	        {
	        	setResult(RESULT_CANCELED);
				onBackPressed();
	            return true;
	        }
		  case R.id.item_save_id:
		  {
			  // The save action runs the local check and then the lookup.
			  canEnable();
			  return true;
		  }
		  default:
		    return super.onOptionsItemSelected(item);
		  }
	}

	private void canEnable()
	{
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before validation, for both valid and invalid input.
        imm.hideSoftInputFromWindow(idInput.getWindowToken(), 0);
		
		// Spaces are removed before the length check, so "12 34" counts as 4 characters. Only a
		// length of exactly 36 passes; anything else marks the field red and stops.
		String abs = idInput.getText().toString().replace(" ", "");
		
		if(abs.length() != 36){
			progressBar.setVisibility(View.GONE);
			errorText.setVisibility(View.VISIBLE);
			idInput.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
			return;
		}
		
		// Clears any earlier error state and swaps the status image for the spinner while the
		// request runs.
		errorText.setVisibility(View.GONE);
		idInput.setBackgroundDrawable(idInputBackground);
		statusImage.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		statusText.setText("");
		
		SharedPreferences prefs = getSharedPreferences("XProtectMobile_Preferences", 0);
		// The stored UUID is null if none was saved, and it is passed to the fetcher as it is.
		String uuid = prefs.getString("PushNotifications_APPUUID", null);
		
		ServerInfoFetcher.fetchAsync(this, uuid, abs, new ServerInfoCallback() {
			@Override
			public void onResult(JSONObject jsn, OperationResult status) {
				
				// A non-null status means the lookup failed; success arrives as a null status with
				// the data in jsn.
				if(status != null){
					statusImage.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					
					String error = getResources().getString(R.string.add_server_with_id_request_failed);
				
					// map the status code to a message; other codes keep the generic failure text
					switch(status.getStatusCode()){
						case 10:
						case 13:
						case 14:
						case 27:
							error = getResources().getString(R.string.add_server_with_id_no_configuration);
							break;
						case 21:
							error = getResources().getString(R.string.add_server_with_id_unknown_id);
							break;
						case 24:
							error = getResources().getString(R.string.add_server_with_id_feaature_disabled);
							break;
					}
					statusText.setText(error);
				}
				else{
		            try {
		            	// Expects a Connections array of strings plus UDN and ServerName fields; a
		            	// missing field throws JSONException and leads to the generic failure
		            	// message.
		            	JSONArray connectionsJsonArray = jsn.getJSONArray("Connections");
		            	
		            	List<String> connections = new ArrayList<String>();
		            	for(int i = 0; i < connectionsJsonArray.length(); i++){
		            		connections.add(connectionsJsonArray.getString(i));
		            	}
		            	ServerInfo server = new ServerInfo(jsn.getString("UDN"), jsn.getString("ServerName"), "", connections);
		            	ServerRepository sr = new ServerRepository(ServerAddByIDActivity.this);
		            	// The repository is closed right after the insert, before the result is
		            	// set and the screen finishes.
		            	sr.insertServer(server);
		            	sr.close();
		            	
		            	setResult(RESULT_OK);
		            	ServerAddByIDActivity.this.finish();
		            	
		            } catch (JSONException e) {
		                e.printStackTrace();
		                statusImage.setVisibility(View.VISIBLE);
		                progressBar.setVisibility(View.GONE);
		                
		                String error = getResources().getString(R.string.add_server_with_id_request_failed);
		            	statusText.setText(error);
		            }
				}
			}
		});
	}
}
