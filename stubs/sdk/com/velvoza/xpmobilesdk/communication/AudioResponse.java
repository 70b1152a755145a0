// Stands in for the maker's SDK (com.velvoza.xpmobilesdk), written from the app's callers.
package com.velvoza.xpmobilesdk.communication;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The server's reply to one packet of an audio upstream. A 40-byte header, little-endian: [0-15] stream GUID,
 * [16-23] timestamp ms, [24-27] sequence number of the packet answered, [28-31] total length including the header,
 * [32-33] header size (40), [34-35] flags, [36-39] reserved. With flag 0x100 the body (length - 40 bytes) is an XML
 * reply (&lt;Communication&gt;&lt;Command&gt;... with Result/ErrorCode/ErrorString).
 */
public class AudioResponse {
	public static final int HEADER_SIZE = 40;
	public static final int FLAG_RESULT = 0x100;

	private final String streamId;
	private final long timestamp;
	private final int sequence;
	private final int length;
	private final short flags;
	private CameraCommands result;

	public AudioResponse(String streamId, byte[] raw) {
		this.streamId = streamId;
		ByteBuffer b = ByteBuffer.wrap(raw, 0, HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		timestamp = b.getLong(16);
		sequence = b.getInt(24);
		length = b.getInt(28);
		flags = b.getShort(34);
	}

	public short getFlags() {
		return flags;
	}

	public int getLength() {
		return length;
	}

	/** Reads the body (the rest of the reply after the header) starting at offset. */
	public void parseBody(byte[] body, int offset) {
		String xml = new String(body, offset, body.length - offset, StandardCharsets.UTF_8);
		result = CameraCommands.parse(xml, null);
		if (result == null)
			result = new CameraCommands(9999);
	}

	/** The reply carried by the body; an OK response when there was none. */
	public CameraCommands getResult() {
		return (result != null) ? result : new CameraCommands("Response", "OK", null);
	}

	@Override
	public String toString() {
		return "AudioResponse { stream: " + streamId + ", seq: " + sequence + ", length: " + length + ", flags: " + flags
				+ ", result: " + result + " }";
	}
}
