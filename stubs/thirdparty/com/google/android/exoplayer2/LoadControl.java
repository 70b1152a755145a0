// Stand-in for ExoPlayer r2.5's LoadControl (no registry serves ExoPlayer).
package com.google.android.exoplayer2;

/** Decides how much media is buffered before and during playback. */
public interface LoadControl {
}
