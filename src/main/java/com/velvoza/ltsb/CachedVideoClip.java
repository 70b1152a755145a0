/*
 * Pairs a clip's description with a stack of bitmaps: the constructor copies every field of the
 * given VideoClipInfo, cloning the frame offsets when present, and keeps the stack itself.
 */
package com.velvoza.ltsb;

import android.graphics.Bitmap;

import java.util.Stack;

public class CachedVideoClip extends VideoClipInfo {
	private int cachedFrameCount;
	private Stack<Bitmap> frames;
	
	public CachedVideoClip(VideoClipInfo info, Stack<Bitmap> frames) {
		this.width  = info.getWidth();
		this.height  = info.getHeight();
		this.url  =info.getUrl();
		this.firstFrameTimestampUtc  = info.getFirstFrameTimestampUtc();
		this.frameCount  = info.getFrameCount();
		this.duration  = info.getDuration();
		this.offset  = info.getOffset();
		this.speed = info.getSpeed();
		this.name = info.getName();
		if (info.getFrameOffsets() != null) {
			this.frameOffsets  = info.getFrameOffsets().clone();
		}
		this.frames = frames;
		// Counted once here; later pushes or pops on the stack returned by getFrames leave this
		// count unchanged.
		cachedFrameCount = this.frames.size();
	}
	
	public Stack<Bitmap> getFrames() {
		return frames;
	}
	
	public int getCachedFrameCount() {
		return cachedFrameCount;
	}	
}
