// Stands in for the maker's SDK (com.velvoza.xpmobilesdk), written from the app's callers.
package com.velvoza.xpmobilesdk.communication;

import com.velvoza.ltsb.connection.HttpsTransport;

import org.apache.http.params.HttpParams;

import java.io.IOException;

import javax.net.ssl.X509TrustManager;

/** A stream transport over HTTPS: the app's HttpsTransport in binary mode (2), checking the server with the given trust manager. */
public class KeyedStreamTransport extends PlainStreamTransport<HttpsTransport> {
	public KeyedStreamTransport(String host, int port, String path, X509TrustManager trustManager) throws IOException {
		super(new Https(host, port, path, trustManager));
	}

	private static class Https extends HttpsTransport implements Timed {
		Https(String host, int port, String path, X509TrustManager trustManager) {
			super(host, port, path, 2, trustManager);
		}

		@Override
		public HttpParams params() {
			return httpParams;
		}
	}
}
