// Stand-in for ExoPlayer r2.5 under the obfuscated names ExoAudioPlayer uses (no registry serves it so).
// Role: DefaultExtractorsFactory.
package com.google.android.exoplayer2.c;

/** Supplies the container extractors (MP3 among them). */
public final class c_2 {
	public c_2() {
	}
}
