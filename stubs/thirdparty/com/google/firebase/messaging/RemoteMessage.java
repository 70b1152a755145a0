// Stands in for Firebase Cloud Messaging's RemoteMessage: a message delivered as a Bundle, with the
// sender in "from", the notification part in "gcm.notification.*" keys and every other string
// extra as data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	private final Bundle bundle;
	private Map<String, String> data;

	public RemoteMessage(Bundle bundle) {
		this.bundle = bundle != null ? bundle : new Bundle();
	}

	public String getFrom() {
		return bundle.getString("from");
	}

	public Map<String, String> getData() {
		if (data == null) {
			Map<String, String> d = new HashMap<String, String>();
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				if (value instanceof String && !key.equals("from") && !key.startsWith("google.")
						&& !key.startsWith("gcm.") && !key.equals("collapse_key")) {
					d.put(key, (String) value);
				}
			}
			data = d;
		}
		return data;
	}

	public Notification getNotification() {
		if (bundle.getString("gcm.notification.body") == null && bundle.getString("gcm.notification.title") == null) {
			return null;
		}
		return new Notification(bundle);
	}

	public static class Notification {
		private final String body;

		Notification(Bundle bundle) {
			body = bundle.getString("gcm.notification.body");
		}

		public String getBody() {
			return body;
		}
	}
}
