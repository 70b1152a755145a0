/*
 * Reuses the door details screen with an EventDetailFragment as its details fragment.
 */
package com.velvoza.ltsb.ux;

public class AccessRequestDetailsActivity extends DoorDetailsActivity {
	public AccessRequestDetailsActivity() {
		super();
		this.detailsFragment = new EventDetailFragment();
	}
}
