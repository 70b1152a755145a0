// Stands in for play-services-basement's obfuscated Preconditions (needed by
// com.google.firebase.components.o): a(x) is checkNotNull.
package com.google.android.gms.common.internal;

public final class p {
	private p() {
	}

	public static <T> T a(T reference) {
		if (reference == null) {
			throw new NullPointerException("null reference");
		}
		return reference;
	}
}
