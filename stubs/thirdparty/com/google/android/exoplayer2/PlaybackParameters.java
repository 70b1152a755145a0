// Stand-in for ExoPlayer r2.5's PlaybackParameters (no registry serves ExoPlayer).
package com.google.android.exoplayer2;

/** Speed and pitch of playback. */
public final class PlaybackParameters {
	public final float speed;
	public final float pitch;

	public PlaybackParameters(float speed, float pitch) {
		this.speed = speed;
		this.pitch = pitch;
	}
}
