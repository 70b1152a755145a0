// Stand-in for ExoPlayer r2.5 under the obfuscated names ExoAudioPlayer uses (no registry serves it so).
// Role: DefaultLoadControl.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.g.i;

/** Buffer limits for the player, in ms of media. */
public class c_2 implements m {
	private final long bufferForPlaybackUs;

	public c_2(i allocator, int minBufferMs, int maxBufferMs, long bufferForPlaybackMs,
			long bufferForPlaybackAfterRebufferMs) {
		this.bufferForPlaybackUs = bufferForPlaybackMs * 1000L;
	}

	/** Media needed before playback starts. */
	long getBufferForPlaybackUs() {
		return bufferForPlaybackUs;
	}
}
