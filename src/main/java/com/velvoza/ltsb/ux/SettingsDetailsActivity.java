/*
 * Hosts the detail screen for one settings category, chosen by the "SettingsId" intent extra. On
 * first creation it attaches a VideoPushSettingsFragment for id 4 or a SettingsFragment for any
 * other id, and hands it all intent extras as arguments. While in front it registers as the
 * application's current activity and runs a connection banner, and it releases both when paused.
 */
package com.velvoza.ltsb.ux;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.ConnectivityStateReceiver;

public class SettingsDetailsActivity extends AppCompatActivity
{
	private ConnectionBannerController connectionBanner = null;

	private MainApplication mainApp = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mainApp = (MainApplication)getApplicationContext();
		
		String title = getIntent().getStringExtra("SettingsTitle");
		if(title != null)
			getSupportActionBar().setTitle(title);

        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the earlier one and adding again would stack a second copy.
        if (savedInstanceState == null)
        {
            Fragment frag;
            // This is -1 when the extra is absent, and that value still reaches SettingsFragment
            // because only 4 is special-cased.
            int settingsId = getIntent().getIntExtra("SettingsId", -1);

            if (settingsId != 4)
            {
                frag = new SettingsFragment(settingsId);
            }
            else
            {
                frag = new VideoPushSettingsFragment();
            }

            frag.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commit();
        }
		
		connectionBanner = new ConnectionBannerController(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mainApp.setCurrentActivity(this);
		
		// The banner controller runs only while this activity is in front: started here, stopped
		// again in onPause.
		connectionBanner.start();
		
		// The connectivity check runs only when the banner reports a server connection and the
		// demo server is not hidden.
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
			case R.id.home:
			case R.id.homeAsUp:
			{
				// Home button pressed.
				onBackPressed();
				break;
			}
			default:
				break;
		}
		// Every item, matched or not, is reported as handled.
		return true;
	}
	
	/**
	 * The shared reference is cleared only if it still points here, so that when this activity is
	 * destroyed after another has resumed, the other's registration is kept.
	 */
	private void clearCurrentActivity()
	{
		if(this.equals(mainApp.getCurrentActivity()))
			mainApp.setCurrentActivity((Activity) null);
	}
	
	@Override  
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		return true;			
	} 
}
