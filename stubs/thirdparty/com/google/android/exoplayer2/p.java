// Stand-in for ExoPlayer r2.5 under the obfuscated names ExoAudioPlayer uses (no registry serves it so).
// Role: PlaybackParameters.
package com.google.android.exoplayer2;

/** Speed and pitch of playback. */
public final class p {
	public final float a;
	public final float b;

	public p(float speed, float pitch) {
		this.a = speed;
		this.b = pitch;
	}
}
