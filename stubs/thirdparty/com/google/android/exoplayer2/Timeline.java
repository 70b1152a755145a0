// Stand-in for ExoPlayer r2.5's Timeline (no registry serves ExoPlayer).
package com.google.android.exoplayer2;

/** The structure of the media being played; a stream is one live window here. */
public class Timeline {
}
