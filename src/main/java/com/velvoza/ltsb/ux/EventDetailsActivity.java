package com.velvoza.ltsb.ux;

/**
 * Hosts the access event details screen on phones, in the same frame as the door details.
 */
public class EventDetailsActivity extends DoorDetailsActivity {
	public EventDetailsActivity() {
		super();
		this.detailsFragment = new EventDetailsFragment();
	}
}
