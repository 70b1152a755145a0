/*
 * Adds a VideoPushSettingsFragment to the content view on first creation. The activity keeps the
 * application's current-activity reference pointing at itself while resumed and clears it on pause
 * and destroy. The only menu action handled opens the help link.
 */
package com.velvoza.ltsb.ux;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;

/** Settings activity for Push to view feature.
 * Displays VideoPushSettingsFragment.
 */
public class VideoPushSettingsActivity extends AppCompatActivity {

	private MainApplication application = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		application = (MainApplication) getApplicationContext();

		// Skipped when restoring state, because the fragment manager brings back the fragment
		// itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new VideoPushSettingsFragment())
					.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		application.setCurrentActivity(this);
	}

	@Override
	protected void onPause() {
		clearApplicationActivity();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		clearApplicationActivity();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_settingspage, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.item_milestone) {
			((MainApplication) getApplication()).openHelpLink();
		}
		// Every item is reported as handled, so none falls through to the default handling.
		return true;
	}

	private void clearApplicationActivity() {
		// The reference is cleared only while it still points here, leaving another activity's
		// registration intact.
		if(this.equals(application.getCurrentActivity())){
			application.setCurrentActivity(null);
		}
	}

}
