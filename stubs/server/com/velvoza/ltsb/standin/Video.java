// Stand-in for the video-surveillance server's video channels: one live or playback stream of a camera
// (time, speed, PTZ, size), drawn as a JPEG per frame and framed as README.md here says ("Frame stream").
package com.velvoza.ltsb.standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.w3c.dom.Element;

final class Video {
	final UUID id = UUID.randomUUID();
	final Element camera;
	final String cameraId, cameraName;
	final boolean live;
	final int srcW, srcH;
	final long retentionMs;
	final boolean recorded;
	volatile int destW, destH, quality, top, left, right, bottom;
	volatile double fps, speed;
	volatile long time;
	volatile boolean paused, closed, frameInfo;
	/** The picture changed since the last message (a paused stream sends only then); true for the first. */
	volatile boolean changed = true;
	private long lastTick = System.currentTimeMillis();
	private int frames;

	/** in = the RequestStream input params (FPS, ComprLevel, DestWidth, DestHeight, Src*, Time, Speed). */
	Video(Element camera, boolean live, Map<String, String> in) {
		this.camera = camera;
		this.cameraId = camera.getAttribute("Id");
		this.cameraName = camera.getAttribute("Name");
		this.live = live;
		srcW = (int) DataSet.num(camera, "Width", 640);
		srcH = (int) DataSet.num(camera, "Height", 360);
		retentionMs = DataSet.num(camera, "RetentionDays", 7) * 86_400_000L;
		recorded = DataSet.num(camera, "SequencePeriod", 0) > 0 && DataSet.num(camera, "SequenceLength", 0) > 0;
		fps = Math.max(0.2, Math.min(30, dbl(in.get("FPS"), 8)));
		quality = (int) Math.max(1, Math.min(100, dbl(in.get("ComprLevel"), 75)));
		resize(in);
		top = (int) dbl(in.get("SrcTop"), 0);
		left = (int) dbl(in.get("SrcLeft"), 0);
		right = (int) dbl(in.get("SrcRight"), srcW);
		bottom = (int) dbl(in.get("SrcBottom"), srcH);
		time = live ? System.currentTimeMillis() : (long) dbl(in.get("Time"), System.currentTimeMillis() - 60_000);
		speed = live ? 1 : dbl(in.get("Speed"), 0); // the app opens a playback still and plays it by setting a speed
	}

	void resize(Map<String, String> in) {
		destW = (int) Math.max(16, Math.min(1920, dbl(in.get("DestWidth"), destW > 0 ? destW : srcW)));
		destH = (int) Math.max(16, Math.min(1080, dbl(in.get("DestHeight"), destH > 0 ? destH : srcH)));
	}

	static double dbl(String s, double def) {
		try {
			return (s == null || s.isEmpty()) ? def : Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Paused, or a playback at speed 0: the picture stands until a change. */
	boolean still() {
		return paused || (!live && speed == 0);
	}

	/** Milliseconds to wait between two messages (a still stream's: between two looks for a change). */
	long interval() {
		return still() ? 20 : !live && !recorded ? 1000 : (long) (1000 / fps);
	}

	/** Keeps a still stream's clock at now, so that time moves only from the change that ends the stillness. */
	synchronized void hold() {
		lastTick = System.currentTimeMillis();
	}

	/** Moves the playback clock to now and draws the next message. */
	byte[] nextMessage(DataSet data) throws IOException {
		long now = System.currentTimeMillis();
		int playbackFlags = live || recorded ? 0 : 0x40;
		synchronized (this) {
			if (live) {
				time = now;
			} else {
				if (!paused)
					time += (long) ((now - lastTick) * speed);
				long oldest = now - retentionMs;
				if (time >= now) {
					time = now;
					playbackFlags |= 0x20;
				}
				if (time <= oldest) {
					time = oldest;
					playbackFlags |= 0x10;
				}
			}
			lastTick = now;
			frames++;
		}
		String ptz;
		List<long[]> seq;
		synchronized (data) {
			seq = DataSet.sequences(camera, time, time);
			ptz = "Yes".equals(camera.getAttribute("PTZ")) ? String.format("PTZ pan %s tilt %s zoom %s %s",
					Xml.attr(camera, "Pan", "0"), Xml.attr(camera, "Tilt", "0"), Xml.attr(camera, "Zoom", "1"),
					Xml.attr(camera, "Preset", "")) : "";
		}
		if ((playbackFlags & 0x40) != 0) // no recordings: a notice with frame count 0, no payload, only the status block
			return message(id, time, 0, new byte[0], null, le(8).putInt(0).putInt(playbackFlags).array(), null);
		int state = seq.isEmpty() ? 0 : (0x4 | (time - seq.get(0)[0] < 20_000 ? 0x2 : 0));
		byte[] jpeg = draw(cameraName, time, destW, destH, quality,
				(live ? "LIVE" : "PLAYBACK x" + speed + (paused ? " paused" : "")) + (state != 0 ? "  REC" : ""), ptz);
		ByteBuffer sizes = le(48).putInt(srcW).putInt(srcH).putInt(top).putInt(left).putInt(right).putInt(bottom)
				.putInt(destW).putInt(destH).putInt(0).putFloat(1f).putInt(0).putInt(0);
		ByteBuffer status = le(8).putInt(state).putInt(playbackFlags);
		byte[] stats = frameInfo ? String.format("%s %dx%d %.1f fps q%d frame %d", cameraName, destW, destH, fps, quality,
				frames).getBytes(StandardCharsets.UTF_8) : null;
		return message(id, time, frames, jpeg, sizes.array(), status.array(), stats);
	}

	/** Base header (36 bytes) + the blocks present (flags 0x01, 0x02, 0x04) + payload. */
	static byte[] message(UUID id, long time, int count, byte[] payload, byte[] sizes, byte[] status, byte[] stats) {
		int flags = (sizes != null ? 1 : 0) | (status != null ? 2 : 0) | (stats != null ? 4 : 0);
		int headerSize = 36 + (sizes != null ? 48 : 0) + (status != null ? 8 : 0) + (stats != null ? 2 + stats.length : 0);
		ByteBuffer b = le(headerSize + payload.length).put(guid(id)).putLong(time).putInt(count).putInt(payload.length)
				.putShort((short) headerSize).putShort((short) flags);
		if (sizes != null)
			b.put(sizes);
		if (status != null)
			b.put(status);
		if (stats != null)
			b.putShort((short) stats.length).put(stats);
		return b.put(payload).array();
	}

	static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** The UUID in .NET byte order: the first three fields byte-reversed, the last eight bytes as they are. */
	static byte[] guid(UUID id) {
		ByteBuffer b = ByteBuffer.allocate(16);
		long msb = id.getMostSignificantBits();
		b.order(ByteOrder.LITTLE_ENDIAN).putInt((int) (msb >>> 32)).putShort((short) (msb >>> 16)).putShort((short) msb);
		b.order(ByteOrder.BIG_ENDIAN).putLong(id.getLeastSignificantBits());
		return b.array();
	}

	/** A JPEG of w x h showing the camera name, the frame time (UTC) and the given lines. */
	static byte[] draw(String name, long time, int w, int h, int quality, String... lines) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.35f));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
		g.fillRect((int) ((time / 20) % Math.max(1, w)), h - h / 8, Math.max(4, w / 20), h / 8);
		g.setColor(Color.WHITE);
		int size = Math.max(8, h / 14);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS 'UTC'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		int y = size + 4;
		g.drawString(name, 6, y);
		g.drawString(f.format(new Date(time)), 6, y += size + 4);
		for (String l : lines)
			if (l != null && !l.isEmpty())
				g.drawString(l, 6, y += size + 4);
		g.dispose();
		ImageWriter wr = ImageIO.getImageWritersByFormatName("jpeg").next();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bos)) {
			ImageWriteParam p = wr.getDefaultWriteParam();
			p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			p.setCompressionQuality(Math.max(0.01f, Math.min(1f, quality / 100f)));
			wr.setOutput(out);
			wr.write(null, new IIOImage(img, null, null), p);
		} finally {
			wr.dispose();
		}
		return bos.toByteArray();
	}

	/**
	 * One MPEG-1 Layer III frame of silence (32 kbit/s, 32 kHz, mono, 144 bytes, 36 ms): header, then zero side
	 * information and main data, which decode to silence.
	 */
	static final byte[] SILENT_MP3_FRAME = new byte[144];
	static {
		SILENT_MP3_FRAME[0] = (byte) 0xFF;
		SILENT_MP3_FRAME[1] = (byte) 0xFB;
		SILENT_MP3_FRAME[2] = (byte) 0x18;
		SILENT_MP3_FRAME[3] = (byte) 0xC0;
	}
}
