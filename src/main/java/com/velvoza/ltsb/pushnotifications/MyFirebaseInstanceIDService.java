/*
 * Saves each refreshed Firebase registration token into the private XProtectMobile_Preferences
 * file under PushNotifications_RegistrationId, the key PushRegistrationThread later reads before
 * registering with a server.
 */
package com.velvoza.ltsb.pushnotifications;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
	@Override
	public void onTokenRefresh() {
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		getApplication().getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE).edit().putString("PushNotifications_RegistrationId", refreshedToken).commit();
	}
}
