// Stand-in for the DateSlider widget's time object (missing from the first commit), written from
// its readers in package timeview.
package com.googlecode.melvono.widgets.DateSlider;

/**
 * Text of one time unit with the unit's first and last millisecond.
 */
public class TimeObject {
	public final CharSequence text;
	public final long startTime;
	public final long endTime;

	public TimeObject(CharSequence text, long startTime, long endTime) {
		this.text = text;
		this.startTime = startTime;
		this.endTime = endTime;
	}
}
