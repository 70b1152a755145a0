// Stand-in for the DateSlider widget's time object (missing from the first commit), written from
// its readers a.a_2, a.b_2 and a.c.
package com.googlecode.melvono.widgets.DateSlider;

/**
 * Text of one time unit with the unit's first (b) and last (c) millisecond.
 */
public class c {
	public final CharSequence a;
	public final long b;
	public final long c;

	public c(CharSequence text, long startTime, long endTime) {
		this.a = text;
		this.b = startTime;
		this.c = endTime;
	}
}
