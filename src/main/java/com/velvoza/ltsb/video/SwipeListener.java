package com.velvoza.ltsb.video;

/**
 * Swipe callback; one flag carries the direction, so there is no neutral case.
 */
public interface SwipeListener {

	/**
	 * Open the next videostream when swipe to the left or right direction is received.
	 * 
	 * @param swipeLeft
	 *            True to open next stream. False to open previous stream.
	 */
	public void onSwipe(boolean swipeLeft);
}
