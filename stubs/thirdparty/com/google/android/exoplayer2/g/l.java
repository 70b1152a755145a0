// Stand-in for ExoPlayer r2.5 under the obfuscated names ExoAudioPlayer uses (no registry serves it so).
// Role: DefaultDataSourceFactory.
package com.google.android.exoplayer2.g;

import android.content.Context;

/** Creates the data sources that read media (here: over HTTP with the given user agent). */
public final class l {
	private final Context context;
	private final String userAgent;

	public l(Context context, String userAgent) {
		this.context = context;
		this.userAgent = userAgent;
	}

	public String getUserAgent() {
		return userAgent;
	}
}
