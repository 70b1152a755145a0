// Stand-in for ExoPlayer r2.5 under the obfuscated names ExoAudioPlayer uses (no registry serves it so).
// Role: TrackSelection (with its Factory as f.a_2).
package com.google.android.exoplayer2.f;

/** A selection of tracks of one group. */
public interface f {
	/** Creates track selections. */
	interface a_2 {
	}
}
