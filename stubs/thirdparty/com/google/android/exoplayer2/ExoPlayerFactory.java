// Stand-in for ExoPlayer r2.5's ExoPlayerFactory (no registry serves ExoPlayer).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.TrackSelector;

/** Creates players. */
public final class ExoPlayerFactory {
	private ExoPlayerFactory() {
	}

	public static SimpleExoPlayer newSimpleInstance(DefaultRenderersFactory renderersFactory, TrackSelector trackSelector,
			LoadControl loadControl) {
		return new SimpleExoPlayer(renderersFactory, trackSelector, loadControl);
	}
}
