/*
 * Hosts a single VideoPushFragment in the content view. While resumed, the activity is registered
 * as the application's current activity and a ConnectionBannerController is running; both are
 * undone on pause. Menu items other than home and help are forwarded to the fragment, and Back
 * first lets the fragment hide its bookmark.
 */
package com.velvoza.ltsb.ux;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;

/** Activity for Push to view feature.
 * Displays VideoPushFragment.
 */
public class VideoPushActivity extends AppCompatActivity {

	MainApplication application;

	/** Video fragment displayed in content view. */
	VideoPushFragment videoFragment = null;

	/** Session controller bound to this activity's lifecycle. */
	ConnectionBannerController connectionBanner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		application = (MainApplication) getApplicationContext();

		connectionBanner = new ConnectionBannerController(this);

		// On recreation the fragment manager has already restored the fragment, so it is looked up
		// by container id instead of being added a second time.
		if (savedInstanceState == null) {
			videoFragment = new VideoPushFragment();
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, videoFragment)
					.commit();
		} else {
			videoFragment = (VideoPushFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		application.setCurrentActivity(this);
		connectionBanner.start();
	}

	@Override
	protected void onPause() {
		clearApplicationActivity();
		connectionBanner.stop();
		super.onPause();
	}

	protected void startPushSession(){
		connectionBanner.start();
	}

	protected void stopPushSession(){
		connectionBanner.stop();
	}

	@Override
	protected void onDestroy() {
		clearApplicationActivity();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.bookmark_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id==android.R.id.home) {
			finish();
		}else if (id == R.id.item_milestone) {
			((MainApplication) getApplication()).openHelpLink();
		}else if(videoFragment != null){
			videoFragment.onOptionsItemSelected(item);
		}
		// Returns true even when no branch handled the item.
		return true;
	}

	@Override public void onBackPressed () {
		// If the fragment reports that it hid its bookmark, Back is consumed and the activity
		// stays open.
		if (videoFragment != null && videoFragment.hideBookmark())
			return;
		super.onBackPressed();
	}

	private void clearApplicationActivity() {
		// The reference is cleared only while it still points here, so another activity that
		// registered itself is left in place.
		if(this.equals(application.getCurrentActivity())){
			application.setCurrentActivity(null);
		}
	}

}
