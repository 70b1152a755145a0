// Stand-in for ExoPlayer r2.5 under the obfuscated names ExoAudioPlayer uses (no registry serves it so).
// Role: DefaultTrackSelector.
package com.google.android.exoplayer2.f;

/** The default track selector, creating selections with the given factory. */
public class c extends h {
	public c(f.a_2 selectionFactory) {
	}
}
