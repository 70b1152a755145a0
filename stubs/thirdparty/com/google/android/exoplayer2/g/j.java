// Stand-in for ExoPlayer r2.5 under the obfuscated names ExoAudioPlayer uses (no registry serves it so).
// Role: DefaultBandwidthMeter.
package com.google.android.exoplayer2.g;

/** The default bandwidth meter. */
public final class j implements d {
	public j() {
	}
}
