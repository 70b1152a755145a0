// Stand-in for ExoPlayer r2.5 under the obfuscated names ExoAudioPlayer uses (no registry serves it so).
// Role: DefaultAllocator.
package com.google.android.exoplayer2.g;

/** Hands out buffers of a fixed size for loaded media. */
public final class i {
	public i(boolean trimOnReset, int individualAllocationSize) {
	}
}
