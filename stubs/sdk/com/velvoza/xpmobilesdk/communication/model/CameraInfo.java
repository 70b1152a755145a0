// Stands in for the maker's SDK (com.velvoza.xpmobilesdk), written from the app's callers.
package com.velvoza.xpmobilesdk.communication.model;

import java.io.Serializable;

/** A camera or view entry: id, name, type, child count and source resolution (0 = unknown). */
public class CameraInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String id;
	private final String name;
	private final String type;
	private int childCount = 0;
	private int width = 0;
	private int height = 0;

	public CameraInfo(String id, String name, String type, String childCount) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.childCount = parse(childCount, 0);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public int getChildCount() {
		return childCount;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setResolution(String width, String height) {
		this.width = parse(width, this.width);
		this.height = parse(height, this.height);
	}

	private static int parse(String s, int fallback) {
		if (s == null) return fallback;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	@Override
	public String toString() {
		return "CameraInfo { id: " + id + ", name: " + name + ", type: " + type + ", count: " + childCount
				+ ", size: " + width + "x" + height + " }";
	}
}
