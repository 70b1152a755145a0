// Stand-in for ExoPlayer r2.5's TrackGroupArray (no registry serves ExoPlayer).
package com.google.android.exoplayer2.source;

/** The track groups of a source. */
public final class TrackGroupArray {
}
