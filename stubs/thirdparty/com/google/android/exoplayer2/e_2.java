// Stand-in for ExoPlayer r2.5 under the obfuscated names ExoAudioPlayer uses (no registry serves it so).
// Role: ExoPlaybackException.
package com.google.android.exoplayer2;

/** A failure while loading or playing. */
public final class e_2 extends Exception {
	public e_2(Throwable cause) {
		super(cause);
	}
}
