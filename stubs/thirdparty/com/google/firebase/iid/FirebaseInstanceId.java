// Stands in for Firebase's FirebaseInstanceId (old firebase-iid API). There is no cloud here: the
// instance token is made on this device the first time it is asked for and kept for the process.
// d() is the obfuscated internal call the app makes to have the token created.
package com.google.firebase.iid;

import java.security.SecureRandom;

import android.util.Base64;

public class FirebaseInstanceId {
	private static FirebaseInstanceId instance;

	private String token;

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) {
			instance = new FirebaseInstanceId();
		}
		return instance;
	}

	public synchronized String getToken() {
		if (token == null) {
			byte[] bytes = new byte[32];
			new SecureRandom().nextBytes(bytes);
			token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		}
		return token;
	}

	public void d() {
		getToken();
	}
}
