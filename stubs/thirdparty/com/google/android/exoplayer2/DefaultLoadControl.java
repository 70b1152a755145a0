// Stand-in for ExoPlayer r2.5's DefaultLoadControl (no registry serves ExoPlayer).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.upstream.DefaultAllocator;

/** Buffer limits for the player, in ms of media. */
public class DefaultLoadControl implements LoadControl {
	private final long bufferForPlaybackUs;

	public DefaultLoadControl(DefaultAllocator allocator, int minBufferMs, int maxBufferMs, long bufferForPlaybackMs,
			long bufferForPlaybackAfterRebufferMs) {
		this.bufferForPlaybackUs = bufferForPlaybackMs * 1000L;
	}

	/** Media needed before playback starts. */
	long getBufferForPlaybackUs() {
		return bufferForPlaybackUs;
	}
}
