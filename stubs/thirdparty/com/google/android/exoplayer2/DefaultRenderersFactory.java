// Stand-in for ExoPlayer r2.5's DefaultRenderersFactory (no registry serves ExoPlayer).
package com.google.android.exoplayer2;

import android.content.Context;

/** Supplies the renderers of a player; this stand-in renders nothing. */
public class DefaultRenderersFactory {
	public DefaultRenderersFactory(Context context) {
	}
}
