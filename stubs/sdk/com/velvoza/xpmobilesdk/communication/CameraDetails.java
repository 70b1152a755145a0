// Stands in for the maker's SDK (com.velvoza.xpmobilesdk), written from the app's callers.
package com.velvoza.xpmobilesdk.communication;

/** What a video view asks about its camera. */
public interface CameraDetails {
	/** The id of the camera's audio source (its microphone), or null. */
	Object getAudioInfo();
}
