// Stand-in for ExoPlayer r2.5's AdaptiveTrackSelection (no registry serves ExoPlayer).
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

/** A track selection that adapts to the measured bandwidth. */
public class AdaptiveTrackSelection implements TrackSelection {

	/** Creates adaptive selections using a bandwidth meter. */
	public static final class Factory implements TrackSelection.Factory {
		public Factory(BandwidthMeter bandwidthMeter) {
		}
	}
}
