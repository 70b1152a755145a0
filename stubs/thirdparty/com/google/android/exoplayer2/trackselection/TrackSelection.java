// Stand-in for ExoPlayer r2.5's TrackSelection (no registry serves ExoPlayer).
package com.google.android.exoplayer2.trackselection;

/** A selection of tracks of one group. */
public interface TrackSelection {
	/** Creates track selections. */
	interface Factory {
	}
}
