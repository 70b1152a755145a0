// Stand-in for ExoPlayer r2.5 under the obfuscated names ExoAudioPlayer uses (no registry serves it so).
// Role: ExoPlayerFactory.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.f.h;

/** Creates players. */
public final class g_2 {
	private g_2() {
	}

	/** newSimpleInstance(RenderersFactory, TrackSelector, LoadControl). */
	public static v a(d_2 renderersFactory, h trackSelector, m loadControl) {
		return new v(renderersFactory, trackSelector, loadControl);
	}
}
