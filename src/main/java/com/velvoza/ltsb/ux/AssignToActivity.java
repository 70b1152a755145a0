/*
 * Lets the user pick an assignee for an alarm source and returns the chosen name. It starts an
 * AssignToTask with the AlarmSourceId extra; setUsernames then fills a list with an optional
 * "recently assigned" section followed by all users. The search box filters that list in place.
 * Tapping a user row records the name in the current server's recent-users CSV and finishes with
 * RESULT_OK and a Username extra. While the activity is resumed, connectivity messages retry the
 * fetch if the list is still empty.
 */
package com.velvoza.ltsb.ux;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvoza.ltsb.ConnectionManager;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.ServerInfo;
import com.velvoza.ltsb.ServerRepository;
import com.velvoza.ltsb.connection.AssignToTask;
import com.velvoza.ltsb.ConnectivityStateReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AssignToActivity extends LocalizedActivity {

	/**
	 * The handler is created on the main thread, so messages run on the UI thread. It is
	 * registered with ConnectivityStateReceiver only between onResume and onPause.
	 */
	protected Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case 1003:
					// Inside the handler, getActivityContext returns the outer activity.
					AssignToActivity activity = (AssignToActivity) getActivityContext();

					// Retry fetching the users if the list is still empty
					if (listView == null || listView.getCount() >= 1 || activity == null)
						break;

					fetchUsers(activity);

					break;
				default:
					break;
			}
		}
	};

	private SearchView searchView;
	private ListView listView;
	private TextView noResultsView;

	private LinearLayout searchLayout;
	private RelativeLayout rootLayout;
	private ArrayAdapter<UserListItem> adapter;

	/**
	 * When not empty, the list holds the "assign to no one" entry at index 0, ahead of the fetched
	 * names.
	 */
	private List<String> usernames = new ArrayList<String>();

	private ServerInfo serverInfo = null;

	/**
	 * recentUsers keeps up to 20 names, of which only the first five are shown. items is the list
	 * the adapter displays, and filterUsers changes it in place.
	 */
	private List<String> recentUsers = new ArrayList<>();
	private List<UserListItem> items = new ArrayList<>();

	private ConnectionBannerController connectionBanner;
	private MainApplication app;

	private String sourceId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (MainApplication) getApplication();

		setContentView(R.layout.assign_to);

		Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.change_assignee);

		connectionBanner = new ConnectionBannerController(this);
		serverInfo = ConnectionManager.getCurrentServer();

		rootLayout = (RelativeLayout) findViewById(R.id.assign_to_root_layout);
		noResultsView = (TextView) findViewById(R.id.assign_to_no_results);
		searchLayout = (LinearLayout) findViewById(R.id.assign_to_search_layout);

		fetchUsers(this);
		rootLayout.requestFocus();

		listView = (ListView) findViewById(R.id.list_view_username);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Only Username rows respond to taps; section titles are ignored.
				if (listView.getItemAtPosition(position) != null && ((UserListItem) listView.getItemAtPosition(position)).type == "Username") {
					String username = ((UserListItem) listView.getItemAtPosition(position)).text;
					// The recent list is updated and stored before the result is returned.
					addRecentUser(username);
					saveRecentUsers();
					Intent intent = new Intent();
					if (intent.hasExtra("Username"))
						intent.removeExtra("Username");

					intent.putExtra("Username", username);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
	}

	@Override
	public void onResume() {
		connectionBanner.start();
		super.onResume();

		ConnectivityStateReceiver.addHandler(handler);
	}

	@Override
	public void onPause() {
		connectionBanner.stop();
		ConnectivityStateReceiver.removeHandler(handler);
		super.onPause();
	}

	private void fetchUsers(AssignToActivity activity) {
		// Once sourceId is set, later fetches reuse it without reading the extras again.
		if (sourceId != null || hasSourceId()) {
			AssignToTask task = new AssignToTask(activity);
			task.execute(sourceId);
		}
	}

	private void filterUsers(String constraint) {
		// Matching is a case-insensitive substring test over all names, "no one" included, and
		// section titles are dropped. For example, "AM" matches "amy" and "Sam".
		items.clear();
		constraint = constraint.toLowerCase();
		for (String user : usernames) {
			if (user.toLowerCase().indexOf(constraint) != -1)
				items.add(new UserListItem(user, "Username"));
		}
		// The adapter wraps this same items list, so notifying it is enough to redraw.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Returns true whenever the intent has any extras, even if AlarmSourceId is absent, in which
	 * case sourceId stays null.
	 */
	private boolean hasSourceId() {
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			sourceId = extras.getString("AlarmSourceId");
			return true;
		}

		return false;
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.item_milestone:
				app.openHelpLink();
				break;
		}
		return true;
	}

	public void setUsernames(List<String> users) {

		// A null list sets a cancelled result but leaves the activity open and the list unchanged.
		if (users == null) {
			setResult(RESULT_CANCELED);
			return;
		}

		usernames = users;
		if (!usernames.isEmpty()) {
			// For example, [amy, bob] becomes [no one, amy, bob], and the search box is shown.
			usernames.add(0, getResources().getString(R.string.assign_to_no_one));
			searchLayout.setVisibility(View.VISIBLE);
			noResultsView.setVisibility(View.GONE);
		} else {
			searchLayout.setVisibility(View.GONE);
			noResultsView.setVisibility(View.VISIBLE);
		}
		refreshList();
	}

	private void refreshList() {
		items.clear();

		if (serverInfo != null) {
			// The recent section needs a server, because recent users are stored per server.
			List<String> ru = getRecentUsers();
			if (!ru.isEmpty()) {
				String title = getResources().getString(R.string.recently_assigned_users) + " (" + ru.size() + ")";
				items.add(0, new UserListItem(title, "UsernameTitle"));
				for (String u : ru)
					items.add(new UserListItem(u, "Username"));
			}
		}

		// The count leaves out the "no one" entry, so [no one, amy, bob] shows "(2)".
		items.add(new UserListItem(getResources().getString(R.string.all_usernames) + " (" + (usernames.size() - 1) + ")", "UsernameTitle"));
		for (String u : usernames)
			items.add(new UserListItem(u, "Username"));

		adapter = new UserListAdapter(this, R.layout.username_list_item, items);
		listView.setAdapter(adapter);
	}

	private List<String> getRecentUsers() {
		String csv = serverInfo.getRecentUsersCsv();
		// saveRecentUsers writes a trailing comma, which split drops: "bob,amy," gives [bob, amy].
		// An empty CSV gives [""], which the loop below removes.
		recentUsers = new ArrayList<String>(Arrays.asList(csv.split(",")));
		// Drop recent users that are no longer in the user list
		for (int i = 0; i < recentUsers.size(); i++) {
			if (!usernames.contains(recentUsers.get(i))) {
				recentUsers.remove(i);
				// Stepping back after a removal keeps the loop from skipping the element that
				// moved into slot i.
				i--;
			}
		}
		if (recentUsers.size() > 5) {
			// The returned sublist is a view of the first five entries of recentUsers.
			return recentUsers.subList(0, 5);
		} else
			return recentUsers;
	}

	private void addRecentUser(String user) {

		// The "no one" choice is never recorded as a recent user.
		if (user.equals(getResources().getString(R.string.assign_to_no_one)))
			return;

		// Dropping the oldest name before adding keeps the list at 20 or fewer. The chosen name
		// then moves or goes to the front.
		if (recentUsers.size() > 19)
			recentUsers.remove(recentUsers.size() - 1);

		if (recentUsers.contains(user)) {
			recentUsers.remove(user);
			recentUsers.add(0, user);
		} else {
			recentUsers.add(0, user);
		}
	}

	private void saveRecentUsers() {
		// Each name is followed by a comma, for example "amy,bob,", which getRecentUsers reads
		// back as [amy, bob].
		StringBuilder csv = new StringBuilder();

		if (!recentUsers.isEmpty()) {
			for (String u : recentUsers)
				csv.append(u + ",");
		}
		ServerRepository ds = new ServerRepository(this);
		serverInfo.setRecentUsersCsv(csv.toString());
		ds.updateServer(serverInfo);
		ds.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.assignto_menu, menu);

		MenuItem item = menu.findItem(R.id.item_userSearch);
		searchView = (SearchView) MenuItemCompat.getActionView(item);
		// Lets the search view take the full width of the toolbar.
		searchView.setMaxWidth(Integer.MAX_VALUE);
		searchView.clearFocus();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {
				// An empty query restores the sectioned list. A query of only spaces trims to "",
				// which matches every name but shows no titles.
				if (!newText.equals("")) {
					String query = newText.trim();
					filterUsers(query);
				} else {
					refreshList();
				}
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves submit handling to SearchView.
				return false;
			}
		});
		return true;
	}

	private Context getActivityContext() {
		return this;
	}

	public class UserListAdapter extends ArrayAdapter<UserListItem> {

		private List<UserListItem> items;
		private Context context;

		public UserListAdapter(Context context, int textViewResourceId, List<UserListItem> items) {
			super(context, textViewResourceId, items);
			this.context = context;
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserListItem item = items.get(position);
			// A recycled view can come from either row layout, so the bind helpers check for their
			// own view ids and inflate a fresh row when those ids are missing.
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.username_list_item, null);
			}

			if (item.type.equals("Username"))
				v = bindUserRow(item.text, v);
			else if (item.type.equals("UsernameTitle"))
				v = bindTitleRow(item.text, v);

			return v;
		}

		private View bindTitleRow(String text, View v) {
			if (v.findViewById(R.id.search_result) == null)
				v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.search_title_row, null);

			((TextView) v.findViewById(R.id.search_result)).setText(text);

			return v;
		}

		private View bindUserRow(String text, View v) {
			if (v.findViewById(R.id.ATA_Username) == null)
				v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.username_list_item, null);

			String username = text;
			String fullUsername = "";
			// The name is split at the first '(' only when it is not the first character. For
			// example, "amy (Amy Lee)" shows "amy " and "(Amy Lee)".
			int openingBracketIndex = username.indexOf('(');
			if (openingBracketIndex > 0) {
				username = text.substring(0, openingBracketIndex);
				fullUsername = text.substring(openingBracketIndex);
			}

			((TextView) v.findViewById(R.id.ATA_Username)).setText(username);
			((TextView) v.findViewById(R.id.ATA_FullUsername)).setText(fullUsername);

			return v;
		}
	}

	/**
	 * type is either "Username" for a selectable user or "UsernameTitle" for a section header.
	 */
	public class UserListItem {
		String text;
		String type;

		public UserListItem(String text, String type) {
			this.text = text;
			this.type = type;
		}
	}
}
