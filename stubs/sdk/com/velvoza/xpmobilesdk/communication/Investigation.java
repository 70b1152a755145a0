// Stands in for the maker's SDK (com.velvoza.xpmobilesdk), written from the app's callers.
package com.velvoza.xpmobilesdk.communication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An investigation (or an old-style export) of the server. A negative StatusProgress is the investigation's error
 * code; 0..100 is its progress while it runs, 101 = completed (CreateInvestigationActivity).
 */
public class Investigation implements Serializable {
	private static final long serialVersionUID = 1L;

	private final UUID id;
	private final String name;
	private final String createdBy;
	private final String state;
	private final String status;
	private final int statusProgress;
	private final long createdAt;
	private final long modifiedAt;
	private final long startTime;
	private final long endTime;
	private final HashMap<String, String> exports;
	private final ArrayList<CameraInfo> cameras = new ArrayList<CameraInfo>();

	public Investigation(UUID id, String name, String createdBy, String state, String status, int statusProgress,
			long createdAt, long modifiedAt, long startTime, long endTime, HashMap<String, String> exports,
			List<ResponseItem> children) {
		this.id = id;
		this.name = name;
		this.createdBy = createdBy;
		this.state = state;
		this.status = status;
		this.statusProgress = statusProgress;
		this.createdAt = createdAt;
		this.modifiedAt = modifiedAt;
		this.startTime = startTime;
		this.endTime = endTime;
		this.exports = (exports != null) ? exports : new HashMap<String, String>();
		if (children != null) {
			for (ResponseItem child : children) {
				if (child instanceof CameraInfo) cameras.add((CameraInfo) child);
			}
		}
	}

	public UUID getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public String getState() {
		return state;
	}

	public int getProgress() {
		return statusProgress;
	}

	public int getErrorCode() {
		return statusProgress < 0 ? statusProgress : 0;
	}

	public long getModifiedAt() {
		return modifiedAt;
	}

	public long getModifiedTime() {
		return modifiedAt;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public Map<String, String> getExports() {
		return exports;
	}

	public List<CameraInfo> getCameras() {
		return cameras;
	}

	/** The imported packages (children carrying a Size, with Link and FileName), or null when there are none. */
	public List<CameraInfo> getImportedCameras() {
		ArrayList<CameraInfo> imported = new ArrayList<CameraInfo>();
		for (CameraInfo c : cameras) {
			if (c.getProperty("Size") != null) imported.add(c);
		}
		return imported.isEmpty() ? null : imported;
	}

	@Override
	public String toString() {
		return "Investigation { id: " + id + ", name: " + name + ", state: " + state + ", status: " + status
				+ ", progress: " + statusProgress + ", cameras: " + cameras.size() + " }";
	}
}
