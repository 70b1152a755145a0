package com.velvoza.ltsb.video;

/**
 * Receives the size the activity reported to the camera, so the view state can follow what the
 * server sends.
 */
public interface SizeListener {

	/**
	 * Called when the using activity has reported its actual current size to the camera. This
	 * call is used to synchronize the view state with the amount of data which MobileServer sends.
	 * Dimensions do not take qualitative pixel aspect into account, i.e. they may be expressed in
	 * DPI.
	 * 
	 * @param pWidth
	 *            Current width of the video control, in relation to max video size
	 * @param pHeight
	 *            Current height of the video control, in relation to max video size
	 */
	public void onSizeChanged(int pWidth, int pHeight);
}
