// Stand-in for ExoPlayer r2.5's DefaultTrackSelector (no registry serves ExoPlayer).
package com.google.android.exoplayer2.trackselection;

/** The default track selector, creating selections with the given factory. */
public class DefaultTrackSelector extends TrackSelector {
	public DefaultTrackSelector(TrackSelection.Factory selectionFactory) {
	}
}
