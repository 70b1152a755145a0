// Stand-in for the video-surveillance server's access-control integration: doors, door states, door and
// event commands, access events, access requests and event categories of the data set's <AccessControl>.
package com.velvoza.ltsb.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.velvoza.ltsb.standin.Commands.Session;
import com.velvoza.ltsb.standin.Xml.Reply;

/**
 * Answers the access-control commands from the AccessControl section of the in-memory data set.
 * Door commands change only the door's States and StatesTime attributes, and no door or
 * access-control system is contacted. A door without StatesTime reports the current clock as its
 * states time.
 */
final class AccessControl {
	private AccessControl() {
	}

	static void handle(Commands c, String name, Map<String, String> in, Session s, Reply r) {
		Element ac = c.data.section("AccessControl");
		List<Element> doors = Xml.kids(ac, "AccessControlDoor"), events = Xml.kids(ac, "AccessControlEvent");
		Set<String> systems = new HashSet<>();
		doors.forEach(d -> systems.add(d.getAttribute("AccessControlSystemId")));
		if (!"Yes".equalsIgnoreCase(c.settings(null, s.user).get("SupportsAccessControl"))) {
			r.error(25, "Access control is not available to this user");
			return;
		}
		switch (name) {
		case "GetAccessControlDoors": {
			String id = in.get("AccessControlDoorId");
			doors.removeIf(d -> id != null && !id.equalsIgnoreCase(d.getAttribute("Id")));
			r.put("AccessControlSystemsCount", systems.size()).items(doors, cameraFilter(s));
			break;
		}
		case "GetAccessControlDoorStates": {
			Element d = DataSet.find(ac, "AccessControlDoor", in.get("AccessControlDoorId"));
			if (d == null) {
				r.error(5, "Unknown door");
				break;
			}
			StringBuilder b = r.body.append("<Items><Item Id=\"").append(Xml.esc(d.getAttribute("Id")))
					.append("\" Name=\"AccessControlDoorStates\" Type=\"AccessControlDoorStates\"><Properties AccessControlDoorStatesReceivedTime=\"")
					.append(Xml.attr(d, "StatesTime", Long.toString(System.currentTimeMillis())))
					.append("\"/><Items><Item Name=\"AccessControlDoorStateNames\" Type=\"Folder\"><Properties/><Items>");
			for (String st : d.getAttribute("States").split(","))
				if (!st.isBlank())
					b.append("<Item Name=\"").append(Xml.esc(st.trim())).append("\" Type=\"AccessControlDoorState\"><Properties/></Item>");
			b.append("</Items></Item></Items></Item></Items>");
			break;
		}
		case "ExecuteAccessControlCommand": {
			Element cmd = null, door = null;
			if (in.containsKey("EventId")) {
				Element ev = DataSet.find(ac, "AccessControlEvent", in.get("EventId"));
				cmd = ev == null ? null : match(ev, "AccessControlTriggerSourceObjectId", in.get("TriggerSourceObjectId"), "AccessControlKindId",
						in.get("TriggerSourceKindId"));
				door = ev == null ? null : DataSet.find(ac, "AccessControlDoor", ev.getAttribute("DoorId"));
				if (cmd != null)
					ev.setAttribute("Request", "No");
			} else {
				for (Element d : doors)
					if (cmd == null && d.getAttribute("AccessControlSystemId").equalsIgnoreCase(in.getOrDefault("AccessControlSystemId", ""))) {
						cmd = match(d, "AccessControlOperationalInstanceId", in.get("AccessControlOperationalInstanceId"),
								"AccessControlCommandTypeId", in.get("AccessControlCommandTypeId"));
						door = d;
					}
			}
			if (cmd == null) {
				r.error(5, "Unknown access control command");
			} else if ("No".equals(cmd.getAttribute("Enabled"))) {
				r.error(25, "Command disabled");
			} else if (door != null && cmd.hasAttribute("SetsStates")) {
				door.setAttribute("States", cmd.getAttribute("SetsStates"));
				door.setAttribute("StatesTime", Long.toString(System.currentTimeMillis()));
			}
			break;
		}
		case "GetAccessRequestEvents":
			events.removeIf(e -> !"Yes".equals(e.getAttribute("Request")));
			r.put("AccessControlSystemsCount", systems.size()).items(events, cameraFilter(s));
			break;
		case "GetAccessControlEvents": {
			String id = in.get("AccessControlEventId");
			long end = (long) Video.dbl(in.get("AccessControlEndTimestamp"), 0);
			Set<String> excluded = new HashSet<>(List.of(in.getOrDefault("ExcludedAccessControlEventCategoryIds", "").toLowerCase().split(",")));
			List<Element> l = new ArrayList<>();
			for (Element e : events)
				if (id != null ? id.equalsIgnoreCase(e.getAttribute("Id"))
						: (end <= 0 || DataSet.num(e, "Timestamp", 0) <= end) && !excluded.contains(e.getAttribute("CategoryId").toLowerCase()))
					l.add(e);
			l.sort(Comparator.comparingLong((Element e) -> DataSet.num(e, "Timestamp", 0)).reversed());
			int size = (int) Video.dbl(in.get("AccessControlPageSize"), 30), from = (int) Video.dbl(in.get("AccessControlPage"), 0) * size;
			r.put("AccessControlEventsCount", l.size()).put("AccessControlSystemsCount", systems.size())
					.items(l.subList(Math.min(from, l.size()), Math.min(from + size, l.size())), cameraFilter(s));
			break;
		}
		default:
			r.items(Xml.kids(ac, "AccessControlEventCategory"), e -> true);
		}
	}

	/** Related cameras the user may not see are left out. */
	private static Predicate<Element> cameraFilter(Session s) {
		return e -> !e.getTagName().equals("Camera") || DataSet.mayView(s.user, e.getAttribute("Id"));
	}

	/** The command element below parent whose two attributes have the given values. */
	private static Element match(Element parent, String a1, String v1, String a2, String v2) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element e = (Element) n;
			if (e.getTagName().equals("Command") && e.getAttribute(a1).equalsIgnoreCase(v1 == null ? "" : v1)
					&& e.getAttribute(a2).equalsIgnoreCase(v2 == null ? "" : v2))
				return e;
			Element m = match(e, a1, v1, a2, v2);
			if (m != null)
				return m;
		}
		return null;
	}
}
