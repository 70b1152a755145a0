// Stand-in for ExoPlayer r2.5 under the obfuscated names ExoAudioPlayer uses (no registry serves it so).
// Role: LoadControl.
package com.google.android.exoplayer2;

/** Decides how much media is buffered before and during playback. */
public interface m {
}
