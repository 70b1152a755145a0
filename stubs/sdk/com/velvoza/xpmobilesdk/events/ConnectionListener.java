// Stands in for the maker's SDK (com.velvoza.xpmobilesdk), written from the app's callers.
package com.velvoza.xpmobilesdk.events;

import com.velvoza.xpmobilesdk.communication.CameraCommands;

import java.util.List;

public interface ConnectionListener {
	void onStateChanged(CameraCommands state);

	void onEvent(String cameraId, String eventName, List<String> arguments, String sourceType);
}
