// Stand-in for ExoPlayer r2.5 under the obfuscated names ExoAudioPlayer uses (no registry serves it so).
// Role: AdaptiveTrackSelection (with its Factory as a_2.a_3).
package com.google.android.exoplayer2.f;

import com.google.android.exoplayer2.g.d;

/** A track selection that adapts to the measured bandwidth. */
public class a_2 implements f {

	/** Creates adaptive selections using a bandwidth meter. */
	public static final class a_3 implements f.a_2 {
		public a_3(d bandwidthMeter) {
		}
	}
}
