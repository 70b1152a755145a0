// Stand-in for the DateSlider labeler settings (missing from the first commit), written from its
// callers: PlaybackActivity/CreateInvestigationActivity (setTimeZone), DayTimeLayoutView (getTimeZone) and
// MainApplication (setLocale).
package com.googlecode.melvono.widgets.DateSlider.labeler;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Time zone and locale in which every slider formats its labels.
 */
public class LabelSettings {
	private static TimeZone timeZone = TimeZone.getDefault();
	private static Locale locale = Locale.getDefault();

	public static synchronized void setTimeZone(TimeZone zone) {
		timeZone = zone != null ? zone : TimeZone.getDefault();
	}

	public static synchronized TimeZone getTimeZone() {
		return timeZone;
	}

	public static synchronized void setLocale(Locale newLocale) {
		locale = newLocale != null ? newLocale : Locale.getDefault();
	}

	public static synchronized Locale getLocale() {
		return locale;
	}
}
