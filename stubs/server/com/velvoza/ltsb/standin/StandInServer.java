// Stand-in for the video-surveillance server, its address-book service, its push-registration service and
// its UPnP (SSDP) announcement, all in one plain-JDK program on 127.0.0.1 (README.md here).
package com.velvoza.ltsb.standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.w3c.dom.Element;

import com.velvoza.ltsb.standin.Commands.Channel;

public final class StandInServer {
	private static final String HOST = "127.0.0.1";
	private static final String UPNP_PREFIX = "uuid:9c61b882-c240-424b-ad49-96b46e3b54f9-";
	private static final char[] STORE_PASS = "standin".toCharArray();
	private static SSLContext serverSsl;
	private static final Random RANDOM = new Random();

	private final ServerSocket socket;
	private final Commands commands;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stand-in server");
		t.setDaemon(true);
		return t;
	});
	private final List<Socket> open = new ArrayList<>();
	private volatile boolean stopped;
	private DatagramSocket ssdp;

	/** Starts the server on 127.0.0.1:port (0 = a free port) with the data set found as README.md says. */
	public static StandInServer start(int port) throws IOException {
		return start(port, null);
	}

	public static StandInServer start(int port, Path dataFile) throws IOException {
		return new StandInServer(port, dataFile);
	}

	private StandInServer(int port, Path dataFile) throws IOException {
		System.setProperty("java.awt.headless", "true");
		socket = bind(port);
		try (InputStream in = openData(dataFile)) {
			commands = new Commands(new DataSet(in, HOST, socket.getLocalPort()), HOST, socket.getLocalPort());
		} catch (Exception e) {
			socket.close();
			throw new IOException("stand-in server: cannot load the data set: " + e, e);
		}
		Thread t = new Thread(this::acceptLoop, "stand-in server accept " + getPort());
		t.setDaemon(true);
		t.start();
	}

	/**
	 * A listening socket on port; 0 = a free port below the kernel's ephemeral range (20000-29999), so the app's own
	 * outgoing connections (which take ephemeral ports) cannot hold it while a test restarts the server on it.
	 */
	private static ServerSocket bind(int port) throws IOException {
		for (int i = 0; port == 0 && i < 100; i++) {
			ServerSocket s = new ServerSocket();
			try {
				s.setReuseAddress(true);
				s.bind(new InetSocketAddress(InetAddress.getByName(HOST), 20000 + RANDOM.nextInt(10000)));
				return s;
			} catch (IOException e) {
				s.close();
			}
		}
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(InetAddress.getByName(HOST), port));
		return s;
	}

	private static InputStream openData(Path dataFile) throws IOException {
		if (dataFile == null && System.getProperty("ltsb.standin.data") != null)
			dataFile = Paths.get(System.getProperty("ltsb.standin.data"));
		if (dataFile == null && Files.exists(Paths.get("stubs/server/data.xml")))
			dataFile = Paths.get("stubs/server/data.xml");
		if (dataFile != null)
			return Files.newInputStream(dataFile);
		InputStream in = StandInServer.class.getResourceAsStream("/data.xml");
		if (in == null)
			throw new IOException("no data set: pass a file, set -Dltsb.standin.data or run from the project directory");
		return in;
	}

	// ---- test hooks ----

	public int getPort() {
		return socket.getLocalPort();
	}

	/** http://127.0.0.1:port/ */
	public String getBaseUrl() {
		return "http://" + HOST + ":" + getPort() + "/";
	}

	/** The PIN made by the last RequestSecondStepAuthenticationPin, or null. */
	public String getLastPin() {
		return commands.lastPin;
	}

	/** Every RegisterForNotifications received (push service ones carry Cloud), input params as sent. */
	public List<Map<String, String>> getPushRegistrations() {
		return new ArrayList<>(commands.pushRegistrations);
	}

	/** Packets received on a push/upload channel (video push, audio push, footage), or -1 for an unknown id. */
	public int getReceivedPackets(String channelId) {
		Channel c = commands.channels.get(channelId);
		return c == null ? -1 : c.packets;
	}

	/** Bytes received on a push/upload channel or sent on an incoming audio channel (GET Audio), or -1 for an unknown id. */
	public long getChannelBytes(String channelId) {
		Channel c = commands.channels.get(channelId);
		return c == null ? -1 : c.bytes;
	}

	/** The id of the last channel opened of a kind (Audio, AudioPush, VideoPush, Footage), open or closed, or null. */
	public String getLastChannelId(String kind) {
		return commands.lastChannel.get(kind);
	}

	/** How often RequestActivation triggered this output or event (0 if never or unknown). */
	public int getActivations(String objectId) {
		synchronized (commands.data) {
			Element o = DataSet.find(commands.data.section("OutputsAndEvents"), null, objectId);
			return o == null ? 0 : (int) DataSet.num(o, "Activations", 0);
		}
	}

	/** An attribute of a camera in the live data set (e.g. Pan, Tilt, Zoom, Preset after PTZ commands), or null. */
	public String getCameraAttribute(String cameraId, String name) {
		synchronized (commands.data) {
			Element c = commands.data.camera(cameraId);
			return c == null || !c.hasAttribute(name) ? null : c.getAttribute(name);
		}
	}

	/** An attribute (CameraId, Time, User) of the bookmark made with this text (CreateBookmark's TagCategory), or null. */
	public String getBookmarkAttribute(String text, String name) {
		synchronized (commands.data) {
			for (Element b : Xml.kids(commands.data.section("Bookmarks"), "Bookmark"))
				if (text.equals(b.getAttribute("TagCategory")))
					return b.getAttribute(name);
			return null;
		}
	}

	/** The payload of the last packet received on a push/upload channel, or null. */
	public byte[] getLastPayload(String channelId) {
		Channel c = commands.channels.get(channelId);
		return c == null ? null : c.last;
	}

	/** A client-side TLS context that trusts this server's certificate (for https URLs to it). */
	public static synchronized SSLContext clientSslContext() throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore());
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(null, tmf.getTrustManagers(), null);
		return c;
	}

	public void stop() {
		stopped = true;
		commands.videos.values().forEach(v -> v.closed = true);
		commands.channels.values().forEach(c -> c.closed = true);
		try {
			socket.close();
		} catch (IOException e) {
		}
		if (ssdp != null)
			ssdp.close();
		synchronized (open) {
			for (Socket s : open)
				try {
					s.close();
				} catch (IOException e) {
				}
		}
		pool.shutdownNow();
	}

	/** args: [port (0 = free)] [data file] [SSDP UDP port]; prints the port. */
	public static void main(String[] args) throws Exception {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Paths.get(args[1]) : null);
		System.out.println(s.getPort());
		if (args.length > 2)
			System.out.println("ssdp " + s.startSsdp(Integer.parseInt(args[2])));
		Thread.currentThread().join();
	}

	// ---- SSDP ----

	/** Answers M-SEARCH on 127.0.0.1:udpPort (0 = free) with the description URL; returns the UDP port. */
	public synchronized int startSsdp(int udpPort) throws IOException {
		if (ssdp == null) {
			ssdp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(HOST), udpPort));
			pool.submit(this::ssdpLoop);
		}
		return ssdp.getLocalPort();
	}

	private void ssdpLoop() {
		byte[] buf = new byte[2048];
		while (!stopped) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				ssdp.receive(p);
				String req = new String(buf, 0, p.getLength(), StandardCharsets.US_ASCII);
				String st = header(req, "ST");
				if (!req.startsWith("M-SEARCH") || !(st.equals("ssdp:all") || st.equals("upnp:rootdevice")
						|| st.equals("urn:schemas-upnp-org:device:Basic:1")))
					continue;
				String id;
				synchronized (commands.data) {
					id = commands.data.server().getAttribute("Id");
				}
				byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + getBaseUrl()
						+ "upnp/description.xml\r\nSERVER: Java/17 UPnP/1.0 stand-in/1.0\r\nST: " + st + "\r\nUSN: " + UPNP_PREFIX + id
						+ "::" + st + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
				ssdp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
			} catch (IOException e) {
				if (!stopped)
					e.printStackTrace();
			}
		}
	}

	private static String header(String text, String name) {
		for (String line : text.split("\r?\n"))
			if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
				return line.substring(name.length() + 1).trim();
		return "";
	}

	private byte[] description() {
		Element srv;
		synchronized (commands.data) {
			srv = (Element) commands.data.server().cloneNode(false);
		}
		return ("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor>"
				+ "</specVersion><device><deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType><friendlyName>"
				+ Xml.esc(srv.getAttribute("Name")) + "</friendlyName><manufacturer>stand-in</manufacturer><modelDescription>"
				+ Xml.esc(srv.getAttribute("Description")) + "</modelDescription><modelName>stand-in</modelName><UDN>" + UPNP_PREFIX
				+ Xml.esc(srv.getAttribute("Id")) + "</UDN><presentationURL>" + getBaseUrl() + "</presentationURL></device></root>")
				.getBytes(StandardCharsets.UTF_8);
	}

	// ---- connections ----

	private void acceptLoop() {
		while (!stopped) {
			try {
				Socket s = socket.accept();
				try {
					pool.submit(() -> serve(s));
				} catch (RejectedExecutionException e) {
					// stopped meanwhile
					s.close();
				}
			} catch (IOException e) {
				if (!stopped)
					e.printStackTrace();
			}
		}
	}

	/** Tells TLS (first byte 0x16), HTTP (a method name) and the raw XML framing apart, then serves the socket. */
	private void serve(Socket s) {
		synchronized (open) {
			open.add(s);
		}
		try {
			int first = s.getInputStream().read();
			if (first < 0)
				return;
			if (first == 0x16) {
				// layered over the socket with its first byte given back: any provider takes that (the JDK's own one
				// cannot start beside Conscrypt, which takes no already-read bytes)
				SSLSocket tls = (SSLSocket) serverSsl().getSocketFactory().createSocket(new Unread(s, first), HOST, getPort(), true);
				tls.setUseClientMode(false);
				serve(tls);
				return;
			}
			InputStream in = new BufferedInputStream(new SequenceInputStream(new ByteArrayInputStream(new byte[] { (byte) first }),
					s.getInputStream()));
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			if (Character.isUpperCase(first))
				http(in, out);
			else
				raw(in, out);
		} catch (Exception | Error e) {
			// (printed here: the pool's Future would keep it silent)
			if (!stopped && !(e instanceof IOException))
				e.printStackTrace();
			else if (!stopped && e instanceof javax.net.ssl.SSLException)
				System.err.println("[stand-in server] TLS: " + e);
		} finally {
			synchronized (open) {
				open.remove(s);
			}
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** Raw socket mode: XML + CRLFCRLF in, XML + CRLFCRLF out, until the client closes. */
	private void raw(InputStream in, OutputStream out) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int c, state = 0;
		while ((c = in.read()) >= 0) {
			buf.write(c);
			state = (c == (state % 2 == 0 ? '\r' : '\n')) ? state + 1 : (c == '\r' ? 1 : 0);
			if (state == 4) {
				String req = buf.toString(StandardCharsets.UTF_8).trim();
				buf.reset();
				state = 0;
				if (!req.isEmpty()) {
					out.write(reply(commands.handle(req)));
					out.flush();
				}
			}
		}
	}

	/** The reply bytes: XML + CRLFCRLF. */
	private static byte[] reply(String xml) {
		return (xml + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
	}

	private void http(InputStream in, OutputStream out) throws IOException {
		while (!stopped) {
			String line = line(in);
			if (line == null)
				return;
			if (line.isEmpty())
				continue;
			String[] req = line.split(" ");
			Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (String l = line(in); l != null && !l.isEmpty(); l = line(in))
				if (l.indexOf(':') > 0)
					h.put(l.substring(0, l.indexOf(':')).trim(), l.substring(l.indexOf(':') + 1).trim());
			if ("100-continue".equalsIgnoreCase(h.get("Expect"))) {
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
			String target = req.length > 1 ? req[1] : "/";
			String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
			List<String> path = new ArrayList<>();
			for (String p : (target.contains("?") ? target.substring(0, target.indexOf('?')) : target).split("/"))
				if (!p.isEmpty())
					path.add(URLDecoder.decode(p, StandardCharsets.UTF_8));
			boolean chunked = "chunked".equalsIgnoreCase(h.get("Transfer-Encoding"));
			InputStream body = chunked ? new Chunked(in) : new Bounded(in, Long.parseLong(h.getOrDefault("Content-Length", "0")));
			boolean keep = !"close".equalsIgnoreCase(h.get("Connection")) && !line.endsWith("HTTP/1.0");
			if (!route(req[0], path, query, body, out, keep) || !keep)
				return;
			body.transferTo(OutputStream.nullOutputStream());
		}
	}

	/** Answers one HTTP request; false when the connection must be closed afterwards. */
	private boolean route(String method, List<String> path, String query, InputStream body, OutputStream out, boolean keep)
			throws IOException {
		String p0 = path.isEmpty() ? "" : path.get(0), p1 = path.size() > 1 ? path.get(1) : "", id = path.size() > 2 ? path.get(2) : "";
		if (p0.equalsIgnoreCase("api") && p1.equalsIgnoreCase("v1")) {
			String req = new String(body.readAllBytes(), StandardCharsets.UTF_8);
			if (req.isBlank() && id.equalsIgnoreCase("GetServerConfiguration"))
				req = "<Communication><Command><Type>Request</Type><Name>GetServerConfiguration</Name><InputParams><Param Name=\"ServerId\" Value=\""
						+ Xml.esc(param(query, "ServerId")) + "\"/></InputParams></Command></Communication>";
			return respond(out, 200, "text/xml; charset=utf-8", reply(commands.handle(req)), keep);
		}
		if (p1.equalsIgnoreCase("Communication") && method.equals("POST"))
			return respond(out, 200, "text/xml; charset=utf-8", reply(commands.handle(new String(body.readAllBytes(), StandardCharsets.UTF_8))), keep);
		if (p0.equalsIgnoreCase("upnp"))
			return respond(out, 200, "text/xml; charset=utf-8", description(), keep);
		if (method.equals("GET") && p1.equalsIgnoreCase("Video"))
			return video(id, "1".equals(param(query, "Pull")), out, keep);
		if (method.equals("GET") && p1.equalsIgnoreCase("Audio"))
			return audio(id, out);
		if (method.equals("POST") && (p1.equalsIgnoreCase("Video") || p1.equalsIgnoreCase("Audio") || p1.equalsIgnoreCase("Stream")))
			return upload(id, p1.equalsIgnoreCase("Audio"), body, body instanceof Chunked, out, keep);
		if (method.equals("GET")) {
			byte[] file = download(String.join("/", path));
			if (file != null)
				return respond(out, 200, file[0] == (byte) 0xFF ? "image/jpeg" : file[0] == (byte) 0x89 ? "image/png"
						: "application/octet-stream", file, keep);
		}
		return respond(out, 404, "text/plain", "Not Found".getBytes(StandardCharsets.US_ASCII), keep);
	}

	private static String param(String query, String name) {
		for (String kv : query.split("&"))
			if (kv.startsWith(name + "="))
				return URLDecoder.decode(kv.substring(name.length() + 1), StandardCharsets.UTF_8);
		return "";
	}

	private static boolean respond(OutputStream out, int code, String type, byte[] body, boolean keep) throws IOException {
		String reason = code == 200 ? "OK" : code == 400 ? "Bad Request" : "Not Found";
		out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ (keep ? "" : "\r\nConnection: close") + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
		return keep;
	}

	private static void startStream(OutputStream out, String type) throws IOException {
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	/** The frame stream of a video: one message (pull) or messages at the stream's rate (a still one's on a change) until it is closed. */
	private boolean video(String id, boolean pull, OutputStream out, boolean keep) throws IOException {
		Video v = commands.videos.get(id);
		if (v == null)
			return respond(out, 404, "text/plain", new byte[0], keep);
		if (pull)
			return respond(out, 200, "application/octet-stream", v.nextMessage(commands.data), keep);
		startStream(out, "application/octet-stream");
		for (long next = System.currentTimeMillis(); !v.closed && !stopped;) {
			if (v.still() && !v.changed) {
				v.hold();
			} else {
				v.changed = false;
				out.write(v.nextMessage(commands.data));
				out.flush();
			}
			next = Math.max(next + v.interval(), System.currentTimeMillis() - 1000);
			sleep(next - System.currentTimeMillis());
		}
		return false;
	}

	/** Incoming audio: silent MP3 frames in real time until the stream is closed. */
	private boolean audio(String id, OutputStream out) throws IOException {
		Channel c = commands.channels.get(id);
		if (c == null || !c.kind.equals("Audio"))
			return respond(out, 404, "text/plain", new byte[0], false);
		startStream(out, "audio/mpeg");
		while (!c.closed && !stopped) {
			for (int i = 0; i < 10; i++)
				out.write(Video.SILENT_MP3_FRAME);
			out.flush();
			c.bytes += 10 * Video.SILENT_MP3_FRAME.length;
			sleep(360);
		}
		return false;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(Math.max(0, ms));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Packets (36-byte header with payload and header size, then payload) posted to a push/upload channel. With a
	 * Content-Length body the reply comes after the body; with a chunked body it is streamed per packet. Audio push
	 * gets a 40-byte status per packet (flags 0x100 + XML body when the stream is unknown or closed); video push and
	 * footage get 400 Bad Request for an unknown stream or a malformed packet.
	 */
	private boolean upload(String id, boolean audio, InputStream body, boolean streaming, OutputStream out, boolean keep) throws IOException {
		Channel c = commands.channels.get(id);
		boolean bad = c == null || c.closed || c.kind.equals("Audio") || audio != c.kind.equals("AudioPush");
		if (bad && !audio)
			return respond(out, 400, "text/plain", "Bad Request".getBytes(StandardCharsets.US_ASCII), false);
		ByteArrayOutputStream replies = new ByteArrayOutputStream();
		if (streaming)
			startStream(out, "application/octet-stream");
		byte[] header = new byte[36];
		while (true) {
			int n = body.readNBytes(header, 0, 36);
			if (n == 0)
				break;
			ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
			int payload = b.getInt(28), headerSize = b.getShort(32) & 0xffff;
			if (n < 36 || headerSize < 36 || payload < 0 || payload > 64 << 20)
				return streaming ? false : respond(out, 400, "text/plain", "Bad Request".getBytes(StandardCharsets.US_ASCII), false);
			body.readNBytes(headerSize - 36);
			byte[] data = body.readNBytes(payload);
			if (!bad) {
				c.packets++;
				c.bytes += data.length;
				c.last = data;
				if (c.kind.equals("Footage") && c.bytes >= c.expected)
					synchronized (commands.data) {
						c.export.setAttribute("Size", Long.toString(c.bytes));
						c.export.setAttribute("State", "100");
						c.export.setAttribute("CompletedTime", Long.toString(System.currentTimeMillis()));
						c.export.removeAttribute("Uploading");
					}
			}
			if (audio) {
				(streaming ? out : replies).write(audioStatus(id, b.getInt(24), bad ? 5 : 0));
				out.flush();
			}
		}
		return streaming ? false : respond(out, 200, "application/octet-stream", replies.toByteArray(), keep);
	}

	/** The reply to one audio packet: 40-byte header (stream GUID, time, sequence, length, 40, flags, 0) [+ XML body]. */
	private static byte[] audioStatus(String id, int sequence, int errorCode) {
		byte[] xml = errorCode == 0 ? new byte[0] : ("<Communication><Command><Type>Response</Type><Name>AudioStream</Name><Result>Error"
				+ "</Result><ErrorCode>" + errorCode + "</ErrorCode></Command></Communication>").getBytes(StandardCharsets.UTF_8);
		UUID uuid;
		try {
			uuid = UUID.fromString(id);
		} catch (IllegalArgumentException e) {
			uuid = new UUID(0, 0);
		}
		return Video.le(40 + xml.length).put(Video.guid(uuid)).putLong(System.currentTimeMillis()).putInt(sequence).putInt(40 + xml.length)
				.putShort((short) 40).putShort((short) (xml.length > 0 ? 0x100 : 0)).putInt(0).put(xml).array();
	}

	/** Files reachable by link: any data element's Link (export packages) or ThumbLink, and the co-branding logos. */
	private byte[] download(String path) throws IOException {
		String name, size;
		boolean thumb = false;
		synchronized (commands.data) {
			Element hit = null;
			for (Element e : commands.data.all("*"))
				if (path.equals(e.getAttribute("Link")) || (thumb = path.equals(e.getAttribute("ThumbLink")))) {
					hit = e;
					break;
				}
			if (hit == null) {
				Element st = commands.data.section("Settings");
				if (!path.equals(strip(st.getAttribute("CoBrandingLogoSmall"))) && !path.equals(strip(st.getAttribute("CoBrandingLogoLarge"))))
					return null;
				name = commands.data.server().getAttribute("Name");
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(ImageIO.read(new ByteArrayInputStream(Video.draw(name, System.currentTimeMillis(), 200, 60, 90))), "png", png);
				return png.toByteArray();
			}
			name = hit.getAttribute("Name");
			size = hit.getAttribute("Size");
		}
		if (thumb)
			return Video.draw(name, System.currentTimeMillis(), 320, 240, 70);
		byte[] data = new byte[(int) Math.min(8 << 20, Math.max(0, Video.dbl(size, 0)))];
		byte[] label = ("stand-in export " + name + "\n").getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < data.length; i++)
			data[i] = label[i % label.length];
		return data;
	}

	private static String strip(String link) {
		return link.startsWith("/") ? link.substring(1) : link;
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			b.write(c);
		if (c < 0 && b.size() == 0)
			return null;
		String s = b.toString(StandardCharsets.ISO_8859_1);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	/** A request body of known length. */
	private static final class Bounded extends InputStream {
		private final InputStream in;
		private long left;

		Bounded(InputStream in, long length) {
			this.in = in;
			this.left = length;
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0 || left <= 0)
				return len == 0 ? 0 : -1;
			int n = in.read(b, off, (int) Math.min(len, left));
			if (n < 0)
				throw new EOFException();
			left -= n;
			return n;
		}
	}

	/** A chunked request body. */
	private static final class Chunked extends InputStream {
		private final InputStream in;
		private long left;
		private boolean done;

		Chunked(InputStream in) {
			this.in = in;
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0 || done)
				return len == 0 ? 0 : -1;
			if (left == 0) {
				String size = line(in);
				if (size != null && size.isEmpty())
					size = line(in);
				if (size == null)
					throw new EOFException();
				left = Long.parseLong(size.split(";")[0].trim(), 16);
				if (left == 0) {
					for (String l = line(in); l != null && !l.isEmpty(); l = line(in))
						;
					done = true;
					return -1;
				}
			}
			int n = in.read(b, off, (int) Math.min(len, left));
			if (n < 0)
				throw new EOFException();
			left -= n;
			return n;
		}
	}

	// ---- TLS ----

	/** A self-signed certificate for localhost/127.0.0.1, made once with the JDK's keytool and kept in the temp dir. */
	private static synchronized KeyStore keyStore() throws Exception {
		File f = new File(System.getProperty("java.io.tmpdir"), "ltsb-standin-server.p12");
		if (!f.exists()) {
			File tmp = new File(f.getPath() + "." + ProcessHandle.current().pid());
			Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
					"-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
					"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", tmp.getPath(),
					"-storepass", new String(STORE_PASS), "-keypass", new String(STORE_PASS)).inheritIO().start();
			if (p.waitFor() != 0 || !(tmp.renameTo(f) || f.exists()))
				throw new IOException("keytool failed");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(f)) {
			ks.load(in, STORE_PASS);
		}
		return ks;
	}

	private static synchronized SSLContext serverSsl() throws Exception {
		if (serverSsl == null) {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore(), STORE_PASS);
			serverSsl = SSLContext.getInstance("TLS");
			serverSsl.init(kmf.getKeyManagers(), null, null);
		}
		return serverSsl;
	}

	/** An accepted socket whose already-read first byte is read again, for a TLS socket layered over it. */
	private static final class Unread extends Socket {
		private final Socket s;
		private final InputStream in;

		Unread(Socket s, int first) throws IOException {
			this.s = s;
			in = new SequenceInputStream(new ByteArrayInputStream(new byte[] { (byte) first }), s.getInputStream());
		}

		@Override
		public InputStream getInputStream() {
			return in;
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			return s.getOutputStream();
		}

		@Override
		public boolean isConnected() {
			return s.isConnected();
		}

		@Override
		public boolean isClosed() {
			return s.isClosed();
		}

		@Override
		public InetAddress getInetAddress() {
			return s.getInetAddress();
		}

		@Override
		public int getPort() {
			return s.getPort();
		}

		@Override
		public InetAddress getLocalAddress() {
			return s.getLocalAddress();
		}

		@Override
		public int getLocalPort() {
			return s.getLocalPort();
		}

		@Override
		public java.net.SocketAddress getRemoteSocketAddress() {
			return s.getRemoteSocketAddress();
		}

		@Override
		public java.net.SocketAddress getLocalSocketAddress() {
			return s.getLocalSocketAddress();
		}

		@Override
		public void setSoTimeout(int timeout) throws java.net.SocketException {
			s.setSoTimeout(timeout);
		}

		@Override
		public int getSoTimeout() throws java.net.SocketException {
			return s.getSoTimeout();
		}

		@Override
		public void setTcpNoDelay(boolean on) throws java.net.SocketException {
			s.setTcpNoDelay(on);
		}

		@Override
		public void shutdownInput() throws IOException {
			s.shutdownInput();
		}

		@Override
		public void shutdownOutput() throws IOException {
			s.shutdownOutput();
		}

		@Override
		public boolean isInputShutdown() {
			return s.isInputShutdown();
		}

		@Override
		public boolean isOutputShutdown() {
			return s.isOutputShutdown();
		}

		@Override
		public void close() throws IOException {
			s.close();
		}
	}
}
