// Stands in for the maker's SDK (com.velvoza.xpmobilesdk), written from the app's callers.
package com.velvoza.xpmobilesdk;

import android.content.Context;

import com.velvoza.xpmobilesdk.events.CertificateValidator;
import com.velvoza.xpmobilesdk.events.ResponseListener;
import com.velvoza.xpmobilesdk.events.ResultListener;

import java.net.URL;

import javax.net.ssl.X509TrustManager;

/** A connection attempt to one address of a server; once connected it is the app's command channel. */
public class Communicator extends SdkClient {

	/**
	 * @param deviceId    this device's id, sent with Connect
	 * @param keyExchange whether Connect exchanges a Diffie-Hellman key (then LogIn travels encrypted)
	 */
	public Communicator(Context context, URL serverUrl, String alias, CertificateValidator validator, String deviceId,
			boolean keyExchange) {
		super(serverUrl, alias, validator, deviceId, keyExchange);
	}

	/** Keeps the HTTP connection alive between commands. */
	public void setEnabled(boolean enabled) {
		setKeepAlive(enabled);
	}

	/** The trust manager checking this server (shared with the app's ServerClient). */
	public X509TrustManager getSessionId() {
		return getTrustManager();
	}

	/** Sends Connect; the reply carries ConnectionId, PublicKey, ServerId and the server item with its addresses. */
	public void connect(ResultListener ok, ResponseListener error) {
		sendConnect(ok, error);
	}

	public void disconnect() {
		close();
	}
}
