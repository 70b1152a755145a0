// Stands in for the maker's SDK (com.velvoza.xpmobilesdk), written from the app's callers.
package com.velvoza.xpmobilesdk.communication;

import java.util.List;
import java.util.UUID;

/** An item of the server's item tree (camera, view, folder, alarm, door...), as the app reads it. */
public class CameraInfo extends ResponseItem implements CameraDetails {
	private static final long serialVersionUID = 1L;

	public CameraInfo(String type, String name, String folder, UUID id) {
		super(type, name, folder, id);
	}

	public UUID getCameraId() {
		return id;
	}

	public String getProperty(String key) {
		return properties.get(key);
	}

	public String getValue(String key) {
		return properties.get(key);
	}

	/** A right of the item ("Playback", ...), as a property of it. */
	public String getRight(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, String value) {
		properties.put(key, value);
	}

	public void addChild(CameraInfo child) {
		children.add(child);
	}

	/** The child items (the tree below this one). */
	public <T extends ResponseItem> List<T> getProperties() {
		return getChildren();
	}

	/** The kind of item, as put in the type slot of CameraCommands.CameraInfo. */
	public String getDetails() {
		return type;
	}

	/** The text of the item (e.g. a role's name). */
	public String getValue() {
		return name;
	}

	/** The id of the first Microphone child, or null when the camera has none. */
	public Object getAudioSource() {
		for (ResponseItem child : children) {
			if ("Microphone".equalsIgnoreCase(child.getType()) && child.getId() != null) {
				return child.getId().toString();
			}
		}
		return null;
	}

	@Override
	public Object getAudioInfo() {
		return getAudioSource();
	}
}
