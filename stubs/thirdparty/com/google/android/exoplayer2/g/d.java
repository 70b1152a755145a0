// Stand-in for ExoPlayer r2.5 under the obfuscated names ExoAudioPlayer uses (no registry serves it so).
// Role: BandwidthMeter.
package com.google.android.exoplayer2.g;

/** Estimates the available bandwidth. */
public interface d {
}
