// Stand-in for ExoPlayer r2.5 under the obfuscated names ExoAudioPlayer uses (no registry serves it so).
// Role: TrackGroupArray.
package com.google.android.exoplayer2.source;

/** The track groups of a source. */
public final class l {
}
