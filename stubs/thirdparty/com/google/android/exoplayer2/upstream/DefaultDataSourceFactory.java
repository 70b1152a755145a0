// Stand-in for ExoPlayer r2.5's DefaultDataSourceFactory (no registry serves ExoPlayer).
package com.google.android.exoplayer2.upstream;

import android.content.Context;

/** Creates the data sources that read media (here: the player reads over HTTP itself). */
public final class DefaultDataSourceFactory {
	public DefaultDataSourceFactory(Context context, String userAgent) {
	}
}
