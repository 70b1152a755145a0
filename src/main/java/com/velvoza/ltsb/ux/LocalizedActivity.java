/*
 * Keeps the application's current-activity record and locale in step with the activity lifecycle.
 * On resume it either restarts the app and finishes itself, when the application reports a reset
 * is needed, or registers itself as the current activity. On pause and destroy it unregisters, and
 * configuration changes reapply the locale before the parent handles them.
 */
package com.velvoza.ltsb.ux;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.velvoza.ltsb.MainApplication;

import java.util.Locale;

public class LocalizedActivity extends AppCompatActivity {
	private MainApplication application = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assigned here so that onResume, onPause and onDestroy can use it.
		application = (MainApplication) getApplicationContext();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (application != null && application.needsReset()) {
			application.restartApp(this);
			this.finish();
		} else {
			application.setCurrentActivity(this);
		}
	}

	@Override
	protected void onPause() {
		canEnable();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		canEnable();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		((MainApplication) getApplication()).applyLocale((Locale) null);

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Clears the record only if it still points at this activity, so an activity that registered
	 * itself later stays registered when this one's onPause or onDestroy runs afterwards.
	 */
	private void canEnable() {
		if (this.equals(application.getCurrentActivity())) {
			application.setCurrentActivity((Activity) null);
		}
	}
}
