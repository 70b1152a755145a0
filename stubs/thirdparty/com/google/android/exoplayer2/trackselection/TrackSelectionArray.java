// Stand-in for ExoPlayer r2.5's TrackSelectionArray (no registry serves ExoPlayer).
package com.google.android.exoplayer2.trackselection;

/** The track selections of a player, one per renderer. */
public final class TrackSelectionArray {
}
