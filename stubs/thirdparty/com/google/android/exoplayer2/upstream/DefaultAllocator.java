// Stand-in for ExoPlayer r2.5's DefaultAllocator (no registry serves ExoPlayer).
package com.google.android.exoplayer2.upstream;

/** Hands out buffers of a fixed size for loaded media. */
public final class DefaultAllocator {
	public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
	}
}
