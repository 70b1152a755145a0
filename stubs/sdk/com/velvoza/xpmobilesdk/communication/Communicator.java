// Stands in for the maker's SDK (com.velvoza.xpmobilesdk), written from the app's callers.
package com.velvoza.xpmobilesdk.communication;

import com.velvoza.ltsb.connection.VideoCommand;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * One media message of a stream: a video frame (JPEG), a segment description (JSON) or an audio packet header.
 * Message layout (little-endian): 36-byte base header ([0-15] stream GUID, [16-23] timestamp ms, [24-27] frame
 * count, [28-31] payload size, [32-33] total header size, [34-35] flags), then the blocks the flags announce (0x01
 * sizes, 48 bytes; 0x02 status, 8 bytes; 0x04 statistics, short length + UTF-8 text; any further header bytes, e.g. a
 * 0x20 location block, are skipped), then the payload. Flag 0x08 marks a segment description.
 */
public class Communicator {
	public static final int HEADER_SIZE = 36;
	public static final int FLAG_SIZES = 0x01;
	public static final int FLAG_STATUS = 0x02;
	public static final int FLAG_STATISTICS = 0x04;
	public static final int FLAG_SEGMENT = 0x08;

	private final String id;
	private final VideoCommand packetHeader;
	private byte[] data;
	private long timestamp;
	private int frameCount;
	private String streamType;
	private String statistics;

	/** Crop rectangle, source and delivered size of a frame; null when the message has none. */
	public FrameHeader header;
	/** The status block (connection and icon state, playback flags); null when the message has none. */
	public StatusInfo state;
	public StatusInfo status;
	public StatusInfo extension;

	public Communicator(String id) {
		this.id = id;
		this.packetHeader = new VideoCommand(id);
	}

	/** Writes the 36-byte header for this stream into the start of packet; the rest of packet is the payload. */
	public void prepareHeader(byte[] packet, int sequence, long timeMs) {
		packetHeader.fillHeader(packet, sequence, timeMs);
	}

	public byte[] getData() {
		return data;
	}

	public byte[] getPayload() {
		return data;
	}

	public byte[] getBody() {
		return data;
	}

	public int getLength() {
		return data == null ? 0 : data.length;
	}

	public int getPayloadLength() {
		return getLength();
	}

	public int getDataSize() {
		return getLength();
	}

	public long getTimestamp() {
		return timestamp;
	}

	public long getTimeStamp() {
		return timestamp;
	}

	public int getFrameCount() {
		return frameCount;
	}

	/** "Segmented" when the payload is a JSON segment description, otherwise the stream's type (JPEG payload). */
	public String getStreamType() {
		return streamType;
	}

	public String getMessageType() {
		return streamType;
	}

	public String getStatistics() {
		return statistics;
	}

	/**
	 * Reads one message from in. Returns null at the end of the stream before a message starts.
	 *
	 * @param streamType the stream's type, given to messages that are not segment descriptions
	 */
	static Communicator read(InputStream in, String id, String streamType) throws IOException {
		DataInputStream din = new DataInputStream(in);
		byte[] base = new byte[HEADER_SIZE];
		int first = din.read();
		if (first < 0) return null;
		base[0] = (byte) first;
		din.readFully(base, 1, HEADER_SIZE - 1);
		ByteBuffer b = ByteBuffer.wrap(base).order(ByteOrder.LITTLE_ENDIAN);
		Communicator msg = new Communicator(id);
		msg.timestamp = b.getLong(16);
		msg.frameCount = b.getInt(24);
		int payloadSize = b.getInt(28);
		int headerSize = b.getShort(32) & 0xFFFF;
		int flags = b.getShort(34) & 0xFFFF;
		if (payloadSize < 0 || headerSize < HEADER_SIZE)
			throw new IOException("Bad message header: payload " + payloadSize + ", header " + headerSize);
		byte[] blocks = new byte[headerSize - HEADER_SIZE];
		din.readFully(blocks);
		ByteBuffer x = ByteBuffer.wrap(blocks).order(ByteOrder.LITTLE_ENDIAN);
		if ((flags & FLAG_SIZES) != 0) {
			int srcW = x.getInt(), srcH = x.getInt(), top = x.getInt(), left = x.getInt(), right = x.getInt(),
					bottom = x.getInt(), destW = x.getInt(), destH = x.getInt();
			x.getInt();
			float scale = x.getFloat();
			x.getInt();
			x.getInt();
			msg.header = msg.new FrameHeader(srcW, srcH, left, top, right, bottom, destW, destH, scale);
		}
		if ((flags & FLAG_STATUS) != 0) {
			StatusInfo s = new StatusInfo(x.getInt(), x.getInt());
			msg.state = s;
			msg.status = s;
			msg.extension = s;
		}
		if ((flags & FLAG_STATISTICS) != 0) {
			int len = x.getShort() & 0xFFFF;
			msg.statistics = new String(blocks, x.position(), len, StandardCharsets.UTF_8);
			x.position(x.position() + len);
		}
		msg.streamType = ((flags & FLAG_SEGMENT) != 0) ? "Segmented" : streamType;
		msg.data = new byte[payloadSize];
		try {
			din.readFully(msg.data);
		} catch (EOFException e) {
			throw new IOException("Stream ended inside a message", e);
		}
		return msg;
	}

	@Override
	public String toString() {
		return "Communicator { id: " + id + ", type: " + streamType + ", frame: " + frameCount + ", time: " + timestamp
				+ ", length: " + getLength() + ", header: " + header + " }";
	}

	/** Connection and icon state (bits 0x1 connection lost, 0x2 motion, 0x4 recording) and playback flags. */
	public static class StatusInfo {
		private final int state;
		private final int flags;

		public StatusInfo(int state, int flags) {
			this.state = state;
			this.flags = flags;
		}

		public int getState() {
			return state;
		}

		/** 0x10 start of the database reached, 0x20 end reached, 0x40 no recordings. */
		public int getFlags() {
			return flags;
		}

		@Override
		public String toString() {
			return "StatusInfo { state: " + state + ", flags: " + flags + " }";
		}
	}

	/** Geometry of a frame: the full source size, the crop rectangle in source pixels and the delivered size. */
	public class FrameHeader {
		private final int sourceWidth;
		private final int sourceHeight;
		private final int left;
		private final int top;
		private final int right;
		private final int bottom;
		private final int width;
		private final int height;
		private final float scale;

		/** A frame showing the whole image of imageWidth x imageHeight, delivered as frameWidth x frameHeight. */
		public FrameHeader(int imageWidth, int imageHeight, int frameWidth, int frameHeight) {
			this(imageWidth, imageHeight, 0, 0, imageWidth, imageHeight, frameWidth, frameHeight, 1f);
		}

		FrameHeader(int sourceWidth, int sourceHeight, int left, int top, int right, int bottom, int width, int height,
				float scale) {
			this.sourceWidth = sourceWidth;
			this.sourceHeight = sourceHeight;
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
			this.width = width;
			this.height = height;
			this.scale = (scale > 0f) ? scale : 1f;
		}

		public int getImageWidth() {
			return sourceWidth;
		}

		public int getImageHeight() {
			return sourceHeight;
		}

		public int getSourceWidth() {
			return sourceWidth;
		}

		public int getSourceHeight() {
			return sourceHeight;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public int getLeft() {
			return left;
		}

		public int getTop() {
			return top;
		}

		public int getRight() {
			return right;
		}

		public int getBottom() {
			return bottom;
		}

		public int getSrcLeft() {
			return left;
		}

		public int getSrcTop() {
			return top;
		}

		public int getSrcRight() {
			return right;
		}

		public int getSrcBottom() {
			return bottom;
		}

		public int getOffsetX() {
			return left;
		}

		public int getOffsetY() {
			return top;
		}

		public int getCropWidth() {
			return right - left;
		}

		public int getCropHeight() {
			return bottom - top;
		}

		public float getScaleMultiplier() {
			return scale;
		}

		public float getScale() {
			return scale;
		}

		@Override
		public String toString() {
			return "FrameHeader { source: " + sourceWidth + "x" + sourceHeight + ", crop: [" + left + ", " + top + ", "
					+ right + ", " + bottom + "], frame: " + width + "x" + height + ", scale: " + scale + " }";
		}
	}
}
