// Stand-in for ExoPlayer r2.5 under the obfuscated names ExoAudioPlayer uses (no registry serves it so).
// Role: Timeline.
package com.google.android.exoplayer2;

/** The structure of the media being played; a stream is one live window here. */
public class w {
}
