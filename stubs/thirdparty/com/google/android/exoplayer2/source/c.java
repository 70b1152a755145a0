// Stand-in for ExoPlayer r2.5 under the obfuscated names ExoAudioPlayer uses (no registry serves it so).
// Role: ExtractorMediaSource.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.g.l;

/** Media read from a URI and split by the extractors. */
public final class c {
	private final Uri uri;

	public c(Uri uri, l dataSourceFactory, com.google.android.exoplayer2.c.c_2 extractorsFactory, Handler eventHandler,
			Object eventListener) {
		this.uri = uri;
	}

	public Uri getUri() {
		return uri;
	}
}
