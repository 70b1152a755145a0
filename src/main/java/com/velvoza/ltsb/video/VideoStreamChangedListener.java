package com.velvoza.ltsb.video;

/**
 * Told by a live video view when the stream it receives switches between segmented video and
 * single JPEG frames, so the owner can move the stream to the matching view. The size of the
 * video comes through the inherited {@link SizeListener#onSizeChanged(int, int)}.
 */
public interface VideoStreamChangedListener extends SizeListener {

	/**
	 * @param isNewStreamSegmented
	 *            True when the stream now carries segments (texture view), false for JPEG frames
	 *            (image view).
	 */
	public void onVideoStreamChanged(boolean isNewStreamSegmented);
}
