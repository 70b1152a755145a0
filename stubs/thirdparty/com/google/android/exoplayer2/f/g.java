// Stand-in for ExoPlayer r2.5 under the obfuscated names ExoAudioPlayer uses (no registry serves it so).
// Role: TrackSelectionArray.
package com.google.android.exoplayer2.f;

/** The track selections of a player, one per renderer. */
public final class g {
}
