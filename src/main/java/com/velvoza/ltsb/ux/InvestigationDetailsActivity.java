/*
 * Shows the details of one investigation: it sets up the toolbar with an Up button and hosts
 * InvestigationDetailsFragment, handing it the serialized investigationItem extra under the key
 * investigation.
 */
package com.velvoza.ltsb.ux;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.velvoza.ltsb.R;

public class InvestigationDetailsActivity extends LocalizedActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_details_form);
		Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Bundle arguments = new Bundle();
		arguments.putSerializable("investigation", getIntent().getSerializableExtra("investigationItem"));
		Fragment fragment = new InvestigationDetailsFragment();
		fragment.setArguments(arguments);
		// replace swaps out any fragment already in the container, such as one restored after
		// recreation, so only one details fragment shows.
		getSupportFragmentManager().beginTransaction().replace(R.id.alarm_details_fragment, fragment).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_investigation_details, menu);
		return true;
	}
}
