/*
 * Describes one video clip, with frame size, source URL, frame count, timing values and per-frame
 * offsets. The clip is either parsed from a JSON object or filled in by a subclass through the
 * protected fields. Equality and the hash use only the first frame's UTC timestamp, so clips with
 * equal timestamps count as one in sets and maps.
 */
package com.velvoza.ltsb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoClipInfo {
	protected int width; // width of encoded frames
	protected int height; // height of encoded frames
	protected String url; // url for remote video access
	protected long firstFrameTimestampUtc;
	protected int frameCount; // number of frames in video
	protected double duration; // duration of video chunk
	protected double offset; // offset from 'current' moment do display the frame
	protected double speed; // speed factor
	protected String name; // video display title
	protected double[] frameOffsets; // offsets of each frame iside clip
	
	public VideoClipInfo() { }
	/**
	 * Every listed key must be present with a suitable type, or a JSONException is thrown. Name is
	 * not read from the JSON and stays null until setName.
	 */
	public VideoClipInfo(String json) throws JSONException {
		JSONObject j = new JSONObject(json);
		this.width = j.getInt("Width");
		this.height = j.getInt("Height");
		this.url = j.getString("Url");
		this.frameCount = j.getInt("FrameCount");
		this.duration = j.getDouble("Duration");
		this.offset = j.getDouble("Offset");
		this.speed = j.getDouble("Speed");
		this.firstFrameTimestampUtc  = j.getLong("FirstFrameTimestampUTC");
		JSONArray array = j.getJSONArray("FrameOffsets");
		this.frameOffsets = new double[array.length()];
		for (int x = 0; x < this.frameOffsets.length; x++) {
			this.frameOffsets[x] = array.getDouble(x);
		}
	}
	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}
	public String getUrl() {
		return url;
	}
	public long getFirstFrameTimestampUtc() {
		return firstFrameTimestampUtc;
	}
	public int getFrameCount() {
		return frameCount;
	}
	public double getDuration() {
		return duration;
	}
	public double getOffset() {
		return offset;
	}
	public double getSpeed() {
		return speed;
	}
	public void setSpeed(double speed) {
		this.speed = speed;
	}
	/**
	 * Returns the internal array itself, so changes made through it alter this clip.
	 */
	public double[] getFrameOffsets() {
		return frameOffsets;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}	
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;

		// Uses instanceof, so a subclass such as CachedVideoClip equals a plain clip with the same
		// timestamp.
		if (o == null || o instanceof VideoClipInfo == false)
			return false;
		
		VideoClipInfo othe = (VideoClipInfo)o;

		return this.firstFrameTimestampUtc == othe.firstFrameTimestampUtc;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit timestamp into 32 bits by XORing its high and low halves, the same way
		// Long.hashCode does, which keeps it consistent with equals.
		return (int)(firstFrameTimestampUtc ^ (firstFrameTimestampUtc >>> 32));
	}	
}
