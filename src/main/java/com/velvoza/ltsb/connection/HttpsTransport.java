/*
 * Switches the transport to HTTPS on the same host and port, using a TLS socket factory whose
 * SSLContext trusts through the supplied X509TrustManager. The constructor replaces host, installs
 * a thread-safe connection manager and rebuilds the client so requests go through it. sendEntity
 * turns TLS and certificate failures into numeric codes for the caller.
 */
package com.velvoza.ltsb.connection;

import com.velvoza.ltsb.LogHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpsTransport extends HttpTransport {
	
	private X509TrustManager trustManager = null;

	@Override
	protected int sendEntity(HttpEntity entity) {
		try {
			return executePost(entity);
		} catch (Exception e) {
			Throwable innerException = e.getCause();
			LogHelper.logWarning(logTag, "Exception while sending request!: " + e.getMessage());
			int errorCode = 9998;
			if (e instanceof SSLHandshakeException) {
				errorCode = 1010;
				if ("Rejected!".equals(e.getMessage()))
					errorCode = 1011;
			}

			if ((innerException instanceof CertificateNotYetValidException) || (innerException instanceof CertificateExpiredException))
				errorCode = 1014;

			if (innerException instanceof CertificateException) {
				if ("Rejected!".equals(innerException.getMessage()))
					return 1011;

				if ("Invalid certificate!".equals(innerException.getMessage()))
					return 1012;
			}

			return errorCode;
		}
	}

	/**
	 * Creates TLS sockets for the https scheme; its SSLContext is built on the first socket
	 * request and reused afterwards.
	 */
	public class TlsSocketFactory implements LayeredSocketFactory {

		private SSLContext createSslContext() throws IOException {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				// Only trustManager decides which server chains pass; default key managers and
				// random source are used.
				context.init(null, new TrustManager[] { trustManager }, null);
				return context;
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			}
		}

		private SSLContext sslContext = null;

		private SSLContext getSslContext() throws IOException {
			if (sslContext == null)
				sslContext = createSslContext();
			return sslContext;
		}

		@Override
		public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
			InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
			SSLSocket sslSock = (SSLSocket) (sock != null ? sock : createSocket());

			// Binds locally only when an address or a positive port is given; a negative port
			// becomes 0, letting the system choose.
			if ((localAddress != null) || (localPort > 0)) {
				if (localPort < 0)
					localPort = 0;
				InetSocketAddress bindAddress = new InetSocketAddress(localAddress, localPort);
				sslSock.bind(bindAddress);
			}

			// Connect and read timeouts come from HttpParams, 10 s and 12 s as set by
			// HttpTransport.
			sslSock.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));
			sslSock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			return sslSock;
		}

		@Override
		public Socket createSocket() throws IOException {
			return getSslContext().getSocketFactory().createSocket();
		}

		@Override
		public Socket createSocket(Socket sock, String host, int port, boolean autoClose) throws IOException {
			return getSslContext().getSocketFactory().createSocket(sock, host, port, autoClose);
		}

		@Override
		public boolean equals(Object o) {
			// Every instance compares equal to any other, matching the class-based hashCode.
			return o != null && o.getClass().equals(TlsSocketFactory.class);
		}

		@Override
		public int hashCode() {
			return TlsSocketFactory.class.hashCode();
		}

		@Override
		public boolean isSecure(Socket socket) {
			return true;
		}
	}

	public HttpsTransport(String serverUrl, int port, String path, int mode, X509TrustManager checker) {
		super(serverUrl, port, path, mode);
		trustManager = checker;
		logTag = HttpsTransport.class.getSimpleName();

		// Replaces the http host set by the superclass constructor, which has already built a
		// plain client.
		host = new HttpHost(serverUrl, port, "https");

		SchemeRegistry registry = new SchemeRegistry();
	    registry.register(new Scheme("https", new TlsSocketFactory(), port));

	    connectionManager = new ThreadSafeClientConnManager(httpParams, registry);
	    // Rebuilds the client so it uses the new connection manager and its https scheme.
	    createClient();
	}
}
