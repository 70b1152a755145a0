// Stands in for the maker's SDK (com.velvoza.xpmobilesdk), written from the app's callers.
package com.velvoza.xpmobilesdk.events;

import com.velvoza.xpmobilesdk.communication.CameraCommands;

/** Called with the response of a request whose Result is not "Error". */
public interface ResultListener {
	void onResult(CameraCommands response);
}
