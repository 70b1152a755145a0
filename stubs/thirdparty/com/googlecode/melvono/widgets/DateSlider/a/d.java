// Stand-in for the DateSlider widget's time-cell interface (missing from the first commit),
// written from the cells a.b_2 and a.c that implement it.
package com.googlecode.melvono.widgets.DateSlider.a;

/**
 * One cell of a slider row: shows the text of a time unit and remembers the unit's start and end.
 */
public interface d {

	/** Takes text, start and end from a time object. */
	void setVals(com.googlecode.melvono.widgets.DateSlider.c value);

	/** Copies text, start and end from another cell. */
	void setVals(d cell);

	String getTimeText();

	long getStartTime();

	long getEndTime();

	/** True while the cell lies outside the allowed range. */
	boolean d();

	void setOutOfBounds(boolean outOfBounds);
}
