/*
 * Checks a server chain against the platform default trust manager while tolerating expired,
 * not-yet-valid and path-validation failures. Any chain the default manager did not fully accept
 * goes to handleUntrusted, which does nothing here and which subclasses can override to reject it.
 * init must run before use, otherwise defaultTrustManager is null and every chain goes to
 * handleUntrusted.
 */
package com.velvoza.ltsb.connection;

import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.ServerInfo;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TrustManager implementing a trust all policy for self-signed certificates.
 */
public class ValidatingTrustManager implements X509TrustManager {

	private int checkCount = 0;
	private ServerInfo config = null;
	private String host = "";
	private X509TrustManager defaultTrustManager = null;

	protected void init(ServerInfo config, String host) {
		this.config = config;
		this.host = host;

		// If the factory lookup fails, defaultTrustManager stays null.
		TrustManagerFactory tmf = null;
		try {
			tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
		} catch (NoSuchAlgorithmException e) {
		} catch (KeyStoreException e) {
		}

		if (tmf == null) {
			return;
		}

		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				defaultTrustManager = (X509TrustManager) tm;
				break;
			}
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
		// Delegates to the default manager when there is one and accepts the client chain
		// otherwise.
		LogHelper.logDebug("TrustManager", "checkClientTrusted...");
		if (defaultTrustManager != null)
			defaultTrustManager.checkClientTrusted(arg0, arg1);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		// Set to true only when the default manager accepts the chain without throwing.
		boolean certValid = false;

		try {
			// A null or empty chain throws here, is caught below, and is thrown again as "Invalid
			// certificate!" because it has no cause.
			if (certs != null && certs.length > 0)
				certs[0].checkValidity();
			else
				throw new CertificateException("Invalid certificate!");

			if (defaultTrustManager != null) {
				defaultTrustManager.checkServerTrusted(certs, authType);
				certValid = true;
			}
		} catch (CertificateException e) {
			// expired or not yet valid certificates are tolerated
			if (!(e instanceof CertificateExpiredException) && !(e instanceof CertificateNotYetValidException)) {
				Throwable inner = e.getCause();
				// A rejection whose cause is CertPathValidatorException, such as an unknown
				// issuer, is tolerated and goes on to handleUntrusted.
				if (inner == null || !(inner instanceof CertPathValidatorException))
					throw new CertificateException("Invalid certificate!");
			}
		}

		// Reached for expired, not-yet-valid or path-rejected chains, and for every chain when no
		// default manager was found.
		if (!certValid) {
			handleUntrusted(certs);
		}
	}

	/**
	 * Hook for subclasses, which may throw CertificateException to refuse the chain. This version
	 * accepts it.
	 */
	protected void handleUntrusted(X509Certificate[] certs) throws CertificateException {

	}
}
