/*
 * Builds an alarm record from three raw strings. The id is parsed into a UUID. The state text is
 * mapped through a switch to a numeric code, and that code to a localized label from the app's
 * string resources. The priority is parsed as an integer. A parse failure leaves uuid null and
 * priority -1, and a state text that matches no case is kept as given.
 */
package com.velvoza.ltsb.alarm;

import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;

import java.util.UUID;

public class Alarm {
	private UUID uuid;
	private int priority;
	private String state;

	public Alarm(String id, String state, String priority) {
		this.uuid = null;
		this.state = null;
		this.priority = -1;
		if (id != null) {
			try {
				this.uuid = UUID.fromString(id);
			} catch (Exception e) {

			}
		}
		int state_code = -1;
		// state must not be null, because a switch on a null String throws NullPointerException.
		// Priority words share this switch, so "Medium" gives code 5, which the next switch turns
		// into the medium-priority label.
		switch (state) {
		case "Closed":
			state_code = 3;
			break;
		case "On hold":
			state_code = 2;
			break;
		case "In progress":
			state_code = 1;
			break;
		case "New":
			state_code = 0;
			break;
		case "Low":
			state_code = 6;
			break;
		case "Medium":
			state_code = 5;
			break;
		case "High":
			state_code = 4;
			break;
		default:
			break;
		}
		switch (state_code) {
		case 0:
			this.state= MainApplication.getAppContext().getString(R.string.alarmStateNew);
			break;
		case 1:
			this.state=  MainApplication.getAppContext().getString(R.string.alarmStateInProgress);

			break;
		case 2:
			this.state=  MainApplication.getAppContext().getString(R.string.alarmStateOnHold);
			break;
		case 3:
			this.state=  MainApplication.getAppContext().getString(R.string.alarmStateClosed);
			break;
		case 4:
			this.state=  MainApplication.getAppContext().getString(R.string.alarmPriorityHigh);
			break;
		case 5:
			this.state = MainApplication.getAppContext().getString(R.string.alarmPriorityMedium);

			break;
		case 6:
			this.state=  MainApplication.getAppContext().getString(R.string.alarmPriorityLow);
			break;
		default:
			// Text outside the seven known words falls through with code -1 and is stored
			// unchanged.
			this.state = state;
			break;
		}

		if (priority != null) {
			try {
				// For example "3" gives 3, while "abc" fails to parse and leaves the -1 set above.
				this.priority = Integer.parseInt(priority);
			} catch (Exception e) {

			}
		}
	}

	public UUID getUuid() {
		return uuid;
	}

	public int getPriority() {
		return priority;
	}

	public String getState() {
		return state;
	}

}
