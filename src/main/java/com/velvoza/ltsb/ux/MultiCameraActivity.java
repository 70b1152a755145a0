/*
 * Shows a grid of related cameras in a single fragment. readIntentExtras takes the fragment type,
 * the title and a camera list from the launching intent. When all three are present, onCreate
 * places either an investigation camera fragment or a multi-camera fragment in grid_fragment. Like
 * the other screens, it registers itself as the application's current activity while resumed and
 * clears that registration on pause or destroy, but only when it is still the current one.
 */
package com.velvoza.ltsb.ux;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.xpmobilesdk.communication.CameraInfo;

import java.util.ArrayList;

public class MultiCameraActivity extends AppCompatActivity 
{
	public enum MultiCameraFragmentType
	{
		MultiCameraFragment_Events_or_Alarms,
		MultiCameraFragment_Investigations
	}

	private ArrayList<CameraInfo> relatedCameras = new ArrayList<>();
	/**
	 * Replaced by the intent value in readIntentExtras; a missing extra leaves null there, and
	 * then no fragment is added.
	 */
	private MultiCameraFragmentType fragmentType = MultiCameraFragmentType.MultiCameraFragment_Events_or_Alarms;
	private String title = null;
	private MainApplication appInstance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.canvas_container);
        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);
        
		appInstance = (MainApplication) this.getApplication();
		
		if (readIntentExtras()) 
		{
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			
			Fragment frag = null;
			if(fragmentType == MultiCameraFragmentType.MultiCameraFragment_Investigations)
			{
				frag = new InvestigationCameraFragment("", relatedCameras);
			}
			else
			{
				frag = new MultiCameraFragment("", relatedCameras);
			}
			
			// Replaces a fragment restored from saved state, which has no cameras.
			transaction.replace(R.id.grid_fragment, frag);
			transaction.commit();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		appInstance.setCurrentActivity(this);
	}

	@Override
	protected void onPause()
	{
		releaseAppIfCurrent();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() 
	{
		releaseAppIfCurrent();
		super.onDestroy();
	}
	
	private void releaseAppIfCurrent() 
	{
		if(equals(appInstance.getCurrentActivity()))
		{
			appInstance.setCurrentActivity((Activity) null);
		}
	}

	private boolean readIntentExtras() 
	{
		Intent intent = getIntent();

		// The camera list is read from a nested bundle under "RelatedCameras", not from the intent
		// itself.
		fragmentType = (MultiCameraFragmentType) intent.getSerializableExtra("MultiCameraFragmentType");
		title = intent.getStringExtra("MultiCameraTitle");
		Bundle bundle = intent.getBundleExtra("RelatedCameras");

		relatedCameras = (ArrayList<CameraInfo>) bundle.getSerializable("RelatedCameras");

		// All three values are required. If any is missing, the container is left without a new
		// fragment.
		return (fragmentType != null) && relatedCameras != null && title != null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				break;
			case R.id.item_milestone:
				appInstance.openHelpLink();
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// No menu is inflated, but returning true still lets the menu be displayed.
		return true;
	}
}
