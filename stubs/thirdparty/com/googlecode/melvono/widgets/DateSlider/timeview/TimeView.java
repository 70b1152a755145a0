// Stand-in for the DateSlider widget's time-cell interface (missing from the first commit),
// written from the cells TimeLayoutView and TimeTextView that implement it.
package com.googlecode.melvono.widgets.DateSlider.timeview;

/**
 * One cell of a slider row: shows the text of a time unit and remembers the unit's start and end.
 */
public interface TimeView {

	/** Takes text, start and end from a time object. */
	void setVals(com.googlecode.melvono.widgets.DateSlider.TimeObject value);

	/** Copies text, start and end from another cell. */
	void setVals(TimeView cell);

	String getTimeText();

	long getStartTime();

	long getEndTime();

	/** True while the cell lies outside the allowed range. */
	boolean isOutOfBounds();

	void setOutOfBounds(boolean outOfBounds);
}
