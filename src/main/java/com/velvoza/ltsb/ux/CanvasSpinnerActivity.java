/*
 * Reads an item array and a selected id from the launch intent, picks the matching view item and
 * shows it in a grid fragment; later fragments go onto the back stack. While resumed, it registers
 * itself as the application's current activity. It clears that registration only if it still holds
 * it. Destroying it stops all video channels on a separate thread. Back presses pop fragments only
 * while more than one back-stack entry exists.
 */
package com.velvoza.ltsb.ux;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Hosts a video grid fragment for the selected view item. The connection banner controller runs
 * only while this activity is in front.
 */
public class CanvasSpinnerActivity extends AppCompatActivity {
	private Fragment currentFragment = null;
	private ConnectionBannerController connectionBanner;
	private MainApplication app = null;
	private int selectedIndex = 0;
	private ViewDataItem selectedItem;
	private ReentrantLock lock = new ReentrantLock();

	private static final String TAG = CanvasSpinnerActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.canvas_container);

		Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
		setSupportActionBar(toolbar);
		app = (MainApplication) getApplicationContext();
		connectionBanner = new ConnectionBannerController(this);

		MainApplication.applyToolbar(toolbar);

		selectedItem = null;

		String selectedUid = getIntent().getExtras().getString(Intent.EXTRA_UID);
		
		int i = 0;
		int selected = 0;
		
		Parcelable[] items = getIntent().getExtras().getParcelableArray("ItemsArray");
		if(items != null) {
			// The scan starts at 1, so entry 0 is the fallback when nothing matches; if several
			// views match, the last one wins.
			for(i=1; i<items.length; i++) {
				ViewDataItem item = (ViewDataItem)items[i];
				if(item.isView() && item.getDetail().equals(selectedUid)) {
					selected = i;
				}
			}
		}
		
		showItem((ViewDataItem)items[selected]);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// workaround for bug 19917
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registration happens here. The guard in clearActiveActivity stops a later pause or
		// destroy from erasing another activity that registered in the meantime.
		app.setCurrentActivity(this);
        releaseLock();
		connectionBanner.start();
	}
  
	@Override
	protected void onPause() {
		clearActiveActivity();
		connectionBanner.stop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		clearActiveActivity();
        super.onDestroy();
        // stopAllVideoChannels runs off the main thread, so destruction does not wait for it.
        Thread thread = new Thread("Destroy all active video threads.") {
            @Override
            public void run() {
                ((MainApplication) getApplication()).stopAllVideoChannels();
            }
        };
        thread.start();
	}
	
	private void clearActiveActivity() {
		if(this.equals(app.getCurrentActivity())) {
			app.setCurrentActivity((Activity)null);
		}
	}

    protected void releaseLock() {
        try {
            // isLocked reports a lock held by any thread, but only the owner can unlock. For any
            // other thread, unlock throws IllegalMonitorStateException, which the empty catch
            // discards.
            if (lock.isLocked()) {
                LogHelper.logDebug(TAG, "AB Menu action release lock.");
                lock.unlock();
            }
        } catch (Exception e) {}
    }

	public boolean showItem(ViewDataItem item) {
		selectedItem = item;

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The first fragment replaces the container without a back-stack entry, so there is
		// nothing to pop back to from it; later fragments are stacked.
		if(currentFragment == null) {
			transaction.replace(R.id.grid_fragment, new VideoGridFragment(item.getTitle(), item.getDetail(), item.getPosition())).commit();
		} else {
			transaction.replace(R.id.grid_fragment, new VideoGridFragment(item.getTitle(), item.getDetail(), item.getPosition())).addToBackStack(null).commit();
		}
		
		return false;
	}
	
	@Override
    public void onBackPressed()
    {
		FragmentManager fManager = getSupportFragmentManager();

		LogHelper.logDebug(TAG, "fManager.getBackStackEntryCount(): " + fManager.getBackStackEntryCount());

		// Pops only when more than one entry is stacked. With exactly one entry, back leaves the
		// activity instead of returning to the first grid.
		if (fManager.getBackStackEntryCount() > 1) {
			fManager.popBackStack();
		} else {
			super.onBackPressed();
		}
    }
}
