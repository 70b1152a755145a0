/*
 * Runnable that shows the banner only while the client's application reports a non-null banner
 * state.
 */
package com.velvoza.ltsb.connection;

import com.velvoza.ltsb.ux.BannerScrollView;

class BannerShowTask implements Runnable {
	BannerScrollView banner;
	ServerClient client;

	@Override
	public void run() {
		// client and its app must be set before run, or this throws a NullPointerException.
		if (this.client.app.getBannerState() != null) {
			this.banner.showBanner(true);
		}
	}
}
