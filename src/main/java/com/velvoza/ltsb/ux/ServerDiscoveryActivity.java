/*
 * Lists servers found by UPnP discovery in two sections, new servers and servers already stored
 * with the same udn, and saves or updates them through ServerRepository. Discovery starts in
 * onCreate, the discovery callback fills ServerSections, and a 500 ms handler loop refreshes the
 * adapter until discovery reports finished. ServerListAdapter maps flat list rows onto the
 * sections, including one title row per section. Saving inserts the checked rows, then rewrites
 * the connection addresses of the stored copies of matched servers; going back only updates the
 * servers already stored.
 */
package com.velvoza.ltsb.ux;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.ServerAddress;
import com.velvoza.ltsb.ServerInfo;
import com.velvoza.ltsb.ServerRepository;
import com.velvoza.ltsb.connection.UpnpDiscovery;

import java.util.ArrayList;
import java.util.HashSet;

public class ServerDiscoveryActivity extends LocalizedListActivity implements UpnpDiscovery.DeviceListener 
{	
	/**
	 * Also used as the log tag.
	 */
	protected static final String TAG = ServerDiscoveryActivity.class.getName();
	
	/**
	 * Set in onCreate; onResume and the lifecycle callbacks that clear the current activity depend
	 * on it.
	 */
	private MainApplication app = null;
	private UpnpDiscovery discoveryManager = new UpnpDiscovery();
	private ServerListAdapter adapter = null;
	/**
	 * Shared between the discovery callback, the adapter and the save logic, so all of them see
	 * the same row layout.
	 */
	private ServerSections servers = new ServerSections();

	private SwipeRefreshLayout refreshLayout = null;
	/**
	 * True only while a swipe-triggered refresh is pending, so refreshServers knows it must stop
	 * the swipe spinner.
	 */
	private boolean refreshing = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		app = (MainApplication)getApplicationContext();
		
        setContentView(R.layout.server_discovery_screen);

        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.close_white);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // The listener is registered before start so that no early onDeviceFound callback is
        // missed.
        discoveryManager.addListener(this);
		discoveryManager.start(this);
		
		adapter = new ServerListAdapter(this, servers);

        setListAdapter(adapter);
        
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
        // Setup add-by-ID button.
        Button addButton = (Button)findViewById(R.id.btn_add_server_id);
        
        // The add-by-ID button is made visible and given a click handler only when oemEnabled is
        // false.
        if(!MainApplication.oemEnabled)
        {
	        addButton.setVisibility(View.VISIBLE);
	        addButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					addServerById();
				}
			});
        }
        
        // Setup manual add button.
        addButton = (Button)findViewById(R.id.btn_add_server_manually);
        addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addServerManually();
			}
		});

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.serverDiscoveryRefreshLayout);

        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshing = true;
                    refreshServers();
                }
            });
        }
		
		// Starts the polling loop that keeps the list in step with discovery results.
		releaseResources();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.server_discovery_menu, menu);
		return true;
	}

	private Handler handler = new Handler();
	/**
	 * Reposts itself every 500 ms while discovery is running, calling notifyDataSetChanged each
	 * time; once discovery reports finished it updates the scan indicator once and stops
	 * rescheduling.
	 */
	private void releaseResources() 
	{
		handler.postDelayed(new Runnable() {
			public void run() {
				LogHelper.logDebug(TAG, "...updating... " + servers.getServerCount() + " servers found.");
				adapter.notifyDataSetChanged();
				if(!discoveryManager.isFinished())
				{
					releaseResources();
				}
				else
				{
					updateScanProgress();
				}
			} 
		}, 500);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		app.setCurrentActivity(this);
	}

	@Override
	protected void onPause() 
	{
		// Clears the reference before pausing so the application no longer points at an activity
		// that is leaving the foreground.
		clearCurrentActivity();
		
		super.onPause();
		// Stopping discovery here means it does not keep running while another screen is shown, so
		// a later refresh must restart it.
		discoveryManager.stop();
	}
	
	@Override
	protected void onDestroy() 
	{
		clearCurrentActivity();
		
		super.onDestroy();
	}

	private void clearCurrentActivity()
	{
		// Compares against this instance, so a newer activity that already registered itself is
		// left in place.
		if(equals(app.getCurrentActivity()))
		{
			app.setCurrentActivity((Activity)null);
		}
	}
	
	/**
	 * Switches between the spinner and the check image and picks the matching message, based on
	 * whether discovery is still running.
	 */
	private void updateScanProgress() 
	{
		Boolean isScanning = !discoveryManager.isFinished();	
		findViewById(R.id.scan_progress_bar).setVisibility(isScanning ? View.VISIBLE : View.GONE);
		findViewById(R.id.imageCheck).setVisibility(isScanning ? View.GONE : View.VISIBLE);
		((TextView)findViewById(R.id.scan_progress_msg)).setText(isScanning ? R.string.scan_searching_msg : R.string.scan_completed_msg); 
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Request 1 comes from the manual form and 2 from the add-by-ID screen. Both stopped
		// discovery, so a cancel restarts the scan, and any other result closes this screen.
		switch(requestCode)
		{
			case 1:
				if(resultCode == RESULT_CANCELED)
				{
					refreshServers();
				}
				else
				{
					finish();
				}
				break;
			case 2:
				if(resultCode == RESULT_CANCELED)
				{
					refreshServers();
				}
				else
				{
					finish();
				}
				break;
		}
	}
	
	private void refreshServers() 
	{
		// Checked positions are cleared together with the data, because old checks would otherwise
		// point at different servers after the list is rebuilt.
		servers.clearAll();
		getListView().clearChoices();
		discoveryManager.start(this);
		updateScanProgress();
		releaseResources();

		// Only a swipe-triggered refresh turns the spinner off, and the flag is reset so a later
		// programmatic refresh leaves the layout alone.
		if (refreshing && refreshLayout != null) {
            refreshing = false;
            refreshLayout.setRefreshing(false);
        }
	}
	
	@Override
	public void onDeviceFound(final ServerInfo info) 
	{
		// The database lookup runs on the calling thread, and only the list mutation is posted to
		// the UI thread.
		ServerRepository repository = new ServerRepository(this);
		Cursor cursor = repository.queryServerByUdn(info.getUdn());
		
		// A server already stored with the same udn is listed in the second section.
		final boolean suggestUpdate = cursor.isAfterLast() == false;
		
		runOnUiThread(new Runnable() {
			public void run() {
				servers.addServer(info, suggestUpdate == true ? 1 : 0);
				adapter.notifyDataSetChanged();
			}
		});
		
		cursor.close();
		repository.close();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		switch(id) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.item_save_changes:
				saveChanges();
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		// Only servers in section 1, those already stored, are synced on back; checked new servers
		// are not saved on this path.
		int matched = servers.getSectionSize(1);
		if(matched > 0)
		{
			ServerRepository repository = new ServerRepository(this);
			
			ArrayList<ServerInfo> servers = new ArrayList<ServerInfo>();
			for(int i=0; i<matched; i++)
			{
				servers.add(this.servers.getServer(1, i));
			}
			
			syncConnectionMethods(servers, repository);
			
			repository.close();
		}
		
		finish();
	}

	/**
	 * For each server with at least one address, and only once per udn, this builds a URL from the
	 * first address and appends the communication alias. The addresses parsed from that URL
	 * replace the server's own list, and the result is then copied onto every stored row with that
	 * udn.
	 */
	private void syncConnectionMethods(ArrayList<ServerInfo> servers, ServerRepository repository)
	{
		HashSet<String> updated = new HashSet<String>();
		
		for(ServerInfo server : servers)
		{
			if(server.getAddresses().size() == 0)
			{
				continue;
			}
			
			if(updated.contains(server.getUdn()) == true)
			{
				continue;
			}
			updated.add(server.getUdn());

			ServerAddress address = server.getAddresses().get(0);
			String uri = address.buildUrl(false);
			// When the first form of the URL cannot be built, the other form passed to buildUrl is
			// tried.
			if(uri == null)
			{
				uri = address.buildUrl(true);
			}
			uri += getString(R.string.communication_alias);
			ArrayList<ServerAddress> addresses = ServerInfo.parseAddresses(uri);
			// If parsing yields nothing, the discovered addresses are kept unchanged.
			if(addresses != null && addresses.size() > 0)
			{
				server.setAddresses(addresses);
			}

			Cursor cursor = repository.queryServerByUdn(server.getUdn());
			while(cursor.getPosition() < cursor.getCount())
			{
				ServerInfo dbServerInfo = repository.readServer(cursor);
				LogHelper.logDebug(TAG, "Updating connection methods for " + dbServerInfo.getUdn() + " " + dbServerInfo.getName());
				dbServerInfo.copyFrom(server);
				repository.updateServer(dbServerInfo);
				cursor.moveToNext();
			}

			cursor.close();
		}
	}
	
	private void saveChanges()
	{
		// Walks every adapter row, title rows included; a title row gives a negative position and
		// is skipped.
		int listElements = getListView().getAdapter().getCount();
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		ServerRepository repository = new ServerRepository(this);

		ArrayList<ServerInfo> matched = new ArrayList<ServerInfo>();
		ArrayList<Long> filesToUpdate = new ArrayList<Long>();
		for(int i=0; i<listElements; i++)
		{
			boolean isChecked = checked.get(i);
			int section = servers.getSectionIndex(i);
			int position = servers.getPositionInSection(section, i);
			if(position >= 0)
			{
				ServerInfo serverInfo = servers.getServer(section, position);
				// Servers in section 1 are always synced, whether or not they are checked. Checked
				// servers from other sections join the sync only because they are being inserted.
				if(section == 1)
				{
					matched.add(serverInfo);
				}
				if(isChecked)
				{
					if(section != 1)
					{
						matched.add(serverInfo);
					}
					// The ids returned by insertServer are kept, so the rows can be read back
					// after the connection addresses have been synced.
					filesToUpdate.add(repository.insertServer(serverInfo));
				}
			}
		}

		syncConnectionMethods(matched, repository);

		// Toggle flag 16 of saved servers that have addresses but no cameras.
		for(Long id : filesToUpdate)
		{
			ServerInfo server = repository.getServer(id);
			if(server.getAddresses().size() > 0 && server.getCameras().size() == 0) {
				server.setExtra(16, !server.isEnabled());
				repository.updateServer(server);
			}
		}
		
		repository.close();
	}

	private void addServerManually()
	{
		// Discovery is stopped before the form opens, and onActivityResult restarts it if the form
		// is cancelled.
		discoveryManager.stop();
		updateScanProgress();
		startActivityForResult(new Intent(this, ServerDetailsForm.class), 1);
	}

	private void addServerById()
	{
		discoveryManager.stop();
		updateScanProgress();
		startActivityForResult(new Intent(this, ServerAddByIDActivity.class), 2);
	}

	@Override
	public boolean onSupportNavigateUp() 
	{
		finish();
		return true;
	}

	/**
	 * The ArrayAdapter holds no items of its own; getCount and getView read everything from
	 * ServerSections.
	 */
	static class ServerListAdapter extends ArrayAdapter<ServerInfo> 
	{	
		private ServerSections sections = null;
		private Context context = null;
		
		public ServerListAdapter(Context context, ServerSections sections) 
		{
			super(context, 0);
			this.context = context;
			this.sections = sections;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
	        int section = sections.getSectionIndex(position);
			int sectionPos = sections.getPositionInSection(section, position);
			// A negative position within the section marks the title row of that section.
			boolean isTitle = sectionPos < 0;
	
			// Drop a recycled view whose row type does not match.
			if(convertView != null && isTitle != (convertView.findViewById(R.id.description) == null))
			{
				convertView = null;
			}
	
			if (convertView == null) 
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = isTitle ? inflater.inflate(R.layout.server_title_row, null) : 
										inflater.inflate(R.layout.server_selectable_list_item, null);
			}
			
			TextView title = (TextView) convertView.findViewById(R.id.title);
			if(isTitle)
			{
				// The section index selects the title from the string array, and the title is
				// followed by the section size in brackets, for example a name followed by (3).
				String sectionTitle = context.getResources().getStringArray(R.array.discovered_servers_sections)[section];
				SpannableStringBuilder label = new SpannableStringBuilder(sectionTitle);
				label.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorPrimary)), 0, sectionTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				label.append(" (").append(String.valueOf(sections.getSectionSize(section))).append(")");
				title.setText(label);
			}
			else
			{
				TextView description = (TextView) convertView.findViewById(R.id.description);
				ServerInfo info = sections.getServer(section, sectionPos);
				title.setText(info.getName());
				if(info.getAddresses().size() > 0)
				{
					description.setText(info.getAddresses().get(0).getHost());
				}
				else
				{
					description.setText("");
				}
			}
		    return convertView;
		}
		
		public int getCount() 
		{
			// The extra 2 rows are the title rows of the two sections.
			return sections.getServerCount() + 2;
		}
	}

	/**
	 * Maps flat list rows onto two server lists. Each section starts with one title row followed
	 * by its servers.
	 */
	static class ServerSections
	{
		private static final int SECTIONS = 2;
		
		static class ServerList extends ArrayList<ServerInfo>
		{};
		
		private ServerList[] lists = new ServerList[SECTIONS];
		// Index of the last row of each section, title rows included.
		private int[] offsets = new int[SECTIONS];
		
		public ServerSections()
		{
			for(int i=0; i<SECTIONS; i++)
			{
				lists[i] = new ServerList();
				// With both lists empty, row 0 is the first title and row 1 the second title.
				offsets[i] = i;
			}
		}

		public int getServerCount()
		{
			// Subtracts the title rows from the last row index. For example, with offsets of 2 and
			// 4 this gives 4 - 2 + 1 = 3 servers.
			return offsets[SECTIONS - 1] - SECTIONS + 1;
		}
		
		public void clearAll()
		{					
			for(ServerList list : lists)
			{
				list.clear();
			}
			recalculateOffsets();
		}
		
		public void addServer(ServerInfo info, int section)
		{
			lists[section].add(info);
			recalculateOffsets();
		}

		public ServerInfo getServer(int section, int position)
		{
			return lists[section].get(position);
		}
		
		/**
		 * Each offset is the cumulative server count plus the title rows so far. Sizes 2 and 1
		 * give offsets 0+2=2 and 1+3=4, so the rows are title 0, two servers, title 1, one server.
		 */
		private void recalculateOffsets()
		{
			int offset = 0;
			for(int i = 0; i<SECTIONS; i++)
			{
				offset += lists[i].size();
				offsets[i] = i + offset; 
			}
		}

		/**
		 * Returns the first section whose last row is at or after the position. With offsets 2 and
		 * 4, row 3 is in section 1.
		 */
		public int getSectionIndex(int position)
		{
			int index = 0;
			for(index = 0; index<SECTIONS; index++)
			{
				if(position <= offsets[index])
				{
					break;
				}
			}
			return index;
		}

		/**
		 * Subtracts the rows of earlier sections and the title row. With offsets 2 and 4, row 3
		 * gives 3-3-1=-1, the title, and row 4 gives 0, the first server of section 1.
		 */
		public int getPositionInSection(int section, int position)
		{
			position -= section > 0 ? offsets[section - 1] + 1 : 0;
			return position - 1;
		}

		public int getSectionSize(int section)
		{
			return lists[section].size();
		}
	}
}
