// Stand-in for ExoPlayer r2.5 under the obfuscated names ExoAudioPlayer uses (no registry serves it so).
// Role: DefaultRenderersFactory.
package com.google.android.exoplayer2;

import android.content.Context;

/** Supplies the renderers of a player; this stand-in renders nothing. */
public class d_2 {
	public d_2(Context context) {
	}
}
