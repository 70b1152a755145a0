// Stand-in for ExoPlayer r2.5 under the obfuscated names ExoAudioPlayer uses (no registry serves it so).
// Role: DefaultDataSourceFactory.
package com.google.android.exoplayer2.g;

import android.content.Context;

/** Creates the data sources that read media (here: the player reads over HTTP itself). */
public final class l {
	public l(Context context, String userAgent) {
	}
}
