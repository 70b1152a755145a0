// Stand-in for ExoPlayer r2.5's DefaultExtractorsFactory (no registry serves ExoPlayer).
package com.google.android.exoplayer2.extractor;

/** Supplies the container extractors (MP3 among them). */
public final class DefaultExtractorsFactory {
	public DefaultExtractorsFactory() {
	}
}
