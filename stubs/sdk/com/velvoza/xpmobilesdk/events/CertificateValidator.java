// Stands in for the maker's SDK (com.velvoza.xpmobilesdk), written from the app's callers.
package com.velvoza.xpmobilesdk.events;

import java.security.cert.X509Certificate;

/** Asked by the SDK's trust manager about a server certificate chain that no trusted authority signed. */
public interface CertificateValidator {
	enum ValidationResult { REJECTED, CONTINUED }

	ValidationResult validate(X509Certificate[] chain);
}
