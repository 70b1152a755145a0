// Stand-in for ExoPlayer r2.5 under the obfuscated names ExoAudioPlayer uses (no registry serves it so).
// Role: TrackSelector.
package com.google.android.exoplayer2.f;

/** Chooses the tracks a player renders. */
public abstract class h {
}
