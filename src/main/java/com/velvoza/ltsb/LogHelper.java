/*
 * Static helpers that forward a tag, message and optional throwable straight to the matching
 * android.util.Log level; none of them checks the logging switch, which callers can read through
 * isLoggingEnabled.
 */
package com.velvoza.ltsb;

import android.util.Log;

public class LogHelper {
	
	/**
	 * Fixed at true, so isLoggingEnabled always returns true.
	 */
	private static final boolean IS_LOGGING_ENABLED = true;
	public static final void logError(String tag, String msg) {
		Log.e(tag, msg);
	}
	public static final void logError(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
	public static final void logWarning(String tag, String msg) {
		Log.w(tag, msg);
	}
	public static final void logWarning(String tag, String msg, Throwable tr) {
		Log.w(tag, msg, tr);
	}
	public static final void logInfo(String tag, String msg) {		
		Log.i(tag, msg);
	}
	public static final void logDebug(String tag,String msg) {
		Log.d(tag,msg);
	}
	public static final void logDebug(String tag, String msg, Throwable tr) {
		Log.d(tag, msg, tr);
	}
	public static final void logVerbose(String tag, String msg) {
		Log.v(tag, msg);
	}
	public static final void logVerbose(String tag, String msg, Throwable tr) {
		Log.v(tag, msg, tr);
	}
	public static final boolean isLoggingEnabled() {
		return IS_LOGGING_ENABLED;
	}
}
