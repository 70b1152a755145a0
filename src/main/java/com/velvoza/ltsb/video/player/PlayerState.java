package com.velvoza.ltsb.video.player;

/**
 * State of a segment player ({@link ForwardPlayerTask}, {@link ReversePlayerTask}).
 */
public enum PlayerState {
	/** Created, nothing shown yet. */
	UNINITIALIZED,
	/** Showing frames. */
	PLAYING,
	/** Holding the current frame. */
	PAUSED,
	/** The queue ran empty; the next segment or clip is awaited. */
	WAITING_FOR_SEGMENT,
	/** Stopped or released; the player thread has ended or is ending. */
	STOPPED
}
