/*
 * Checks a server chain in up to three steps. First the leaf certificate's validity dates are
 * checked. Then the chain goes to the platform's default X509 trust manager, if one was found.
 * Finally, when a host name was given, the leaf's issuer CN must contain "GlobalSign" and its
 * subject CN must contain that host name. Any failing step throws CertificateException.
 */
package com.velvoza.ltsb.connection;

import com.velvoza.ltsb.ConnectionManager;
import com.velvoza.ltsb.LogHelper;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TrustManager implementing a specific trust policy for connecting to GlobalSign servers.
 */
public class GlobalSignTrustManager implements X509TrustManager {

	private String hostName = null;
	private X509TrustManager defaultTrustManager = null;

	/**
	 * If the factory cannot be created, defaultTrustManager stays null and the platform check is
	 * skipped for every chain.
	 */
	public GlobalSignTrustManager(String hostName) {
		this.hostName = hostName;

		TrustManagerFactory tmf = null;
		try {
			tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the system's default trusted CAs.
			tmf.init((KeyStore) null);
		} catch (NoSuchAlgorithmException e) {
		} catch (KeyStoreException e) {
		}

		if (tmf == null) {
			return;
		}

		// The first X509TrustManager the factory offers is used.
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
	public void checkClientTrusted(X509Certificate[] arg0, String arg1) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		LogHelper.logDebug(GlobalSignTrustManager.class.getName(), "Check certificate...");
		// Expects at least one certificate, and throws CertificateExpiredException or
		// CertificateNotYetValidException when the leaf is out of date.
		certs[0].checkValidity();

		if (defaultTrustManager != null)
			defaultTrustManager.checkServerTrusted(certs, authType);

		if (hostName != null) {
			final String cnIssuer = "CN";
			final String issuerCN = "GlobalSign";

			// Takes the CN attribute from the parsed issuer distinguished name. The match is a
			// substring test, so an issuer CN such as "GlobalSign Example CA" passes.
			Map<?, ?> fields = ConnectionManager.parseDistinguishedName(certs[0].getIssuerDN().getName());
			String issuer = (String) fields.get(cnIssuer);
			if (issuer == null || !issuer.contains(issuerCN))
				throw new CertificateException("Invalid certificate!");

			fields = ConnectionManager.parseDistinguishedName(certs[0].getSubjectDN().getName());
			String subject = (String) fields.get(cnIssuer);
			// Also a substring test, so a subject CN of "*.example.com" passes for host
			// "example.com".
			if (subject == null || !subject.contains(hostName))
				throw new CertificateException("Invalid certificate!");
		}
	}

}
