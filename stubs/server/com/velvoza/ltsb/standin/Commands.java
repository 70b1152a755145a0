// Stand-in for the video-surveillance server's command processor: sessions (Connect, LogIn, second step),
// views, streams, alarms, investigations, exports, outputs/events, access control, PTZ, sequences and
// thumbnails, answered from the data set and changing it in memory (README.md here).
package com.velvoza.ltsb.standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import com.velvoza.ltsb.standin.Xml.Reply;

/**
 * Serves each request from DOM elements held in memory, under a lock on the whole data set, and
 * writes every change back into those elements. Nothing is stored beyond the running process, and
 * no camera, recorder or device is contacted. Streams, thumbnails, exports and PTZ moves are all
 * simulated from attributes in the data set.
 */
final class Commands {
	static final String MY_INVESTIGATIONS = "A3B9C5FB-FAAD-42C8-AB73-B79D6FFFDBC1";
	static final String NO_ID = "00000000-0000-0000-0000-000000000000";
	private static final Set<String> BEFORE_LOGIN = Set.of("LogIn", "LiveMessage", "Disconnect",
			"RequestSecondStepAuthenticationPin", "VerifySecondStepAuthenticationPin");
	private static final SecureRandom RANDOM = new SecureRandom();

	/** One client connection (ConnectionId). */
	static final class Session {
		final String id = UUID.randomUUID().toString();
		final SessionCipher cipher = new SessionCipher();
		volatile Element user, pending;
		volatile String pin, deviceId;
		final Set<String> channels = ConcurrentHashMap.newKeySet();
	}

	/** A channel other than incoming video: kind Audio (to the client), AudioPush, VideoPush or Footage. */
	static final class Channel {
		final String kind;
		final Session session;
		volatile boolean closed;
		volatile long bytes, expected; // bytes received (push/upload) or sent (Audio)
		volatile int packets;
		volatile byte[] last;
		Element export;

		Channel(String kind, Session session) {
			this.kind = kind;
			this.session = session;
		}
	}

	final DataSet data;
	final String host;
	final int port;
	final Map<String, Session> sessions = new ConcurrentHashMap<>();
	final Map<String, Video> videos = new ConcurrentHashMap<>();
	/** Channels by id; closed ones stay (closed = true) so tests can still ask about them. */
	final Map<String, Channel> channels = new ConcurrentHashMap<>();
	final Map<String, String> lastChannel = new ConcurrentHashMap<>();
	final List<Map<String, String>> pushRegistrations = new CopyOnWriteArrayList<>();
	volatile String lastPin;

	Commands(DataSet data, String host, int port) {
		this.data = data;
		this.host = host;
		this.port = port;
	}

	/** Answers one request envelope; returns the reply document (without the terminator). */
	String handle(String xml) {
		Session s = null;
		boolean encrypted = false;
		Reply r;
		try {
			Element comm = Xml.parse(xml).getDocumentElement();
			String cid = Xml.text(comm, "ConnectionId");
			s = cid == null ? null : sessions.get(cid);
			Element cmd = Xml.kid(comm, "Command");
			String enc = Xml.text(comm, "EncryptedCommand");
			if (enc != null) {
				encrypted = s != null && s.cipher.ready();
				String plain = encrypted ? s.cipher.decrypt(enc) : null;
				if (plain == null)
					return wrap(new Reply("").error(12, "Cannot decrypt the command for this connection").xml());
				cmd = Xml.parse(plain).getDocumentElement();
			}
			String name = Xml.text(cmd, "Name");
			Map<String, String> in = Xml.params(cmd, "InputParams");
			r = new Reply(name);
			boolean sessionless = "Connect".equals(name) || "GetServerConfiguration".equals(name)
					|| ("RegisterForNotifications".equals(name) && in.containsKey("Cloud"));
			if (s == null && !sessionless)
				r.error(12, "Unknown connection");
			else if (!sessionless && !BEFORE_LOGIN.contains(name) && s.user == null)
				r.error(23, "Not logged in");
			else
				synchronized (data) {
					dispatch(name, in, s, r);
				}
		} catch (Exception e) {
			e.printStackTrace();
			r = new Reply("").error(1, "Bad request: " + e);
		}
		return wrap(encrypted ? "<EncryptedCommand>" + s.cipher.encrypt(r.xml()) + "</EncryptedCommand>" : r.xml());
	}

	private static String wrap(String command) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Communication>" + command + "</Communication>";
	}

	private void dispatch(String name, Map<String, String> in, Session s, Reply r) throws Exception {
		switch (name) {
		case "Connect": connect(in, r); break;
		case "LogIn": logIn(in, s, r); break;
		case "RequestSecondStepAuthenticationPin":
			if (s.pending == null) {
				r.error(23, "No login is waiting for a second step");
			} else {
				// The six-digit PIN is printed to this process's console and kept in lastPin.
				// Nothing is sent through the SecondStepAuthenticationProvider that was named at
				// login. For example, a random value of 42 is formatted as "000042".
				s.pin = lastPin = String.format("%06d", RANDOM.nextInt(1_000_000));
				System.out.println("[stand-in server] second-step PIN for " + s.pending.getAttribute("Name") + ": " + s.pin);
			}
			break;
		case "VerifySecondStepAuthenticationPin":
			if (s.pending == null)
				r.error(23, "No login is waiting for a second step");
			else if (s.pin == null || !s.pin.equals(in.get("SecondStepAuthenticationPin")))
				r.error(36, "Wrong PIN");
			else {
				s.user = s.pending;
				s.pending = null;
				s.pin = null;
				settings(r, s.user);
			}
			break;
		case "LiveMessage": break;
		case "Disconnect":
			if (s != null) {
				for (String c : s.channels)
					close(c);
				sessions.remove(s.id);
			}
			break;
		case "GetServerConfiguration": addressBook(in, r); break;
		case "RegisterForNotifications": register(in, s, r); break;
		case "GetBanners":
		case "GetChangesStateId": {
			Element b = data.section("Banners");
			r.put("BannerChangesStateId", Xml.attr(b, "StateId", "0"));
			if (name.equals("GetBanners"))
				r.items(Xml.kids(b), e -> true);
			break;
		}
		case "GetViews": views(s, r); break;
		case "GetViewCameras": viewCameras(in.getOrDefault("ViewId", ""), s, r); break;
		case "RequestStream": requestStream(in, s, r); break;
		case "RequestAudioStream": requestAudio(in, s, r); break;
		case "CloseStream":
			if (!close(in.containsKey("VideoId") ? in.get("VideoId") : footageOf(in.get("ExportId"))))
				r.error(5, "Unknown stream");
			break;
		case "ChangeStream": changeStream(in, r); break;
		case "PauseStream":
		case "ResumeStream":
		case "NextStreamFrame":
		case "SetPlaybackRange":
		case "RequestFrameInfo": {
			Video v = videos.get(in.getOrDefault("VideoId", ""));
			if (v == null) {
				r.error(5, "Unknown stream");
			} else if (name.equals("NextStreamFrame")) {
				v.resize(in);
				v.quality = (int) Video.dbl(in.get("ComprLevel"), v.quality);
				v.changed = true;
			} else if (name.equals("RequestFrameInfo")) {
				v.frameInfo = "Yes".equalsIgnoreCase(in.get("Visible")) || "Yes".equalsIgnoreCase(in.get("ExtendedInfo"));
				v.changed = true;
			} else if (!name.equals("SetPlaybackRange")) {
				v.paused = name.equals("PauseStream");
				v.changed = true;
			}
			break;
		}
		case "GetPtzPresets": {
			Video v = videos.get(in.getOrDefault("VideoId", ""));
			Element cam = v != null ? v.camera : data.camera(in.get("VideoId"));
			if (cam == null)
				r.error(5, "Unknown stream");
			else
				for (String p : presets(cam))
					r.put(p, p);
			break;
		}
		case "ControlPTZ": {
			Element cam = data.camera(in.get("CameraId"));
			if (cam == null)
				r.error(5, "Unknown camera");
			else if (!"Yes".equals(cam.getAttribute("PTZ")))
				r.error(1, "Not a PTZ camera");
			else
				ptz(cam, "Zoom".equalsIgnoreCase(in.get("Type")) ? 0 : Video.dbl(in.get("GestureXPercent"), 0),
						"Zoom".equalsIgnoreCase(in.get("Type")) ? 0 : Video.dbl(in.get("GestureYPercent"), 0),
						"Zoom".equalsIgnoreCase(in.get("Type")) ? Video.dbl(in.get("GestureYPercent"), 0) / 100 : 0);
			break;
		}
		case "GetSequences": sequences(in, s, r); break;
		case "GetThumbnail":
		case "GetThumbnailByTime": thumbnail(in, s, r); break;
		case "GetCapabilities": {
			Element cam = data.camera(in.get("CameraId"));
			if (cam == null || !DataSet.mayView(s.user, cam.getAttribute("Id")))
				r.error(5, "Unknown camera");
			else
				capabilities(cam, s, r);
			break;
		}
		case "GetOutputsAndEvents": outputsAndEvents(in.getOrDefault("CameraId", ""), s, r); break;
		case "RequestActivation": {
			Element o = DataSet.find(data.section("OutputsAndEvents"), null, in.get("ObjectId"));
			if (o == null) {
				r.error(5, "Unknown output or event");
			} else {
				o.setAttribute("Activations", Long.toString(DataSet.num(o, "Activations", 0) + 1));
				o.setAttribute("LastActivated", Long.toString(System.currentTimeMillis()));
			}
			break;
		}
		case "CreateBookmark": {
			// on a camera stream at its current time; on an open video push channel (its own camera) at the push time, now
			String id = in.getOrDefault("VideoId", "");
			Video v = videos.get(id);
			Channel push = channels.get(id);
			if (v == null && (push == null || push.closed || !push.kind.equals("VideoPush")))
				r.error(5, "Unknown stream");
			else
				r.put("BookmarkId", data.add(data.section("Bookmarks"), "Bookmark", "Id", uuid(), "CameraId", v != null ? v.cameraId : id,
						"Time", Long.toString(v != null ? v.time : System.currentTimeMillis()), "TagCategory", in.get("TagCategory"),
						"User", user(s)).getAttribute("Id"));
			break;
		}
		case "ExportRecording": {
			// The app sends CameraId = investigation name and Aliases = camera id, Duration = the end time (ms).
			Element cam = data.camera(in.get("Aliases")) != null ? data.camera(in.get("Aliases")) : data.camera(in.get("CameraId"));
			long[] span = span(in);
			Element inv = cam == null ? null : investigation(cam == data.camera(in.get("CameraId")) ? cam.getAttribute("Name")
					: in.get("CameraId"), "", cam, span[0], span[1], s, r);
			if (cam == null) {
				r.error(5, "Unknown camera");
			} else if (inv != null) {
				Element ex = newExport(cam, "Avi", span[0], span[1], user(s));
				inv.setAttribute("AviExportId", ex.getAttribute("ExportId"));
				r.put("ExportId", ex.getAttribute("ExportId")).put("ItemId", inv.getAttribute("Id"));
			}
			break;
		}
		case "DeleteInvestigation": {
			Element inv = DataSet.find(data.section("Investigations"), "Investigation", in.get("Id"));
			if (inv == null)
				r.error(5, "Unknown investigation");
			else if (!inv.getAttribute("CreatedBy").equalsIgnoreCase(user(s)) && !setting(s, "ViewOthersInvestigations"))
				r.error(25, "Insufficient rights");
			else {
				for (String t : new String[] { "Db", "Avi", "Mkv", "Jpeg", "Png" })
					removeExport(inv.getAttribute(t + "ExportId"));
				inv.getParentNode().removeChild(inv);
			}
			break;
		}
		case "GetInvestigations": investigations(in, s, r); break;
		case "CreateInvestigation": createInvestigation(in, s, r); break;
		case "StartInvestigationExport": {
			Element inv = DataSet.find(data.section("Investigations"), "Investigation", in.get("Id"));
			if (inv == null) {
				r.error(5, "Unknown investigation");
			} else {
				Element cam = Xml.kid(inv, "Camera");
				String type = in.getOrDefault("Format", "Db");
				Element ex = newExport(cam, type, DataSet.num(inv, "StartTime", 0), DataSet.num(inv, "EndTime", 0), user(s));
				inv.setAttribute(type + "ExportId", ex.getAttribute("ExportId"));
				r.put("ExportId", ex.getAttribute("ExportId"));
			}
			break;
		}
		case "DeleteInvestigationExport": {
			Element inv = DataSet.find(data.section("Investigations"), "Investigation", in.get("Id"));
			String key = in.getOrDefault("ExportType", "") + "ExportId";
			if (inv == null || !inv.hasAttribute(key)) {
				r.error(5, "Unknown investigation export");
			} else {
				removeExport(inv.getAttribute(key));
				inv.removeAttribute(key);
			}
			break;
		}
		case "StartExport":
		case "RunExport": {
			// RunExport Version = investigation id, Id = package type (Db, Avi, ...) deletes that package of the investigation.
			Element inv = DataSet.find(data.section("Investigations"), "Investigation", in.get("Version"));
			Element ex = export(inv != null ? inv.getAttribute(in.get("Id") + "ExportId") : in.get("Id"));
			if (ex != null && inv != null) {
				removeExport(ex.getAttribute("ExportId"));
				inv.removeAttribute(in.get("Id") + "ExportId");
			} else if (ex == null) {
				r.error(5, "Unknown export");
			} else {
				ex.setAttribute("State", "0");
				ex.setAttribute("QueuedTime", Long.toString(System.currentTimeMillis()));
				ex.setAttribute("CompletedTime", "0");
			}
			break;
		}
		case "GetExports":
		case "GetExport": exports(name, in, s, r); break;
		case "GetAlarmSettings": alarmSettings(r); break;
		case "GetAlarmList": alarms(in, s, r); break;
		case "UpdateAlarm":
		case "AcknowledgeAlarm": updateAlarm(name, in, s, r); break;
		case "GetPermittedUsers":
			r.body.append("<Items>");
			for (Element u : Xml.kids(data.section("Users"), "User"))
				if (DataSet.mayView(u, in.getOrDefault("SourceId", "")))
					r.body.append("<Item Id=\"").append(UUID.nameUUIDFromBytes(u.getAttribute("Name").getBytes()))
							.append("\" Type=\"Username\" Name=\"").append(Xml.esc(u.getAttribute("Name")))
							.append("\"><Properties Username=\"").append(Xml.esc(u.getAttribute("Name"))).append("\"/></Item>");
			r.body.append("</Items>");
			break;
		case "GetAccessControlDoors":
		case "GetAccessRequestEvents":
		case "GetAccessControlEvents":
		case "GetAccessControlEventCategories":
		case "GetAccessControlDoorStates":
		case "ExecuteAccessControlCommand": AccessControl.handle(this, name, in, s, r); break;
		case "RequestFootageStream": footage(in, s, r); break;
		default: r.error(1, "Unknown command " + name);
		}
	}

	static String uuid() {
		return UUID.randomUUID().toString();
	}

	static String user(Session s) {
		return s.user == null ? "" : s.user.getAttribute("Name");
	}

	// ---- session ----

	private void connect(Map<String, String> in, Reply r) {
		Session s = new Session();
		s.deviceId = in.get("DeviceId");
		if (in.get("PublicKey") != null && !s.cipher.agree(in.get("PublicKey"))) {
			r.error(1, "Invalid public key");
			return;
		}
		sessions.put(s.id, s);
		Element srv = data.server();
		r.put("ConnectionId", s.id).put("PublicKey", s.cipher.publicKey()).put("ServerId", srv.getAttribute("Id"))
				.put("EulaAccepted", Xml.attr(srv, "EulaAccepted", "Yes"))
				.put("EnableOemedClients", Xml.attr(srv, "EnableOemedClients", "Yes"))
				.put("ServerProductCode", Xml.attr(srv, "ServerProductCode", "2"));
		r.items(List.of(srv), e -> true);
	}

	private void logIn(Map<String, String> in, Session s, Reply r) {
		Element u = data.user(in.get("Username"));
		s.user = s.pending = null;
		// The password is compared as plain text with the user's Password attribute in the data
		// set.
		if (u == null || !u.getAttribute("Password").equals(in.getOrDefault("Password", ""))) {
			r.error(15, "Incorrect username/password");
		} else if ("None".equals(u.getAttribute("Rights"))) {
			r.error(25, "Insufficient rights");
		} else if (u.hasAttribute("SecondStep")) {
			s.pending = u;
			s.pin = null;
			r.error(34, "Second step authentication required").put("SecondStepAuthenticationProvider", u.getAttribute("SecondStep"));
		} else {
			s.user = u;
			settings(r, u);
		}
	}

	/** The login answer: the Settings element, overridden by the user's own Settings child. */
	Map<String, String> settings(Reply r, Element user) {
		Map<String, String> m = new LinkedHashMap<>();
		for (Element e : Arrays.asList(data.section("Settings"), Xml.kid(user, "Settings"))) {
			NamedNodeMap at = e == null ? null : e.getAttributes();
			for (int i = 0; at != null && i < at.getLength(); i++)
				m.put(at.item(i).getNodeName(), at.item(i).getNodeValue());
		}
		if (r != null)
			m.forEach(r::put);
		return m;
	}

	private boolean setting(Session s, String key) {
		return "Yes".equalsIgnoreCase(settings(null, s.user).get(key));
	}

	private void register(Map<String, String> in, Session s, Reply r) {
		Map<String, String> reg = new LinkedHashMap<>(in);
		if (!in.containsKey("Cloud")) {
			String name = in.get("DeviceName") == null || !s.cipher.ready() ? null : s.cipher.decrypt(in.get("DeviceName"));
			reg.put("DeviceName", name != null ? name : in.getOrDefault("DeviceName", ""));
			reg.put("User", user(s));
		}
		if (in.getOrDefault("DeviceId", "").isEmpty())
			r.error(1, "DeviceId missing");
		else
			pushRegistrations.add(Collections.unmodifiableMap(reg));
	}

	private void addressBook(Map<String, String> in, Reply r) {
		Element srv = data.server();
		if (!srv.getAttribute("Id").equalsIgnoreCase(in.getOrDefault("ServerId", ""))) {
			r.error(21, "Unknown server id");
		} else if ("No".equals(srv.getAttribute("AddressBook"))) {
			r.error(24, "Feature disabled");
		} else {
			r.put("ServerId", srv.getAttribute("Id")).put("ServerName", srv.getAttribute("Name")).put("IsAlive", "Yes");
			r.body.append("<Items><Item Id=\"").append(NO_ID).append("\" Type=\"Endpoint\" Folder=\"Yes\"><Properties/><Items>");
			for (Element c : Xml.kids(srv, "Connection"))
				r.body.append("<Item Id=\"").append(NO_ID).append("\" Type=\"Endpoint\"><Properties ConnectionString=\"")
						.append(Xml.esc(c.getAttribute("ConnectionString"))).append("\" EndpointType=\"AutomaticUrl\"/><Items/></Item>");
			r.body.append("</Items></Item></Items>");
		}
	}

	// ---- views and cameras ----

	private Predicate<Element> visible(Session s) {
		return e -> !e.getTagName().equals("Camera") || DataSet.mayView(s.user, e.getAttribute("Id"));
	}

	private void views(Session s, Reply r) {
		Predicate<Element> keep = visible(s);
		StringBuilder b = r.body.append("<Items><Item Id=\"").append(UUID.nameUUIDFromBytes("views".getBytes()))
				.append("\" Name=\"Views\" Type=\"Folder\"><Properties/><Items>");
		b.append("<Item Id=\"").append(DataSet.ALL_CAMERAS_GROUP).append("\" Name=\"All cameras\" Type=\"Group\"><Properties/><Items>")
				.append("<Item Id=\"").append(DataSet.ALL_CAMERAS_VIEW).append("\" Name=\"All cameras\" Type=\"View\"><Properties/><Items>");
		for (Element c : data.cameras())
			if (keep.test(c))
				Xml.item(b, c, keep);
		b.append("</Items></Item></Items></Item>");
		for (Element g : Xml.kids(data.section("Views")))
			Xml.item(b, g, keep);
		b.append("</Items></Item></Items>");
	}

	private void viewCameras(String viewId, Session s, Reply r) {
		List<Element> list;
		if (viewId.isEmpty()) {
			list = Xml.kids(data.section("Views"));
		} else if (viewId.equalsIgnoreCase(DataSet.ALL_CAMERAS_VIEW)) {
			list = data.cameras();
		} else {
			Element v = DataSet.find(data.section("Views"), null, viewId);
			if (v == null) {
				r.error(5, "Unknown view");
				return;
			}
			list = Xml.kids(v);
		}
		r.body.append("<SubItems>");
		for (Element e : list) {
			if (!visible(s).test(e))
				continue;
			boolean cam = e.getTagName().equals("Camera");
			r.body.append("<Item Id=\"").append(Xml.esc(e.getAttribute("Id"))).append("\" Name=\"").append(Xml.esc(e.getAttribute("Name")))
					.append("\" Type=\"").append(e.getTagName()).append("\" SubsCount=\"")
					.append(cam ? 0 : Xml.kids(e).stream().filter(visible(s)).count()).append('"');
			if (cam)
				r.body.append(" SrcWidth=\"").append(Xml.attr(e, "Width", "640")).append("\" SrcHeight=\"").append(Xml.attr(e, "Height", "360")).append('"');
			r.body.append("/>");
		}
		r.body.append("</SubItems>");
	}

	private void capabilities(Element cam, Session s, Reply r) {
		boolean playback = !"No".equals(s.user.getAttribute("Playback")) && !DataSet.sequences(cam, 0, Long.MAX_VALUE).isEmpty();
		r.put("Live", "Yes").put("PTZ", Xml.attr(cam, "PTZ", "No")).put("Preset", presets(cam).isEmpty() ? "No" : "Yes")
				.put("Playback", playback ? "Yes" : "No").put("Sequences", playback ? "Yes" : "No")
				.put("ExportAvi", Xml.attr(cam, "ExportAvi", "Yes")).put("ExportJpeg", Xml.attr(cam, "ExportJpeg", "Yes"));
	}

	static List<String> presets(Element cam) {
		List<String> l = new ArrayList<>();
		for (String p : Xml.attr(cam, "Presets", "").split(","))
			if (!p.isBlank())
				l.add(p.trim());
		return l;
	}

	/**
	 * A PTZ move changes only the camera's Pan, Tilt and Zoom attributes and moves nothing. Zoom
	 * never goes below 1, and any Preset is cleared. For example, Zoom 1.0 with dZoom -0.5 stays
	 * at 1.0.
	 */
	private static void ptz(Element cam, double dPan, double dTilt, double dZoom) {
		cam.setAttribute("Pan", Long.toString(Math.round(Video.dbl(cam.getAttribute("Pan"), 0) + dPan)));
		cam.setAttribute("Tilt", Long.toString(Math.round(Video.dbl(cam.getAttribute("Tilt"), 0) + dTilt)));
		cam.setAttribute("Zoom", String.format("%.1f", Math.max(1, Video.dbl(cam.getAttribute("Zoom"), 1) + dZoom)));
		cam.removeAttribute("Preset");
	}

	// ---- streams ----

	private void requestStream(Map<String, String> in, Session s, Reply r) {
		String type = in.getOrDefault("StreamType", "Live");
		if (type.equalsIgnoreCase("Upload")) {
			if (!setting(s, "VideoPush")) {
				r.error(25, "Video push is not allowed");
				return;
			}
			r.put("VideoId", open(new Channel("VideoPush", s))).put("VideoPushLocation", setting(s, "VideoPushLocation") ? "Yes" : "No");
			return;
		}
		Element cam = data.camera(in.get("CameraId"));
		boolean live = !type.equalsIgnoreCase("Playback");
		if (cam == null) {
			r.error(5, "Unknown camera");
		} else if (!DataSet.mayView(s.user, cam.getAttribute("Id")) || (!live && "No".equals(s.user.getAttribute("Playback")))) {
			r.error(25, "Insufficient rights");
		} else {
			Video v = new Video(cam, live, in);
			videos.put(v.id.toString(), v);
			s.channels.add(v.id.toString());
			capabilities(cam, s, r);
			r.out.remove("Live");
			r.put("VideoId", v.id).put("StreamType", "Transcoded").put("SrcWidth", v.srcW).put("SrcHeight", v.srcH)
					.put("OriginalSize", v.destW == v.srcW && v.destH == v.srcH ? "Yes" : "No");
		}
	}

	private void requestAudio(Map<String, String> in, Session s, Reply r) {
		Element src = DataSet.find(data.section("Cameras"), null, in.get("SourceId"));
		boolean push = src != null && src.getTagName().equals("Speaker");
		if (src == null || !(push || src.getTagName().equals("Microphone"))) {
			r.error(5, "Unknown audio source");
		} else if ("No".equals(src.getAttribute(push ? "Speak" : "Live")) || !DataSet.mayView(s.user, ((Element) src.getParentNode()).getAttribute("Id"))) {
			r.error(25, "Insufficient rights");
		} else {
			String id = open(new Channel(push ? "AudioPush" : "Audio", s));
			r.put("VideoId", id).put("StreamId", id);
		}
	}

	String open(Channel c) {
		String id = uuid();
		channels.put(id, c);
		lastChannel.put(c.kind, id);
		c.session.channels.add(id);
		return id;
	}

	private boolean close(String id) {
		if (id == null)
			return false;
		Video v = videos.remove(id);
		Channel c = channels.get(id);
		boolean open = c != null && !c.closed;
		if (v != null)
			v.closed = true;
		if (c != null)
			c.closed = true;
		return v != null || open;
	}

	private void changeStream(Map<String, String> in, Reply r) {
		Video v = videos.get(in.getOrDefault("VideoId", ""));
		if (v == null) {
			r.error(5, "Unknown stream");
			return;
		}
		if (in.containsKey("PtzMove") || in.containsKey("PtzPreset")) {
			if (!"Yes".equals(v.camera.getAttribute("PTZ"))) {
				r.error(1, "Not a PTZ camera");
			} else if (in.containsKey("PtzPreset")) {
				if (!presets(v.camera).contains(in.get("PtzPreset")))
					r.error(5, "Unknown preset");
				else {
					// A preset keeps no position of its own: choosing any preset, like Home,
					// resets Pan and Tilt to 0 and Zoom to 1, then records the preset's name.
					ptz(v.camera, -Video.dbl(v.camera.getAttribute("Pan"), 0), -Video.dbl(v.camera.getAttribute("Tilt"), 0), -100);
					v.camera.setAttribute("Preset", in.get("PtzPreset"));
				}
			} else {
				String m = in.get("PtzMove");
				if (m.equals("Home"))
					ptz(v.camera, -Video.dbl(v.camera.getAttribute("Pan"), 0), -Video.dbl(v.camera.getAttribute("Tilt"), 0), -100);
				else
					ptz(v.camera, m.contains("Left") ? -5 : m.contains("Right") ? 5 : 0, m.contains("Up") ? 5 : m.contains("Down") ? -5 : 0,
						m.contains("ZoomIn") ? 0.5 : m.contains("ZoomOut") ? -0.5 : 0);
			}
			return;
		}
		if (in.containsKey("DestWidth") || in.containsKey("SrcTop") || in.containsKey("SrcLeft")) {
			v.resize(in);
			v.top = (int) Video.dbl(in.get("SrcTop"), v.top);
			v.left = (int) Video.dbl(in.get("SrcLeft"), v.left);
			v.right = (int) Video.dbl(in.get("SrcRight"), v.right);
			v.bottom = (int) Video.dbl(in.get("SrcBottom"), v.bottom);
			v.changed = true;
		}
		if (v.live) {
			if (in.containsKey("SeekType"))
				r.error(1, "Not a playback stream");
			return;
		}
		synchronized (v) {
			long t = (long) Video.dbl(in.get("Time"), v.time);
			String seek = in.getOrDefault("SeekType", "");
			List<long[]> before = DataSet.sequences(v.camera, 0, t), after = DataSet.sequences(v.camera, t, Long.MAX_VALUE);
			switch (seek) {
			case "Time": v.time = t; break;
			case "TimeOrAfter": v.time = after.isEmpty() ? t : Math.max(t, after.get(0)[0]); break;
			case "TimeOrBefore": v.time = before.isEmpty() ? t : Math.min(t, before.get(before.size() - 1)[1]); break;
			case "NextFrame": v.time += (long) (1000 / v.fps); break;
			case "PrevFrame": v.time -= (long) (1000 / v.fps); break;
			case "NextSeq": {
				List<long[]> l = DataSet.sequences(v.camera, v.time + 1, Long.MAX_VALUE);
				l.removeIf(q -> q[0] <= v.time);
				if (!l.isEmpty())
					v.time = l.get(0)[0];
				break;
			}
			case "PrevSeq": {
				List<long[]> l = DataSet.sequences(v.camera, 0, v.time - 1);
				l.removeIf(q -> q[0] >= v.time);
				if (!l.isEmpty())
					v.time = l.get(l.size() - 1)[0];
				break;
			}
			case "": break;
			default: r.error(1, "Unknown SeekType " + seek);
			}
			if (in.containsKey("Speed"))
				v.speed = Video.dbl(in.get("Speed"), v.speed);
		}
		v.changed = true;
	}

	private void sequences(Map<String, String> in, Session s, Reply r) {
		Element cam = data.camera(in.get("CameraId"));
		if (cam == null || !DataSet.mayView(s.user, cam.getAttribute("Id"))) {
			r.error(5, "Unknown camera");
			return;
		}
		long t = (long) Video.dbl(in.get("Time"), System.currentTimeMillis());
		List<long[]> l;
		if (in.containsKey("BeforeCount") || in.containsKey("BeforeTime")) {
			l = DataSet.sequences(cam, t - (long) (Video.dbl(in.get("BeforeTime"), 1e9) * 1000), t);
			l = l.subList(Math.max(0, l.size() - (int) Video.dbl(in.get("BeforeCount"), 1000)), l.size());
		} else {
			l = DataSet.sequences(cam, t, t + (long) (Video.dbl(in.get("AfterTime"), 1e9) * 1000));
			l = l.subList(0, Math.min(l.size(), (int) Video.dbl(in.get("AfterCount"), 1000)));
		}
		r.body.append("<Sequences>");
		for (long[] q : l)
			r.body.append("<Sequence TimeStamp=\"").append(q[0]).append("\" EndTime=\"").append(q[1]).append("\"/>");
		r.body.append("</Sequences>");
	}

	private void thumbnail(Map<String, String> in, Session s, Reply r) throws Exception {
		Element cam = data.camera(in.get("CameraId"));
		if (cam == null || !DataSet.mayView(s.user, cam.getAttribute("Id"))) {
			r.error(5, "Unknown camera");
			return;
		}
		long t = (long) Video.dbl(in.get("Time"), System.currentTimeMillis());
		String seek = in.getOrDefault("SeekType", "");
		List<long[]> l = seek.contains("Before") || seek.startsWith("Prev") ? DataSet.sequences(cam, 0, t)
				: seek.contains("After") || seek.startsWith("Next") ? DataSet.sequences(cam, t, Long.MAX_VALUE) : List.of();
		if (!l.isEmpty())
			t = seek.contains("Before") || seek.startsWith("Prev") ? Math.min(t, l.get(l.size() - 1)[1] - 1) : Math.max(t, l.get(0)[0]);
		// The thumbnail is an image drawn from the camera name and time at JPEG quality 70, not a
		// frame from any recording.
		byte[] jpeg = Video.draw(cam.getAttribute("Name"), t, (int) Video.dbl(in.get("DestWidth"), 320),
				(int) Video.dbl(in.get("DestHeight"), 240), 70, "THUMBNAIL");
		r.put("Thumbnail", Base64.getEncoder().encodeToString(jpeg)).put("Timestamp", t);
		r.body.append("<Thumbnail>").append(Base64.getEncoder().encodeToString(jpeg)).append("</Thumbnail>");
	}

	private void footage(Map<String, String> in, Session s, Reply r) {
		if (!setting(s, "Footages")) {
			r.error(25, "Footage upload is not allowed");
			return;
		}
		Channel c = new Channel("Footage", s);
		c.expected = (long) Video.dbl(in.get("FileSize"), 0);
		c.export = newExport(null, "Footage", System.currentTimeMillis(), System.currentTimeMillis(), user(s));
		c.export.setAttribute("Name", in.getOrDefault("FootageName", in.getOrDefault("FileName", "Footage")));
		c.export.setAttribute("State", "0");
		c.export.setAttribute("Uploading", "Yes");
		String id = open(c);
		// The footage upload goes over http to this process's own host and port, whatever the
		// request asked for.
		r.put("ExportId", c.export.getAttribute("ExportId")).put("Protocol", "http").put("Address", host).put("Port", port)
				.put("StreamId", id).put("VideoId", id);
	}

	// ---- outputs and events ----

	private void outputsAndEvents(String cameraId, Session s, Reply r) {
		for (String kind : new String[] { "Output", "Event" }) {
			r.body.append("<OEHeaderGroup Name=\"").append(kind).append("s\">");
			Map<String, List<Element>> groups = new LinkedHashMap<>();
			for (Element e : Xml.kids(data.section("OutputsAndEvents"), kind))
				if ((cameraId.isEmpty() || cameraId.equalsIgnoreCase(e.getAttribute("CameraId")))
						&& (e.getAttribute("CameraId").isEmpty() || DataSet.mayView(s.user, e.getAttribute("CameraId"))))
					groups.computeIfAbsent(e.getAttribute("Group"), g -> new ArrayList<>()).add(e);
			groups.forEach((g, items) -> {
				if (!g.isEmpty())
					r.body.append("<OEGroup Name=\"").append(Xml.esc(g)).append("\" CameraId=\"").append(Xml.esc(items.get(0).getAttribute("CameraId"))).append("\">");
				for (Element e : items)
					r.body.append("<OEItem ObjectId=\"").append(Xml.esc(e.getAttribute("Id"))).append("\" Name=\"").append(Xml.esc(e.getAttribute("Name")))
							.append("\" CameraId=\"").append(Xml.esc(e.getAttribute("CameraId")))
							.append(e.hasAttribute("Enabled") ? "\" Enabled=\"" + Xml.esc(e.getAttribute("Enabled")) : "").append("\"/>");
				if (!g.isEmpty())
					r.body.append("</OEGroup>");
			});
			r.body.append("</OEHeaderGroup>");
		}
	}

	// ---- investigations and exports ----

	/** Moves the progress of running investigations and exports on: each completes ProgressMs (default 5000) after it started. */
	private void progress() {
		long now = System.currentTimeMillis(), span = Math.max(1, DataSet.num(data.server(), "ProgressMs", 5000));
		for (Element inv : Xml.kids(data.section("Investigations"), "Investigation")) {
			if ("InProgress".equals(inv.getAttribute("State"))) {
				long p = Math.min(100, (now - DataSet.num(inv, "CreatedAt", now)) * 100 / span);
				inv.setAttribute("StatusProgress", Long.toString(p >= 100 ? 101 : p)); // 101 = completed (the app waits for it)
				inv.setAttribute("ModifiedAt", Long.toString(now));
				if (p >= 100) {
					inv.setAttribute("State", "Completed");
					inv.setAttribute("Status", "Completed");
				}
			}
		}
		for (Element ex : Xml.kids(data.section("Exports"), "Export")) {
			if (DataSet.num(ex, "State", 100) < 100 && !ex.hasAttribute("Uploading")) {
				long p = Math.min(100, (now - DataSet.num(ex, "QueuedTime", now)) * 100 / span);
				ex.setAttribute("State", Long.toString(p));
				if (p >= 100)
					ex.setAttribute("CompletedTime", Long.toString(now));
			}
		}
	}

	/**
	 * The Size is made up from the time span as max(4096, (end - start) / 10). For example, a
	 * 60000 ms span gives 6000, and a 10000 ms span gives 4096. The Link and ThumbLink name files
	 * that this code does not write.
	 */
	Element newExport(Element cam, String type, long start, long end, String user) {
		String id = uuid(), ext = type.toLowerCase();
		long now = System.currentTimeMillis();
		Element ex = data.add(data.section("Exports"), "Export", "ExportId", id, "Name",
				(cam == null ? "Export" : cam.getAttribute("Name")) + " " + type, "CameraId", cam == null ? NO_ID : cam.getAttribute("Id"),
				"CameraName", cam == null ? "" : cam.getAttribute("Name"), "Type", type, "User", user, "ThumbLink", "exports/" + id + ".jpg",
				"Link", "exports/" + id + "." + ext, "StartTime", Long.toString(start), "EndTime", Long.toString(end),
				"QueuedTime", Long.toString(now), "CompletedTime", "0", "State", "0",
				"Size", Long.toString(Math.max(4096, (end - start) / 10)));
		return ex;
	}

	private Element export(String id) {
		for (Element ex : Xml.kids(data.section("Exports"), "Export"))
			if (ex.getAttribute("ExportId").equalsIgnoreCase(id == null ? "" : id))
				return ex;
		return null;
	}

	private void exports(String name, Map<String, String> in, Session s, Reply r) {
		progress();
		boolean others = !"No".equalsIgnoreCase(settings(null, s.user).get("ViewOthersInvestigations"));
		String id = in.get("ExportId"), format = in.getOrDefault("Format", "");
		Element inv = id == null ? null : DataSet.find(data.section("Investigations"), "Investigation", id);
		r.body.append("<Exports>");
		int n = 0;
		for (Element ex : Xml.kids(data.section("Exports"), "Export")) {
			boolean mine = ex.getAttribute("User").equalsIgnoreCase(user(s));
			boolean match = name.equals("GetExports") // the investigations tab of a user without investigations asks as GetInvestigations
					? format.equalsIgnoreCase(MY_INVESTIGATIONS) ? mine
					: (format.isEmpty() || format.equalsIgnoreCase("All") || format.equalsIgnoreCase(NO_ID) || format.equalsIgnoreCase(ex.getAttribute("Type"))
							|| format.equalsIgnoreCase(ex.getAttribute("ExportId"))) // the app polls a new export's progress by its id
							&& (others || mine)
					: ex.getAttribute("ExportId").equalsIgnoreCase(id) || (inv != null && inv.getAttribute(ex.getAttribute("Type") + "ExportId")
							.equalsIgnoreCase(ex.getAttribute("ExportId")));
			if (match && DataSet.mayView(s.user, ex.getAttribute("CameraId"))) {
				r.body.append("<Export");
				NamedNodeMap at = ex.getAttributes();
				for (int i = 0; i < at.getLength(); i++)
					r.body.append(' ').append(at.item(i).getNodeName()).append("=\"").append(Xml.esc(at.item(i).getNodeValue())).append('"');
				r.body.append("/>");
				n++;
			}
		}
		r.body.append("</Exports>");
		if (name.equals("GetExport") && n == 0)
			r.error(5, "Unknown export");
	}

	private void investigations(Map<String, String> in, Session s, Reply r) {
		progress();
		String id = in.getOrDefault("Id", NO_ID);
		boolean others = !"No".equalsIgnoreCase(settings(null, s.user).get("ViewOthersInvestigations"));
		List<Element> l = new ArrayList<>();
		for (Element inv : Xml.kids(data.section("Investigations"), "Investigation")) {
			boolean mine = inv.getAttribute("CreatedBy").equalsIgnoreCase(user(s));
			if (id.equalsIgnoreCase(NO_ID) ? (mine || others) : id.equalsIgnoreCase(MY_INVESTIGATIONS) ? mine
					: id.equalsIgnoreCase(inv.getAttribute("Id")))
				l.add(inv);
		}
		Comparator<Element> c = "Yes".equalsIgnoreCase(in.get("NameOrderAsc")) || "true".equalsIgnoreCase(in.get("NameOrderAsc"))
				? Comparator.comparing(e -> e.getAttribute("Name").toLowerCase())
				: Comparator.comparingLong((Element e) -> DataSet.num(e, "StartTime", 0)).reversed();
		l.sort(c);
		r.items(l, visible(s));
	}

	/** An export for a user without investigations, as the app sends it: Name = camera id, Description = format, Duration = the end time (ms). */
	private void createInvestigation(Map<String, String> in, Session s, Reply r) {
		Element cam = data.camera(in.get("Name"));
		long[] span = span(in);
		if (cam == null)
			r.error(5, "Unknown camera");
		else if (!setting(s, "Exports") || !DataSet.mayView(s.user, cam.getAttribute("Id")))
			r.error(25, "Insufficient rights");
		else
			r.put("ExportId", newExport(cam, in.getOrDefault("Description", "Avi"), span[0], span[1], user(s)).getAttribute("ExportId"));
	}

	/** StartTime and end of an export request: the app sends the end time (ms) as Duration; a smaller value is a length. */
	private static long[] span(Map<String, String> in) {
		long start = (long) Video.dbl(in.get("StartTime"), System.currentTimeMillis()), d = (long) Video.dbl(in.get("Duration"), 0);
		return new long[] { start, d > start ? d : start + d };
	}

	/** A new investigation in progress (see progress()), or null with the error set on r. */
	private Element investigation(String name, String description, Element cam, long start, long end, Session s, Reply r) {
		if (!setting(s, "Investigations") || (cam != null && !DataSet.mayView(s.user, cam.getAttribute("Id")))) {
			r.error(25, "Insufficient rights");
			return null;
		}
		String now = Long.toString(System.currentTimeMillis());
		Element inv = data.add(data.section("Investigations"), "Investigation", "Id", uuid(), "Name", name, "Description", description,
				"CreatedBy", user(s), "State", "InProgress", "Status", "InProgress", "StatusProgress", "0", "CreatedAt", now,
				"ModifiedAt", now, "StartTime", Long.toString(start), "EndTime", Long.toString(end));
		if (cam != null)
			inv.appendChild(cam.cloneNode(false));
		return inv;
	}

	private void removeExport(String id) {
		Element ex = export(id);
		if (ex != null)
			ex.getParentNode().removeChild(ex);
	}

	/** The channel id of the footage import that fills this export (CloseStream by ExportId cancels it). */
	private String footageOf(String exportId) {
		for (Map.Entry<String, Channel> c : channels.entrySet())
			if (c.getValue().export != null && c.getValue().export.getAttribute("ExportId").equalsIgnoreCase(exportId == null ? "" : exportId)) {
				removeExport(exportId);
				return c.getKey();
			}
		return null;
	}

	// ---- alarms ----

	private void alarmSettings(Reply r) {
		r.body.append("<Items>");
		for (String[] g : new String[][] { { "States", "AlarmStates" }, { "Priorities", "AlarmPriorities" } }) {
			r.body.append("<Item Id=\"").append(UUID.nameUUIDFromBytes(g[0].getBytes())).append("\" Name=\"").append(g[0])
					.append("\" Type=\"Folder\"><Properties/><Items>");
			for (Element e : Xml.kids(data.section(g[1])))
				r.body.append("<Item Id=\"").append(Xml.esc(e.getAttribute("Id"))).append("\" Name=\"").append(Xml.esc(e.getAttribute("Name")))
						.append("\" Type=\"").append(e.getTagName()).append("\"><Properties Id=\"").append(Xml.esc(e.getAttribute("Id")))
						.append("\" Name=\"").append(Xml.esc(e.getAttribute("Name"))).append("\" Level=\"").append(Xml.esc(e.getAttribute("Level")))
						.append("\"/></Item>");
			r.body.append("</Items></Item>");
		}
		r.body.append("</Items>");
	}

	/** The id of the state/priority element whose Level is the alarm's value. */
	private String levelId(String section, String level) {
		for (Element e : Xml.kids(data.section(section)))
			if (e.getAttribute("Level").equals(level))
				return e.getAttribute("Id").toLowerCase();
		return "";
	}

	private void alarms(Map<String, String> in, Session s, Reply r) {
		Set<String> states = csv(in.get("States")), priorities = csv(in.get("Priorities"));
		long before = (long) Video.dbl(in.get("StartTime"), 0);
		boolean mine = "Yes".equalsIgnoreCase(in.get("MyAlarmsOnly")) || "true".equalsIgnoreCase(in.get("MyAlarmsOnly"));
		String cam = in.getOrDefault("CameraId", ""), id = in.getOrDefault("AlarmId", "");
		List<Element> l = new ArrayList<>();
		for (Element a : Xml.kids(data.section("Alarms"), "Alarm"))
			if ((before <= 0 || DataSet.num(a, "Timestamp", 0) < before) && (cam.isEmpty() || cam.equalsIgnoreCase(a.getAttribute("CameraId")))
					&& (id.isEmpty() || id.equalsIgnoreCase(a.getAttribute("Id")))
					&& (!mine || a.getAttribute("AssignedTo").equalsIgnoreCase(user(s)))
					&& !states.contains(levelId("AlarmStates", a.getAttribute("State")))
					&& !priorities.contains(levelId("AlarmPriorities", a.getAttribute("Priority")))
					&& (a.getAttribute("CameraId").isEmpty() || DataSet.mayView(s.user, a.getAttribute("CameraId"))))
				l.add(a);
		l.sort("Yes".equalsIgnoreCase(in.get("NameOrderAsc")) || "true".equalsIgnoreCase(in.get("NameOrderAsc"))
				? Comparator.comparing(e -> e.getAttribute("Name").toLowerCase())
				: Comparator.comparingLong((Element e) -> DataSet.num(e, "Timestamp", 0)).reversed());
		r.items(l.subList(0, Math.min(l.size(), (int) Video.dbl(in.get("MaxCount"), 100))), e -> true);
	}

	private static Set<String> csv(String s) {
		Set<String> set = new HashSet<>();
		for (String p : (s == null ? "" : s).split(","))
			if (!p.isBlank())
				set.add(p.trim().toLowerCase());
		return set;
	}

	private void updateAlarm(String name, Map<String, String> in, Session s, Reply r) {
		Element a = DataSet.find(data.section("Alarms"), "Alarm", in.get("Id"));
		if (a == null) {
			r.error(5, "Unknown alarm");
			return;
		}
		Map<String, String> changes = new LinkedHashMap<>(in);
		changes.remove("Id");
		if (name.equals("AcknowledgeAlarm")) {
			// The acknowledged state is simply the first AlarmStates entry whose Level is "4". If
			// there is none, the alarm's state is left as it was.
			Element st = Xml.kids(data.section("AlarmStates")).stream().filter(e -> e.getAttribute("Level").equals("4")).findFirst().orElse(null);
			if (st != null)
				changes.put("State", st.getAttribute("Id"));
			if (a.getAttribute("AssignedTo").isEmpty())
				changes.put("AssignedTo", user(s));
		}
		for (Map.Entry<String, String> c : changes.entrySet()) {
			if (c.getKey().equals("State") || c.getKey().equals("Priority")) {
				Element v = DataSet.find(data.section(c.getKey().equals("State") ? "AlarmStates" : "AlarmPriorities"), null, c.getValue());
				if (v == null) {
					r.error(1, "Unknown " + c.getKey() + " " + c.getValue());
					return;
				}
				a.setAttribute(c.getKey(), v.getAttribute("Level"));
				a.setAttribute(c.getKey() + "Name", v.getAttribute("Name"));
			} else {
				a.setAttribute(c.getKey(), c.getValue());
			}
		}
	}
}
