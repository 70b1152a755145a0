package com.velvoza.ltsb.ux;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;

/**
 * Hosts the door details screen on phones. The intent extras are handed to detailsFragment as its
 * arguments; subclasses put another fragment in detailsFragment from their constructor.
 */
public class DoorDetailsActivity extends LocalizedActivity {
	protected Fragment detailsFragment = new DoorDetailsFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_details_form);

		Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
		setSupportActionBar(toolbar);
		MainApplication.applyToolbar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		detailsFragment.setArguments(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction().replace(R.id.alarm_details_fragment, detailsFragment).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
