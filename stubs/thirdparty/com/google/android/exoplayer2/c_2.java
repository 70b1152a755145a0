// Stand-in for ExoPlayer r2.5 under the obfuscated names ExoAudioPlayer uses (no registry serves it so).
// Role: DefaultLoadControl.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.g.i;

/** Buffer limits for the player, in ms of media. */
public class c_2 implements m {
	private final i allocator;
	private final long minBufferUs;
	private final long maxBufferUs;
	private final long bufferForPlaybackUs;
	private final long bufferForPlaybackAfterRebufferUs;

	public c_2(i allocator, int minBufferMs, int maxBufferMs, long bufferForPlaybackMs,
			long bufferForPlaybackAfterRebufferMs) {
		this.allocator = allocator;
		this.minBufferUs = minBufferMs * 1000L;
		this.maxBufferUs = maxBufferMs * 1000L;
		this.bufferForPlaybackUs = bufferForPlaybackMs * 1000L;
		this.bufferForPlaybackAfterRebufferUs = bufferForPlaybackAfterRebufferMs * 1000L;
	}

	i getAllocator() {
		return allocator;
	}

	long getMinBufferUs() {
		return minBufferUs;
	}

	long getMaxBufferUs() {
		return maxBufferUs;
	}

	/** Media needed before playback starts (rebuffering: after a stall). */
	long getBufferForPlaybackUs(boolean rebuffering) {
		return rebuffering ? bufferForPlaybackAfterRebufferUs : bufferForPlaybackUs;
	}
}
