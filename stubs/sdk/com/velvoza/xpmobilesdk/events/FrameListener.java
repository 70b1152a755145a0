// Stands in for the maker's SDK (com.velvoza.xpmobilesdk), written from the app's callers.
package com.velvoza.xpmobilesdk.events;

import com.velvoza.xpmobilesdk.communication.Communicator;

/** Receives the messages of a video channel. */
public interface FrameListener {
	void onFrame(Communicator frame);

	/** Called for each message of a playback stream, after onFrame. */
	default void onPlaybackInfo(Communicator frame) {
	}
}
