// Stand-in for ExoPlayer r2.5's Util (no registry serves ExoPlayer).
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;

/** Helpers. */
public final class Util {
	private Util() {
	}

	/** "<application name>/<version> (Linux;Android <release>) ExoPlayerLib/2.5". */
	public static String getUserAgent(Context context, String applicationName) {
		String version;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			version = "?";
		}
		return applicationName + "/" + version + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/2.5";
	}
}
