// Stand-in for ExoPlayer r2.5 under the obfuscated names ExoAudioPlayer uses (no registry serves it so).
// Role: Util.
package com.google.android.exoplayer2.h;

import android.content.Context;
import android.os.Build;

/** Helpers. */
public final class v {
	private v() {
	}

	/** getUserAgent: "<application name>/<version> (Linux;Android <release>) ExoPlayerLib/2.5". */
	public static String a(Context context, String applicationName) {
		String version;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			version = "?";
		}
		return applicationName + "/" + version + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/2.5";
	}
}
