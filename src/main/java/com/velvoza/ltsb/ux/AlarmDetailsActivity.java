/*
 * Shows one alarm's details by hosting an AlarmDetailsFragment that gets the intent's alarmId
 * extra as its ALARM_ID argument. Without that extra the fragment container stays empty.
 */
package com.velvoza.ltsb.ux;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;

public class AlarmDetailsActivity extends LocalizedActivity {
	private String alarmId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_details_form);

		Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
		setSupportActionBar(toolbar);
		MainApplication.applyToolbar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The fragment is added only when an alarm id was supplied.
		if (readAlarmId()) {
			Bundle args = new Bundle();
			args.putString("ALARM_ID", alarmId);

			Fragment fragment = new AlarmDetailsFragment();
			fragment.setArguments(args);

			getSupportFragmentManager().beginTransaction().replace(R.id.alarm_details_fragment, fragment).commit();
		}
	}

	private boolean readAlarmId() {
		// Extras can be null when the activity is started without any, so they are checked before
		// the lookup.
		Object alarmId = getIntent().getExtras() == null ? null : getIntent().getExtras().get("alarmId");
		if (alarmId != null) {
			this.alarmId = getIntent().getExtras().getString("alarmId");
			return true;
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				finish();
				break;
		}
		// Consumes every menu selection; only the Up button has an effect.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Nothing is inflated, so the options menu stays empty.
		return true;
	}
}
