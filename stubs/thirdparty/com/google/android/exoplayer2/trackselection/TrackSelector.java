// Stand-in for ExoPlayer r2.5's TrackSelector (no registry serves ExoPlayer).
package com.google.android.exoplayer2.trackselection;

/** Chooses the tracks a player renders. */
public abstract class TrackSelector {
}
