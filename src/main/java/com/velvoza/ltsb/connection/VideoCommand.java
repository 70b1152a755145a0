/*
 * Writes the 36-byte frame header into the front of a caller's buffer. fillHeader stores the
 * stream GUID, an 8-byte timestamp, the frame count, the payload size, and the extension header
 * size and flags, all little-endian except for the GUID's last eight bytes. An optional
 * VideoExtension holds a separate 48-byte block of position, bearing, exposure and heading values.
 * When its flags are non-zero, fillHeader sets bit 0x20 in the extension flags and adds the
 * block's size, while toBytes produces the block itself.
 */
package com.velvoza.ltsb.connection;

import com.velvoza.ltsb.ux.SettingsUtils;

import java.util.UUID;

public class VideoCommand
{
	/**
	 * This is the base header size. fillHeader ignores shorter buffers, and extHeaderSize starts
	 * at this value.
	 */
	private static final int VIDEO_HEADER_TYPE_64 = 36;

	public class VideoSource
	{
	}

	public class VideoSizes
	{
		private int srcWidth;
		private int srcHeight;
		private int top;
		private int left;
		private int right;
		private int bottom;
		private int destWidth;
		private int destHeight;
		private int reserved0;
		private float resampTag;
		private int reserved1;
		private int reserved2;

		public String toString()
		{
			return "Video Sizes { " +
					"srcWidth: " + srcWidth +
					", srcHeight: " + srcHeight +
					" {top: " + top +
					", left: " + left +
					", right: " + right +
					", bottom: " + bottom + "}" +
					", destWidth: " + destWidth +
					", destHeight: " + destHeight +
					" {reserved0: " + reserved0 +
					", resampTag: " + resampTag +
					", reserved1: " + reserved1 +
					", reserved2: " + reserved2 + "}" +
					" }";

		}
	}

	public class VideoExtension
	{
		private int size = 48;
		private int sourceId = 0;
		private int codec = 4;
		private int reserved = 0;
		private int flags = 0;
		private int longitude = 0;
		private int latitude = 0;
		private int bearing = 0;
		private int altitude = 0;
		private int distance = 0;
		private int exposure = 0;
		private int heading = 0;
		private byte[] buffer = null;

		public VideoExtension(int id, int codec)
		{
			this.sourceId = id;
			this.codec = codec;

			// size, id, codec and reserved fill bytes 0-15 once here. toBytes writes the remaining
			// fields at offsets 16-47.
			buffer = new byte[size];
			System.arraycopy(intToBytes(size), 0, buffer, 0, 4);
			System.arraycopy(intToBytes(id), 0, buffer, 4, 4);
			System.arraycopy(intToBytes(this.codec), 0, buffer, 8, 4);
			System.arraycopy(intToBytes(this.reserved), 0, buffer, 12, 4);
		}

		public int getFlags()
		{
			return flags;
		}

		public void setPosition(double longitude, double latitude, float elevation)
		{
			// This assigns rather than ORs, so bits set earlier by setExposure, setPanTilt or
			// setHeading are lost; call it first. The value includes bit 0x2, which makes toBytes
			// write longitude, latitude and altitude.
			flags = 11;

			// Wrapped degrees are scaled by 1E7 and truncated, so 12.5 becomes 125000000. Altitude
			// is stored in hundredths, so an elevation of 2.5 becomes 250.
			this.longitude = (int)(SettingsUtils.wrapToRange(0.0, 360.0, longitude) * 1E7);
			this.latitude = (int)(SettingsUtils.wrapToRange(0.0, 180.0, latitude) * 1E7);
			this.altitude = (int)(elevation * 100);
		}

		public void setExposure(float value)
		{
			this.flags |= (1 << 5); //0x20
			this.exposure = (int)(value * 100);
		}

		public void setPanTilt(double pan, float tilt)
		{
			this.flags |= (1 << 2); //0x4
			this.flags |= (1 << 4); //0x10
			// Pan is stored as bearing and tilt as distance, both in hundredths; a pan of 45.5
			// gives 4550.
			this.bearing = (int)(pan * 100);
			this.distance = (int)(tilt * 100);
		}

		public void setHeading(double value)
		{
		    this.flags |= (1 << 6); //0x40
			this.heading = (int)(SettingsUtils.wrapToRange(0.0, 360.0, value) * 1E7);
		}

		/**
		 * Returns the same array each time, with the flags and each field whose bit is set written
		 * at its fixed offset. Zero flags give null instead.
		 */
		public byte[] toBytes()
		{
			if (flags != 0)
			{
				System.arraycopy(intToBytes(flags), 0, buffer, 16, 4);

				if ((flags & 0x2) == 0x2)
				{
					System.arraycopy(intToBytes(longitude), 0, buffer, 20, 4);
					System.arraycopy(intToBytes(latitude), 0, buffer, 24, 4);
					System.arraycopy(intToBytes(altitude), 0, buffer, 32, 4);
				}

				if ((flags & 0x4) == 0x4)
				{
					System.arraycopy(intToBytes(bearing), 0, buffer, 28, 4);
				}

				if ((flags & 0x20) == 0x20)
				{
					System.arraycopy(intToBytes(exposure), 0, buffer, 40, 4);
				}

				if ((flags & 0x40) == 0x40)
				{
					System.arraycopy(intToBytes(heading), 0, buffer, 44, 4);
				}

				// Bit 0x4 is checked a second time to write tilt at offset 36, so that one bit
				// fills both offset 28 and offset 36.
				if ((flags & 0x4) == 0x4)
				{
					System.arraycopy(intToBytes(distance), 0, buffer, 36, 4);
				}

				return buffer;
			}
			else
			{
				return null;
			}
		}
	}

	public VideoSizes sizes = null;
	public VideoSource source = null;
	public VideoSource destination = null;
	public VideoExtension extension = null;

	private String videoId = null;
	private byte[] videoIdBytes = null;
	private long timeStamp = 0;
	private int frameCount = 0;
	private int frameSize = 0;
	private short extHeaderSize = 0;
	private short extHeaderFlags = 0;
	private byte[] header = null;
	private String label = null;

	/**
	 * Low byte first: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}.
	 */
	private byte[] intToBytes(int value)
	{
		return new byte[] {(byte)value, (byte)(value >>> 8), (byte)(value >>> 16), (byte)(value >>> 24)};
	}

	public VideoCommand(final String videoId)
	{
		this.videoId = videoId;
		videoIdBytes = uuidToBytes(videoId);
		extHeaderSize = VIDEO_HEADER_TYPE_64;
	}

	public void fillHeader(byte[] header, int frameCount, long timeStamp)
	{
		if (header == null) return;

		final int HEADER_SIZE = header.length;

		if (HEADER_SIZE >= VIDEO_HEADER_TYPE_64)
		{
			this.timeStamp = timeStamp;
			this.frameCount = frameCount;

			final byte[] timeStampBytes = new byte[]{(byte)timeStamp,
					(byte)(timeStamp >>> 8),
					(byte)(timeStamp >>> 16),
					(byte)(timeStamp >>> 24),
					(byte)(timeStamp >>> 32),
					(byte)(timeStamp >>> 40),
					(byte)(timeStamp >>> 48),
					(byte)(timeStamp >>> 56)};

			// The GUID's first three groups are byte-reversed and its last 8 bytes copied as they
			// are. For example, 00112233-4455-6677-8899-aabbccddeeff gives 33 22 11 00 55 44 77 66
			// 88 99 aa bb cc dd ee ff. For an unparsable id, bytes 0-15 are left untouched.
			if (videoIdBytes != null)
			{
				header[0] = videoIdBytes[3];
				header[1] = videoIdBytes[2];
				header[2] = videoIdBytes[1];
				header[3] = videoIdBytes[0];
				header[4] = videoIdBytes[5];
				header[5] = videoIdBytes[4];
				header[6] = videoIdBytes[7];
				header[7] = videoIdBytes[6];
				System.arraycopy(videoIdBytes, 8, header, 8, 8);
			}

			// Bit 0x20 changes only when the extension's state changes, so repeated calls add the
			// 48 bytes only once (36 becomes 84). The size falls back to 36 when the extension is
			// removed or its flags are zero.
			if(extension != null && extension.flags != 0)
			{
				if((extHeaderFlags & 0x20) != 0x20)
				{
					extHeaderFlags |= 0x20;
					extHeaderSize += extension.size;
				}
			}
			else
			{
				if((extHeaderFlags & 0x20) == 0x20)
				{
					extHeaderFlags &= ~0x20;
					extHeaderSize = VIDEO_HEADER_TYPE_64;
				}
			}

			// The payload size is whatever is left after the headers. A 1036-byte buffer gives
			// 1000 without an extension and 952 with one. The extension bytes themselves are not
			// written here.
			frameSize = HEADER_SIZE - extHeaderSize;

			System.arraycopy(timeStampBytes, 0, header, 16, 8);
			System.arraycopy(intToBytes(frameCount), 0, header, 24, 4);
			System.arraycopy(intToBytes(frameSize), 0, header, 28, 4);
			// The 16-bit size at 32-33 and the flags at 34-35 complete the 36 header bytes.
			header[32] = (byte)extHeaderSize;
			header[32 + 1] = (byte)(extHeaderSize >> 8);
			header[34] = (byte)extHeaderFlags;
			header[34 + 1] = (byte)(extHeaderFlags >> 8);
		}

	}

	public String toString()
	{
		return "Video Command { " +
				"videoId: " + videoId +
				", frameSize: " + frameSize +
				", timeStamp: " + timeStamp +
				", frameCount: " + frameCount +
				", extHeaderSize: " + extHeaderSize +
				", extHeaderFlags: " + extHeaderFlags +
				" }";
	}

	/**
	 * Returns the 16 UUID bytes in big-endian order. Null or unparsable text gives null.
	 */
	public static byte[] uuidToBytes(String uuid)
	{
	    if(uuid == null)
	        return null;

		UUID uuidGuid = null;

		try
		{
			uuidGuid = UUID.fromString(uuid);
		}
		catch(Exception exc)
		{
			//swallow!
			return null;
		}

		long msb = uuidGuid.getMostSignificantBits();
		long lsb = uuidGuid.getLeastSignificantBits();
		final int BYTE_SIZE = 8;
		byte[] buffer = new byte[16];

		for (int i=0; i<8; i++)
		{
			buffer[(BYTE_SIZE-1) - i] = (byte)(msb >>> (i * BYTE_SIZE));
		}

		// Java reduces long shift counts modulo 64, so shifts of 64 to 120 act as 0 to 56. The
		// least significant half therefore lands big-endian in bytes 8-15.
		for (int i=BYTE_SIZE; i<BYTE_SIZE*2; i++) {
			buffer[(BYTE_SIZE*2-1) - i + BYTE_SIZE] = (byte)(lsb >>> (i * BYTE_SIZE));
		}

		return buffer;
	}
}
