// Stand-in for ExoPlayer r2.5's Player (no registry serves ExoPlayer).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.source.TrackGroupArray;

/** A media player. Playback states: 1 idle, 2 buffering, 3 ready, 4 ended. */
public interface Player {
	int STATE_IDLE = 1;
	int STATE_BUFFERING = 2;
	int STATE_READY = 3;
	int STATE_ENDED = 4;

	/** Player events, delivered on the thread that created the player (if it has a looper). */
	interface EventListener {
		/** Timeline changed. */
		void onTimelineChanged(Timeline timeline, Object manifest);

		/** Tracks changed. */
		void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

		/** Loading started or stopped. */
		void onLoadingChanged(boolean isLoading);

		/** playWhenReady or the playback state changed. */
		void onPlayerStateChanged(boolean playWhenReady, int playbackState);

		/** Repeat mode changed. */
		void onRepeatModeChanged(int repeatMode);

		/** Playback failed. */
		void onPlayerError(ExoPlaybackException error);

		/** Position discontinuity. */
		void onPositionDiscontinuity();

		/** Playback parameters changed. */
		void onPlaybackParametersChanged(PlaybackParameters parameters);
	}
}
