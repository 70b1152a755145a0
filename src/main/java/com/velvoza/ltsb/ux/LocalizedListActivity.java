/*
 * Gives AppCompat activities the list helpers that ListActivity provides: it looks up and caches
 * the standard android.R.id.list view and sets its adapter. It also reapplies the application's
 * locale before the parent handles a configuration change.
 */
package com.velvoza.ltsb.ux;

import android.content.res.Configuration;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velvoza.ltsb.MainApplication;

import java.util.Locale;

public class LocalizedListActivity extends AppCompatActivity {
	private MainApplication application = null;

	private ListView listView;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The application is only fetched here, on a configuration change, and is not used
		// anywhere else in the class.
		application = (MainApplication)getApplication();
		application.applyLocale((Locale) null);

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		releaseResources();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		releaseResources();
		super.onDestroy();
	}

	/**
	 * A lookup made before the layout holding android.R.id.list is set returns null and isn't
	 * cached, so the next call tries again; once found, the view is reused.
	 */
	protected ListView getListView()
	{
		if (this.listView == null)
		{
			this.listView = (ListView) this.findViewById(android.R.id.list);
		}

		return this.listView;
	} 

	protected void setListAdapter(ListAdapter adapter)
	{
		ListView listView = this.getListView();
		// Throws if the layout has no android.R.id.list, because getListView then returns null.
		listView.setAdapter(adapter);
	}

	private void releaseResources()
	{
	}
}
