// Stands in for the maker's SDK (com.velvoza.xpmobilesdk), written from the app's callers.
package com.velvoza.xpmobilesdk.communication;

import com.velvoza.ltsb.connection.HttpTransport;

import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.io.InputStream;

/** A stream transport over plain HTTP: the app's HttpTransport in binary mode (2). */
public class PlainStreamTransport<T extends HttpTransport> implements StreamTransport {
	protected final T transport;
	private final HttpParams params;

	@SuppressWarnings("unchecked")
	public PlainStreamTransport(String host, int port, String path) throws IOException {
		this((T) new Http(host, port, path));
	}

	protected PlainStreamTransport(T transport) throws IOException {
		if (transport == null) throw new IOException("No transport");
		this.transport = transport;
		this.params = ((Timed) transport).params();
	}

	public void setConnectTimeout(int ms) {
		HttpConnectionParams.setConnectionTimeout(params, ms);
	}

	public void setReadTimeout(int ms) {
		HttpConnectionParams.setSoTimeout(params, ms);
	}

	@Override
	public int send(byte[] packet) {
		return transport.sendBytes(packet);
	}

	@Override
	public int sendFrame(byte[] packet) {
		return transport.sendBytes(packet);
	}

	@Override
	public InputStream getInputStream() {
		return transport.openStream();
	}

	@Override
	public void readResponse() throws IOException {
		transport.openStream();
	}

	@Override
	public void close() throws IOException {
		transport.save();
	}

	/** Gives the stream transports the timeouts of the wrapped transport. */
	interface Timed {
		HttpParams params();
	}

	private static class Http extends HttpTransport implements Timed {
		Http(String host, int port, String path) {
			super(host, port, path, 2);
		}

		@Override
		public HttpParams params() {
			return httpParams;
		}
	}
}
