// Stands in for the maker's SDK (com.velvoza.xpmobilesdk), written from the app's callers.
package com.velvoza.xpmobilesdk.events;

import com.velvoza.xpmobilesdk.communication.CameraCommands;

/** Called with an error response, or with null when no response arrived. */
public interface ResponseListener {
	void onResponse(CameraCommands response);
}
