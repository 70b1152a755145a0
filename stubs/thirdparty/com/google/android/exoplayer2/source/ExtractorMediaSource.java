// Stand-in for ExoPlayer r2.5's ExtractorMediaSource (no registry serves ExoPlayer).
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

/** Media read from a URI and split by the extractors. */
public final class ExtractorMediaSource {
	private final Uri uri;

	public ExtractorMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory,
			DefaultExtractorsFactory extractorsFactory, Handler eventHandler, Object eventListener) {
		this.uri = uri;
	}

	public Uri getUri() {
		return uri;
	}
}
