// Stands in for the maker's SDK (com.velvoza.xpmobilesdk), written from the app's callers.
package com.velvoza.xpmobilesdk;

import java.util.HashMap;
import java.util.Map;

/** The outcome of an operation that did not succeed: a code, an optional message and optional details. */
public class OperationResult {
	private final int code;
	private final String message;
	private HashMap<String, String> details = new HashMap<String, String>();

	public OperationResult(int code) {
		this(code, null);
	}

	public OperationResult(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public int getErrorCode() {
		return code;
	}

	public int getStatusCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public void setDetails(HashMap<String, String> details) {
		this.details = (details != null) ? details : new HashMap<String, String>();
	}

	public Map<String, String> getProperties() {
		return details;
	}

	@Override
	public String toString() {
		return "OperationResult { code: " + code + ", message: " + message + " }";
	}
}
