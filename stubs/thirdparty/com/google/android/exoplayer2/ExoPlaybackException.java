// Stand-in for ExoPlayer r2.5's ExoPlaybackException (no registry serves ExoPlayer).
package com.google.android.exoplayer2;

/** A failure while loading or playing. */
public final class ExoPlaybackException extends Exception {
	public ExoPlaybackException(Throwable cause) {
		super(cause);
	}
}
