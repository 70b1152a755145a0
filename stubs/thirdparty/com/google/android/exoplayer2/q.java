// Stand-in for ExoPlayer r2.5 under the obfuscated names ExoAudioPlayer uses (no registry serves it so).
// Role: Player (with its EventListener as q.a_2).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.f.g;
import com.google.android.exoplayer2.source.l;

/** A media player. Playback states: 1 idle, 2 buffering, 3 ready, 4 ended. */
public interface q {
	int STATE_IDLE = 1;
	int STATE_BUFFERING = 2;
	int STATE_READY = 3;
	int STATE_ENDED = 4;

	/** Player events, delivered on the thread that created the player (if it has a looper). */
	interface a_2 {
		/** Timeline changed. */
		void a(w timeline, Object manifest);

		/** Tracks changed. */
		void a(l trackGroups, g trackSelections);

		/** Loading started or stopped. */
		void a(boolean isLoading);

		/** playWhenReady or the playback state changed. */
		void a(boolean playWhenReady, int playbackState);

		/** Repeat mode changed. */
		void a(int repeatMode);

		/** Playback failed. */
		void a(e_2 error);

		/** Position discontinuity. */
		void a();

		/** Playback parameters changed. */
		void a(p parameters);
	}
}
