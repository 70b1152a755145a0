// Stands in for the maker's SDK (com.velvoza.xpmobilesdk), written from the app's callers.
package com.velvoza.xpmobilesdk.events;

import com.velvoza.xpmobilesdk.communication.Communicator;

public interface NotificationListener {
	/** A message of the video eventName (its video id). */
	void onNotification(String eventName, Communicator frame);

	/** The server ended the stream of sourceId. */
	void onNotice(String sourceId);
}
