// Stand-in for ExoPlayer r2.5's DefaultBandwidthMeter (no registry serves ExoPlayer).
package com.google.android.exoplayer2.upstream;

/** The default bandwidth meter. */
public final class DefaultBandwidthMeter implements BandwidthMeter {
	public DefaultBandwidthMeter() {
	}
}
