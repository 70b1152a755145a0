/*
 * Hosts the main tabbed screen for the connected server. onCreate builds a tab for each feature
 * that the session offers. tabItemIds maps each tab position to a fixed feature id (the existing
 * comment lists them), and TabPagerAdapter turns that id into a fragment. When the layout has a
 * drawer, the action bar shows a spinner with the server name and an entry that leaves this
 * screen; otherwise an up arrow leads back to ServerListActivity. The intent extras choose the
 * starting tab and an item id to open, which goes to the alarms or the access control fragment;
 * onNewIntent applies the same extras to fragments that already exist.
 */
package com.velvoza.ltsb.ux;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.velvoza.ltsb.ConnectionManager;
import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.ConnectivityStateReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class MainSpinnerActivity extends AppCompatActivity
{
	/**
	 * Public so that other code can show it; it is dismissed whenever a tab other than access
	 * control is selected.
	 */
	public Snackbar snackBar;
	
	private MainApplication appInstance;
	private ActionBar actionBar = null;
	private ConnectionBannerController connectionBanner = null;
	private DrawerLayout drawerLayout = null;
	
	private TabLayout tabLayout;	
	/**
	 * Position i holds the feature id of tab i. It always starts with 0 and grows in step with
	 * tabLayout, so the adapter and the tab strip stay aligned.
	 */
	private ArrayList<Integer> tabItemIds = new ArrayList<Integer>(4);
	private TabPagerAdapter pagerAdapter = null;
	/**
	 * A single-entry guard for action-bar actions, taken through tryLockMenuAction and released in
	 * releaseMenuLock and on every resume.
	 */
	private ReentrantLock menuLock = new ReentrantLock();
	
	/**
	 * Both ids come from the "alarmId" extra. sourceAlarmId is used when "sourceType" is present
	 * and at most 8; otherwise the id goes to alarmId for access control.
	 */
	private String alarmId, sourceAlarmId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		appInstance = (MainApplication) getApplication();

        	//If the activity is restored without server features, clean the fragment stack and close it.
    		if (savedInstanceState != null && (appInstance == null || appInstance.getSession() == null)) 
    		{
    			// Fragments that the framework restored would otherwise be reattached without any
    			// session data behind them.
    			FragmentManager manager = getSupportFragmentManager();
    			if (manager.getBackStackEntryCount() > 0) 
    			{
    				manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    			}
    			List<Fragment> fragments = manager.getFragments();
    			if (fragments != null) 
    			{
    				for (final Fragment fragment : fragments) 
    				{
    					if (fragment != null) 
    					{
    						manager.beginTransaction().remove(fragment).commit();
    					}
    				}
    			}
    			// finish() only schedules the close, so the rest of onCreate still runs. Without a
    			// session the tab list then holds only the views tab.
    			finish();
    		}
    		
    	appInstance = (MainApplication) getApplication();
    			
		setContentView(R.layout.main_tabs_layout);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
        MainApplication.applyToolbar(toolbar);
        
        connectionBanner = new ConnectionBannerController(MainSpinnerActivity.this);
          
		actionBar = getSupportActionBar();
		String serverName = "";
		
		// With no current server the title stays empty.
		if(ConnectionManager.getCurrentServer() != null)
		{
			serverName = ConnectionManager.getCurrentServer().getName();
		}
		
		//If there is a navigation drawer available, let's display it
		if(hasDrawerLayout())
		{
			actionBar.setTitle("");
			actionBar.setCustomView(R.layout.action_bar_spinner);
			actionBar.setDisplayShowCustomEnabled(true);
			
			drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);		
			
			ImageButton burgerMenuButton = (ImageButton) findViewById(R.id.burg_menu);
			burgerMenuButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					drawerLayout.openDrawer(Gravity.START);
					
				}
			});
			// The drawer starts open on first display.
			drawerLayout.openDrawer(Gravity.START);
			
			 Spinner spinner = (Spinner) findViewById(R.id.servers_spinner);
			 // Two entries: the server name at position 0 and the server-list entry at position 1.
			 // Choosing the second entry finishes this activity, and the initial selection of
			 // position 0 does nothing.
			 String[] colures = { serverName,   this.getResources().getString(R.string.go_to_servers_list)};
			 ArrayAdapter adapter = new TitleSpinnerAdapter(this, R.layout.spinner_drop_down_view_title_white, colures);
			 spinner.setAdapter(adapter);
			 spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
             {
				 @Override
				 public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3)
				 {
					if(position==1)
					{
						finish();
					}
				 }
	
				 @Override
				 public void onNothingSelected(AdapterView<?> arg0)
				 {
				 }
           });
		}
		else
		{
			// In this layout the up arrow provides the way back; onOptionsItemSelected handles it
			// as android.R.id.home.
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(serverName);
		}
		

		// Tab ids: 0 views, 1 investigations, 2 alarms, 3 outputs and events, 4 access control
		tabLayout =  (TabLayout) findViewById(R.id.tab_layout);
		// The views tab is added unconditionally, so there is always at least one page.
		tabItemIds.add(0);
		tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.title_views)));

		if (appInstance != null && appInstance.getSession() != null) 
		{
			// The investigations tab appears when the session has either exports or
			// investigations.
			if (appInstance.getSession().hasExports() || appInstance.getSession().hasInvestigations())
			{
				tabItemIds.add(1);
				tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.title_investigations)));
			}
			if (appInstance.getSession().hasAlarms())
			{
				tabItemIds.add(2);
				tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.title_alarms)));
			}
			if (appInstance.getSession().hasOutputsAndEvents())
			{
				tabItemIds.add(3);
				tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.title_outputsAndEvents)));
			}
			if (appInstance.getSession().supportsAccessControl())
			{
				tabItemIds.add(4);
				tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.title_access_control)));
			}
			
			tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
			tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		}
		
		final NoSwipeViewPager pager = (NoSwipeViewPager) findViewById(R.id.pager);
		// The page count is fixed here from the tab count, so tabs added later would have no page.
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
		pager.setAdapter(pagerAdapter);
		// Swiping is turned off below, so pages change only through the tab listener, and this
		// listener keeps the tab strip in step.
		pager.setOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		pager.setPagingEnabled(false);
		
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
		{
			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{		
				// Tabs are compared by their localized title, so the snackbar survives only on the
				// access control tab.
				if(!tab.getText().equals(getString(R.string.title_access_control)) && snackBar!= null && snackBar.isShown())
				{
					snackBar.dismiss();
				}
				pager.setCurrentItem(tab.getPosition());
			}
			
			@Override
			public void onTabUnselected(TabLayout.Tab tab)
			{		
			
			}
			
			@Override
			public void onTabReselected(TabLayout.Tab tab)
			{	
			
			}
		});

		// A limit equal to the number of tabs keeps every page alive once created, so onNewIntent
		// can still find each fragment.
		pager.setOffscreenPageLimit(tabItemIds.size());

		// The extra holds a feature id, which is translated to a tab position. For example, with
		// tabs [0, 2, 4] and id 4, the loop finds i = 2 and that tab is selected. A position that
		// has no tab is skipped by the null check.
		int startSpinnerItemId = getIntent().getIntExtra("StartupSpinnerItemId", 0);

		if (startSpinnerItemId != 0) 
		{
			for (int i = 0; i < tabItemIds.size(); i++) 
			{
				if (tabItemIds.get(i) == startSpinnerItemId) 
				{
					startSpinnerItemId = i;
					break;
				}
			}
		}
		if(tabLayout != null && tabLayout.getTabAt(startSpinnerItemId) != null)
		{
			tabLayout.getTabAt(startSpinnerItemId).select();
		}
		
		// A missing "sourceType" extra falls to the else branch, so the id is then treated as an
		// access control item.
		if(getIntent().hasExtra("sourceType") && getIntent().getIntExtra("sourceType", 0) <= 8)
		{
			sourceAlarmId = getIntent().getStringExtra("alarmId");
		
		}
		else
		{
			alarmId = getIntent().getStringExtra("alarmId");
		
		}	
		
		if(hasDrawerLayout())
		{
			DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			mDrawerLayout.setScrimColor(Color.parseColor("#4D464646"));	
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu appears only when the session supports video push; returning false shows no
		// menu at all.
		if (appInstance != null && appInstance.getSession() != null) 
		{
			if (appInstance.getSession().hasVideoPush()) 
			{
				getMenuInflater().inflate(R.menu.default_tab_menu, menu);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{		
		switch (item.getItemId())
		{
			case android.R.id.home:
				
				Intent myIntent = new Intent(getApplicationContext(), ServerListActivity.class);
				// CLEAR_TOP with SINGLE_TOP brings an existing server list forward and closes the
				// activities above it instead of stacking a new copy.
				myIntent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(myIntent);
				
				break;		
			case R.id.item_video_push:
				Intent videoIntent = new Intent(MainSpinnerActivity.this, VideoPushActivity.class);
				videoIntent.putExtra("StandAlone", false);
				startActivity(videoIntent);					
				break;
			default:
				return false;
		}
		
		return true;
	}
	
	/**
	 * ReentrantLock.tryLock succeeds again for the thread that already holds the lock, so the
	 * isLocked check first makes a second action fail even on the same UI thread.
	 */
	protected boolean tryLockMenuAction()
	{
		LogHelper.logDebug("SpinnerActivity", "AB Menu action isLocked: " + menuLock.isLocked() + ".");
		return !menuLock.isLocked() && menuLock.tryLock();
	}

	/**
	 * unlock throws IllegalMonitorStateException when the calling thread does not own the lock.
	 * That exception is swallowed here, so calling this method while unlocked or from another
	 * thread has no effect.
	 */
	protected void releaseMenuLock()
	{
		try
		{
			if (menuLock.isLocked())
			{
				LogHelper.logDebug("SpinnerActivity", "AB Menu action release lock.");
				menuLock.unlock();
			}
		}
		catch (Exception e)
		{
		}
	}
	
	@Override
	protected void onResume() 
	{
		LogHelper.logDebug("SpinnerActivity", "onResume()");

		// Returning to this screen reopens menu actions that were locked before another screen was
		// opened.
		releaseMenuLock();

		super.onResume();
		connectionBanner.start();

		// Runs the connection check off the UI thread. It asks the receiver to recheck only when
		// the banner reports a server connection but the application does not.
		Thread watchingThread = new Thread("Checking for a valid connection ID")
		{
			@Override
			public void run() 
			{
				if (connectionBanner.isConnectedToServer() && !appInstance.isConnected()) 
				{
					ConnectivityStateReceiver.checkConnection();
				}
			}
		};
		watchingThread.start();
		appInstance.setCurrentActivity(this);
	}

	@Override
	protected void onNewIntent(Intent newIntent)
	{
		super.onNewIntent(newIntent);

		// Uses the same id-to-position translation as onCreate, because this instance already has
		// its tabs.
		int startSpinnerItemId = newIntent.getIntExtra("StartupSpinnerItemId", 0);

		if (startSpinnerItemId != 0) 
		{
			for (int i = 0; i < tabItemIds.size(); i++) 
			{
				if (tabItemIds.get(i) == startSpinnerItemId) 
				{
					startSpinnerItemId = i;
					break;
				}
			}
		}
		
		if(tabLayout != null && tabLayout.getTabAt(startSpinnerItemId) != null)
		{
			tabLayout.getTabAt(startSpinnerItemId).select();
		}
		
		if(hasDrawerLayout())
			drawerLayout.openDrawer(Gravity.START);
		
		// The fields are overwritten for each new intent, so an intent without "alarmId" clears
		// the id that applies to its branch.
		if(newIntent.hasExtra("sourceType") && newIntent.getIntExtra("sourceType", 0) <= 8)
		{
			sourceAlarmId = newIntent.getStringExtra("alarmId");
		}
		else
		{
			alarmId = newIntent.getStringExtra("alarmId");
		}
		// The tab fragments already exist, so the ids are handed to them; they open the item when they resume.
		for (Fragment f : getSupportFragmentManager().getFragments())
		{
			if (f instanceof AlarmsFragment && sourceAlarmId != null)
				((AlarmsFragment) f).setAlarmId(sourceAlarmId);
			else if (f instanceof AccessControlFragment && alarmId != null)
				((AccessControlFragment) f).setPendingItemId(alarmId);
		}
	}

	@Override
	protected void onPause() 
	{
		// Cleared before the superclass call, and only when this instance is still registered as
		// current.
		releaseAppIfCurrent();
		LogHelper.logDebug("SpinnerActivity", "onPause()");
		super.onPause();
		connectionBanner.stop();
	}
	
	@Override
	protected void onDestroy() 
	{
		releaseAppIfCurrent();
		super.onDestroy();
	}
	
	private void releaseAppIfCurrent() 
	{
		// The check prevents clearing a different activity that registered itself after this one.
		if(equals(appInstance.getCurrentActivity()))
		{
			appInstance.setCurrentActivity((Activity) null);
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}	

	/**
	 * Builds a fragment for each page from its feature id. A pending item id is handed over when
	 * an alarms or access control fragment is created. Items that arrive after creation are
	 * delivered in onNewIntent instead.
	 */
	public class TabPagerAdapter extends FragmentStatePagerAdapter
	{
		int pageCount; 
		    public TabPagerAdapter(FragmentManager fm, int pageCount)
		    {
		        super(fm);
		        this.pageCount = pageCount; 
		    }

		    @Override
		    public Fragment getItem(int position)
		    {
		    	
		    	Fragment frag = null;
		    	// The position is translated through tabItemIds, so page 1 may be alarms rather
		    	// than investigations when the session has no investigation features.
		    	switch (tabItemIds.get(position))
		    	{
		    		case 0:
		    		    frag = new ViewListFragment();
		    			break;
		    		case 2:
		    			frag = new AlarmsFragment();
		    			if(sourceAlarmId != null)
		    			{
		    				((AlarmsFragment)frag).setAlarmId(sourceAlarmId);	
		    			}
		    			break;
		    		case 3:
		    			frag = new OutputEventsFragment();
		    			
		    			break;
		    		case 1:
		    			frag = new InvestigationListFragment();
		    			
		    			break;
		    		case 4:
		    			frag = new AccessControlFragment();
		    			if(alarmId != null)
		    			{
		    				((AccessControlFragment)frag).setPendingItemId(alarmId);
		    			}
		    			break;
		    	}
		    	return frag;
		    }

		    @Override
			public int getCount() 
		    {
			    return pageCount;
			}
	}
	/**
	 * Passes both the closed and the drop-down view straight to ArrayAdapter, so both use the
	 * layout resource passed to the constructor.
	 */
	private class TitleSpinnerAdapter<T> extends ArrayAdapter<T>
	{						 
		 public TitleSpinnerAdapter(Context context, int textViewResourceId, T[] objects)
		 {
			 super(context, textViewResourceId, objects);
		 }

		 @Override
		 public View getView(int position, View convertView, ViewGroup parent)
		 {			
			 return super.getView(position, convertView, parent);
		 }
		
		 @Override
		 public View getDropDownView(int position, View convertView, ViewGroup parent)
		 {
			 return super.getDropDownView(position, convertView, parent);
		 }
	 }
		
	@Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        
        System.out.println("onConfigurationChanged()onConfigurationChanged()onConfigurationChanged()onConfigurationChanged()");
    }
	
	public void showTabLayout()
	{
		tabLayout.setVisibility(View.VISIBLE);
	}
	
	public void hideTabLayout()
	{
		// GONE removes the strip from layout rather than only hiding it.
		tabLayout.setVisibility(View.GONE);
	}
	
	protected void startActivityHelper()
	{		
		connectionBanner.showBannerIfNeeded();
	}
	
	protected void stopActivityHelper()
	{
		connectionBanner.refreshBanner();
	}
	
	/**
	 * Decided by which layout variant was inflated; every call looks the view up again.
	 */
	public boolean hasDrawerLayout()
	{
		return (findViewById(R.id.drawer_layout) != null);
	}
}
