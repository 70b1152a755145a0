package com.velvoza.ltsb.AudioPlayer;

/**
 * Buffer sizes for the audio player's load control, in ms of media.
 */
public class BufferConfig {
	private final int minBufferMs = 15000;
	private final int maxBufferMs = 30000;
	private final int bufferForPlaybackMs = 2500;
	private final int bufferForPlaybackAfterRebufferMs = 5000;

	public BufferConfig() {
	}

	/** Media kept buffered at least. */
	public int getMinBufferMs() {
		return minBufferMs;
	}

	/** Media buffered at most. */
	public int getMaxBufferMs() {
		return maxBufferMs;
	}

	/** Media buffered before playback starts. */
	public int getBufferForPlaybackMs() {
		return bufferForPlaybackMs;
	}

	/** Media buffered before playback resumes after running dry. */
	public int getBufferForPlaybackAfterRebufferMs() {
		return bufferForPlaybackAfterRebufferMs;
	}
}
