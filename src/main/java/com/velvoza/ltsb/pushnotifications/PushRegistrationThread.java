/*
 * Registers the device's push token with the currently connected server on a background thread.
 * run checks, in order, that push is not disabled, is switched on in preferences, has a current
 * server, and that this server has a push registration; it stops at the first check that fails.
 * The token comes from the preferences key MyFirebaseInstanceIDService writes. If that token is
 * absent, the thread waits once for 3.5 seconds and tries again before giving up.
 */
package com.velvoza.ltsb.pushnotifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvoza.ltsb.ConnectionManager;
import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.ServerInfo;

public class PushRegistrationThread extends Thread {

	private MainApplication app = null;

	public PushRegistrationThread(MainApplication app) {
		super();
		this.app = app;
		setName("Thread for registering for push notifications");
	}

	@Override
	public void run() {
		try {
			if (app.isPushDisabled()) {
				LogHelper.logDebug("PushNotificationsThread", "Push notifications not supported.");
				return;
			}

			SharedPreferences settings = app.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
			// When the setting has never been stored, push counts as enabled.
			boolean pushNotificationsEnabled = settings.getBoolean("PushNotifications", true);
			if (!pushNotificationsEnabled) {
				LogHelper.logDebug("PushNotificationsThread", "Push notifications not enabled.");
				return;
			}

			ServerInfo currentServerInfo = ConnectionManager.getCurrentServer();
			if (currentServerInfo == null) {
				LogHelper.logDebug("PushNotificationsThread", "No connected server info.");
				return;
			}

			if (!currentServerInfo.hasPushRegistration()) {
				LogHelper.logWarning("PushNotificationsThread", "No push notifications registration.");
				return;
			}

			String token = settings.getString("PushNotifications_RegistrationId", null);
			if (token == null) {
				try {
					// The token may arrive shortly after startup, so the thread waits once before
					// checking again.
					sleep(3500);
				} catch (InterruptedException e) {
					// On interruption the thread still re-reads the token below instead of
					// stopping.
					LogHelper.logInfo("PushNotificationsThread", "Wating for token has been interrupted");
				}
				token = settings.getString("PushNotifications_RegistrationId", null);
				if (token == null) {
					LogHelper.logError("PushNotificationsThread", "No device token. Device is not registered for push notifications.");
					return;
				}
			}

			LogHelper.logDebug("PushNotificationsThread", "Register device for push notifications...");
			app.registerPush(token, currentServerInfo);

		} catch (Exception e) {
			LogHelper.logError("PushNotificationsThread", "Error while running registration for Push notification");
		}
	}
}
