/*
 * Receives Firebase messages, and only messages with a non-empty data payload produce a system
 * notification: the data map is turned into a NotificationPayload and handed to the shared
 * NotificationHelper with the application context. When a message also has a notification part,
 * its body is logged and nothing else happens.
 */
package com.velvoza.ltsb.pushnotifications;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	private static final String TAG = "MyFirebaseMsgService";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "From: " + remoteMessage.getFrom());

		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			Log.d(TAG, "Message data payload: " + remoteMessage.getData());

			// The payload copies only the keys it recognises from the map; missing keys leave the
			// matching fields null.
			NotificationPayload payload = new NotificationPayload(remoteMessage.getData());
			NotificationHelper.getInstance().showNotification(payload, getApplicationContext());
		}

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			Log.d(MyFirebaseMessagingService.TAG, "Message MilestoneNotification Body: " + remoteMessage.getNotification().getBody());
		}

	}

}
