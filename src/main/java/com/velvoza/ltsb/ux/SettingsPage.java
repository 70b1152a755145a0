/*
 * Shows the top-level settings screen from the settings_page layout, with an up button that
 * finishes the activity. On each resume it registers as the application's current activity, asks
 * the application to refresh its connection, starts the connection banner and may trigger a
 * connectivity check. Pausing undoes the registration and stops the banner.
 */
package com.velvoza.ltsb.ux;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.ConnectivityStateReceiver;

public class SettingsPage extends AppCompatActivity 
{
	private ConnectionBannerController connectionBanner = null;
	private MainApplication mainApp = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		mainApp = (MainApplication)getApplicationContext();
		
		setContentView(R.layout.settings_page);
		getSupportActionBar().setTitle(getString(R.string.tab_settings));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		connectionBanner = new ConnectionBannerController(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mainApp.setCurrentActivity(this);
		mainApp.refreshConnection();
		
		// The banner controller runs only while this page is in front: started here, stopped in onPause.
		connectionBanner.start();
		
		if (connectionBanner.isConnectedToServer()) {
			if (!((MainApplication)getApplication()).isHideDemoServer()) 
				ConnectivityStateReceiver.checkConnection();
		}
	}

	@Override
	protected void onPause()
	{
		clearCurrentActivity();
		super.onPause();
		
		connectionBanner.stop();
	}

	@Override
	protected void onDestroy()
	{
		clearCurrentActivity();
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				// Home button pressed.
				finish();
				break;
			}
			default:
				break;
		}
		// All menu selections report handled, including unmatched ones.
		return true;
	}

	/**
	 * The reference is cleared only if it still names this activity, since onDestroy can run after
	 * another activity has taken it over.
	 */
	private void clearCurrentActivity()
	{
		if(this.equals(mainApp.getCurrentActivity()))
			mainApp.setCurrentActivity((Activity) null);
	}
	
	@Override  
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Returning true without adding items leaves an empty options menu.
		return true;			
	} 
}
