// Stand-in for ExoPlayer r2.5's BandwidthMeter (no registry serves ExoPlayer).
package com.google.android.exoplayer2.upstream;

/** Estimates the available bandwidth. */
public interface BandwidthMeter {
}
