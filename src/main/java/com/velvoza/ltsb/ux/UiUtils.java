package com.velvoza.ltsb.ux;

import android.content.res.Resources;

/**
 * Small view helpers.
 */
public final class UiUtils {
	private UiUtils() {
	}

	/**
	 * Converts density-independent pixels to pixels with the display density.
	 */
	public static int dpToPx(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}
}
