/*
 * Builds and posts one system notification per push payload through a stateless singleton.
 * showNotification makes sure the channel exists, has the payload resolve its localized title, and
 * builds an intent to ServerListActivity carrying the payload's ids as extras. It then takes the
 * next id from a counter in shared preferences and uses it both as the PendingIntent request code
 * and as the notification id. Finally it sets the sound and vibration defaults from the payload
 * and posts the notification.
 */
package com.velvoza.ltsb.pushnotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;

import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.ux.ServerListActivity;

public class NotificationHelper {
	private static final NotificationHelper INSTANCE = new NotificationHelper();
	private static final String TAG = NotificationHelper.class.getSimpleName();

	public static NotificationHelper getInstance() {
		return INSTANCE;
	}

	private NotificationHelper() {
	}

	/**
	 * Runs on every notification; on API 26+ creating a channel that already exists with the same
	 * id leaves it unchanged. The id must match the one passed to Notification.Builder below.
	 */
	private void createNotificationChannel(Context context) {
		// Create the NotificationChannel, only on API 26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			LogHelper.logDebug(TAG, "Creating notification channel");

			String name = context.getString(R.string.channel_name);
			String description = context.getString(R.string.channel_description);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel("MilestoneNotificationChannel", name, importance);
			channel.setDescription(description);
			// Register the channel with the system
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
			}
		}
	}

	/**
	 * Generates a notification with the correct information for the notification payload
	 *
	 * @param payload - the information needed to create a notification
	 * @param context - the application context to request resources from
	 */
	public void showNotification(NotificationPayload payload, Context context) {
		createNotificationChannel(context);

		// After this call, getTitleLocKey returns the localized title text rather than the
		// resource key, and that text is used as the ticker and the title.
		payload.resolveTitle(context);
		Intent notificationIntent = new Intent(context, ServerListActivity.class);
		// If ServerListActivity is already on top of the task it is reused and receives the
		// intent; any activities above an existing instance are cleared.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra("com.velvoza.InvokedFromPush", true);

		notificationIntent.putExtra("sourceType", payload.getSourceType());
		notificationIntent.putExtras(payload.toBundle());

		SharedPreferences settings = context.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
		// The counter starts at 0, so the first id is 1. It resets before reaching
		// Integer.MAX_VALUE, so the increment never overflows. For example, a stored 5 becomes 6.
		int pushNotificationsId = settings.getInt("PushNotifications.Id", 0);
		if (pushNotificationsId >= Integer.MAX_VALUE - 10)
			pushNotificationsId = 0;
		pushNotificationsId++;
		// apply() updates the in-memory preferences at once, so the next call in this process sees
		// the new value even before the disk write finishes.
		settings.edit().putInt("PushNotifications.Id", pushNotificationsId).apply();

		// A distinct request code per notification keeps each PendingIntent separate. Otherwise
		// FLAG_UPDATE_CURRENT would overwrite the extras of an earlier intent that matches this
		// one, because matching ignores extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, pushNotificationsId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


		Notification notification;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notification = new Notification.Builder(context, "MilestoneNotificationChannel")
					.setSmallIcon(R.drawable.icon_home)
					.setTicker(payload.getTitleLocKey())
					.setWhen(System.currentTimeMillis())
					.setContentTitle(payload.getTitleLocKey())
					.setContentText(payload.getSubtitle())
					.setContentIntent(contentIntent)
					.build();
		} else {
			notification = new Notification.Builder(context)
					.setSmallIcon(R.drawable.icon_home)
					.setTicker(payload.getTitleLocKey())
					.setWhen(System.currentTimeMillis())
					.setContentTitle(payload.getTitleLocKey())
					.setContentText(payload.getSubtitle())
					.setContentIntent(contentIntent)
					.build();
		}

		// The notification is removed once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;


		String playSound = payload.getSound();
		// Only the exact value "1" turns sound on; a missing value or any other value leaves it
		// off. Vibration below follows the same rule.
		if (playSound != null && playSound.equals("1")) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		String vibrate = payload.getVibrate();
		if (vibrate != null && vibrate.equals("1")) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		String serverid = payload.getServerId();
		LogHelper.logDebug(TAG, "serverId: " + serverid);

		if (payload.getSourceType() == null || payload.getSourceType().isEmpty()) {
			LogHelper.logDebug(TAG, "notification source type: undefined");

		} else {
			// The parsed value is only logged. A non-numeric sourceType throws
			// NumberFormatException here, before anything is posted.
			int sourceType = Integer.valueOf(payload.getSourceType());
			LogHelper.logDebug(TAG, "notification source type: " + sourceType);
		}

		// A payload without a server id always gets sound and vibration, whatever its sound and
		// vibrate values say.
		if (serverid == null) {
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		LogHelper.logDebug(TAG, "Push notifications id: " + pushNotificationsId);

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		// Because every call gets a new id, earlier notifications stay in the shade instead of
		// being replaced.
		notificationManager.notify(pushNotificationsId, notification);

	}
}
