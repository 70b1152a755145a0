// Stands in for the maker's SDK (com.velvoza.xpmobilesdk), written from the app's callers.
package com.velvoza.xpmobilesdk.communication;

import com.velvoza.xpmobilesdk.events.FrameListener;

/** A running video stream that hands its messages to frame listeners. */
public interface VideoChannel {
	void addFrameListener(FrameListener listener);
}
