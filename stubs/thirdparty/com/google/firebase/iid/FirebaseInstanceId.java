// Stands in for Firebase's FirebaseInstanceId (old firebase-iid API). There is no cloud here: one
// instance per app, whose token is made on this device the first time it is asked for (the app's
// start asks, through getToken()). As the library does with a new token, the token is handed to the app's
// instance-ID service (the service declared for com.google.firebase.INSTANCE_ID_EVENT); this
// stand-in runs that service itself, as the system runs a started service, since nothing else
// runs one here.
package com.google.firebase.iid;

import java.security.SecureRandom;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Base64;

public class FirebaseInstanceId {
	private static FirebaseInstanceId instance;

	private final Application app;
	private String token;

	private FirebaseInstanceId(Application app) {
		this.app = app;
	}

	public static synchronized FirebaseInstanceId getInstance() {
		Application app = ActivityThread.currentApplication();
		if (instance == null || instance.app != app) {
			instance = new FirebaseInstanceId(app);
		}
		return instance;
	}

	public synchronized String getToken() {
		if (token == null) {
			byte[] bytes = new byte[32];
			new SecureRandom().nextBytes(bytes);
			token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
			if (app != null) {
				deliver(app);
			}
		}
		return token;
	}

	/** Creates the app's instance-ID service and hands it the token event. */
	private static void deliver(Application app) {
		Intent event = new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentServices(event, 0)) {
			try {
				FirebaseInstanceIdService service = (FirebaseInstanceIdService) Class.forName(info.serviceInfo.name)
						.getDeclaredConstructor().newInstance();
				service.attach(app, null, info.serviceInfo.name, null, app, null);
				service.onCreate();
				service.onStartCommand(event, 0, 1);
				service.onDestroy();
			} catch (ReflectiveOperationException | ClassCastException e) {
				// not a service of this library
			}
		}
	}
}
