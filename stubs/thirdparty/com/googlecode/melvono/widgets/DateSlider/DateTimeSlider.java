// Stand-in for the DateSlider widget's date and time slider dialog (missing from the first
// commit), written from its callers PlaybackActivity (date picker of the playback time) and
// CreateInvestigationActivity (start and end of an export).
package com.googlecode.melvono.widgets.DateSlider;

import android.content.Context;

import java.util.Calendar;

/**
 * Slider dialog with a day row ("Mon 12", Sundays coloured by DayTimeLayoutView), an hour row and a minute
 * row.
 */
public class DateTimeSlider extends DateSlider {

	public DateTimeSlider(Context context, OnDateSetListener listener, Calendar initialTime) {
		super(context, listener, initialTime);
		addRow(Calendar.DAY_OF_MONTH, "EEE d",
				(ctx, selected) -> new com.googlecode.melvono.widgets.DateSlider.timeview.DayTimeLayoutView(ctx, selected, 12, 20, 0.8f));
		addRow(Calendar.HOUR_OF_DAY, "HH",
				(ctx, selected) -> new com.googlecode.melvono.widgets.DateSlider.timeview.TimeTextView(ctx, selected, 20));
		addRow(Calendar.MINUTE, "mm",
				(ctx, selected) -> new com.googlecode.melvono.widgets.DateSlider.timeview.TimeTextView(ctx, selected, 20));
	}
}
