/*
 * Robolectric test that starts the app from its package's launcher intent and checks the first
 * screen: it is the server list, one row's title equals the demo server's name, and it has already
 * started the welcome screen. launch loads the activity class named by that intent, runs it to
 * resumed and drains the main looper before the assertions read views.
 */
package com.velvoza.ltsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@SuppressWarnings("unchecked")
	static Activity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launch intent names its activity only as a string, so the class is loaded by name
		// and cast unchecked.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void launcherShowsServerListWithDemoServer() throws Exception {
		Activity activity = launch();
		assertEquals("com.velvoza.ltsb.ux.ServerListActivity", activity.getClass().getName());
		ListView list = activity.findViewById(android.R.id.list);
		assertTrue(list.getAdapter().getCount() >= 1);
		String demoName = activity.getString(R.string.demo_server_name);
		boolean found = false;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built through the adapter, which does not depend on the ListView having
			// laid out children.
			android.view.View row = list.getAdapter().getView(i, null, list);
			TextView name = row.findViewById(R.id.title);
			if (name != null && demoName.equals(name.getText().toString()))
				found = true;
		}
		assertTrue("demo server row", found);
		// a fresh start with no server of the user's shows the welcome screen first
		Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals("com.velvoza.ltsb.ux.WelcomeScreenActivity", next.getComponent().getClassName());
	}
}
