// Stand-in for ExoPlayer r2.5 under the obfuscated names ExoAudioPlayer uses (no registry serves it so).
// Role: DefaultRenderersFactory.
package com.google.android.exoplayer2;

import android.content.Context;

/** Supplies the renderers of a player; this stand-in renders nothing. */
public class d_2 {
	private final Context context;

	public d_2(Context context) {
		this.context = context;
	}

	Context getContext() {
		return context;
	}
}
