// Stand-in for the video-surveillance server's configuration and databases: the users, cameras, views,
// alarms, investigations, exports, doors ... of data.xml, kept in memory as a DOM and changed by commands.
package com.velvoza.ltsb.standin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** All access goes through the instance lock (DOM nodes are not thread-safe). */
final class DataSet {
	static final String ALL_CAMERAS_GROUP = "1926418B-893E-4AD6-A258-FB4A9AB57453";
	static final String ALL_CAMERAS_VIEW = "BB16CC8F-A2C5-44F8-9D20-6E9AC57806F5";
	private static final Pattern NOW = Pattern.compile("now([+-]\\d+)?");

	final Document doc;
	final Element root;

	/**
	 * Loads the data set. Attribute values "now", "now-600000", "now+5000" become epoch milliseconds; "{host}" and
	 * "{port}" become the server's address; an element with Ref="id" is replaced by a copy of the element with that Id.
	 */
	DataSet(InputStream in, String host, int port) throws Exception {
		doc = Xml.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		root = doc.getDocumentElement();
		long now = System.currentTimeMillis();
		for (Element e : all("*")) {
			NamedNodeMap at = e.getAttributes();
			for (int i = 0; i < at.getLength(); i++) {
				Node a = at.item(i);
				Matcher m = NOW.matcher(a.getNodeValue());
				if (m.matches())
					a.setNodeValue(Long.toString(now + (m.group(1) == null ? 0 : Long.parseLong(m.group(1)))));
				else
					a.setNodeValue(a.getNodeValue().replace("{host}", host).replace("{port}", Integer.toString(port)));
			}
		}
		for (Element ref : all("*")) {
			if (ref.hasAttribute("Ref")) {
				Element target = byId(ref.getAttribute("Ref"), null);
				if (target == null)
					throw new IllegalArgumentException("data set: no element with Id " + ref.getAttribute("Ref"));
				ref.getParentNode().replaceChild(target.cloneNode(true), ref);
			}
		}
	}

	List<Element> all(String tag) {
		NodeList nl = root.getElementsByTagName(tag);
		List<Element> l = new ArrayList<>(nl.getLength());
		for (int i = 0; i < nl.getLength(); i++)
			l.add((Element) nl.item(i));
		return l;
	}

	/** The first element with this Id (case-insensitive), optionally of one tag. */
	Element byId(String id, String tag) {
		return find(root, tag, id);
	}

	/** The first element below scope with this tag ("*" or null = any) and Id (case-insensitive). */
	static Element find(Element scope, String tag, String id) {
		if (id == null || id.isEmpty())
			return null;
		NodeList nl = scope.getElementsByTagName(tag == null ? "*" : tag);
		for (int i = 0; i < nl.getLength(); i++)
			if (id.equalsIgnoreCase(((Element) nl.item(i)).getAttribute("Id")) && !((Element) nl.item(i)).hasAttribute("Ref"))
				return (Element) nl.item(i);
		return null;
	}

	/** A top-level section (e.g. "Cameras"), created empty when the file has none. */
	Element section(String tag) {
		Element e = Xml.kid(root, tag);
		if (e == null)
			e = (Element) root.appendChild(doc.createElement(tag));
		return e;
	}

	Element server() {
		return section("Server");
	}

	Element camera(String id) {
		for (Element c : cameras())
			if (c.getAttribute("Id").equalsIgnoreCase(id == null ? "" : id))
				return c;
		return null;
	}

	List<Element> cameras() {
		return Xml.kids(section("Cameras"), "Camera");
	}

	Element user(String name) {
		for (Element u : Xml.kids(section("Users"), "User"))
			if (u.getAttribute("Name").equalsIgnoreCase(name == null ? "" : name))
				return u;
		return null;
	}

	/** Whether the user may see this camera: User Cameras="id,id" limits it, absent means all. */
	static boolean mayView(Element user, String cameraId) {
		if (user == null || !user.hasAttribute("Cameras"))
			return true;
		return Arrays.stream(user.getAttribute("Cameras").split(",")).anyMatch(c -> c.trim().equalsIgnoreCase(cameraId));
	}

	/** Appends a new element with the given attributes (name, value, name, value ...; null values are left out). */
	Element add(Element parent, String tag, String... nameValues) {
		Element e = doc.createElement(tag);
		for (int i = 0; i + 1 < nameValues.length; i += 2)
			if (nameValues[i + 1] != null)
				e.setAttribute(nameValues[i], nameValues[i + 1]);
		parent.appendChild(e);
		return e;
	}

	static long num(Element e, String name, long def) {
		try {
			return Long.parseLong(Xml.attr(e, name, "").trim());
		} catch (NumberFormatException x) {
			return def;
		}
	}

	/**
	 * Recorded sequences of a camera that overlap [from, to], oldest first: one of SequenceLength s every
	 * SequencePeriod s (epoch aligned), within RetentionDays (default 7) before now and not after now.
	 */
	static List<long[]> sequences(Element cam, long from, long to) {
		List<long[]> l = new ArrayList<>();
		long period = num(cam, "SequencePeriod", 0) * 1000, length = num(cam, "SequenceLength", 0) * 1000;
		if (period <= 0 || length <= 0)
			return l;
		long now = System.currentTimeMillis();
		long oldest = now - num(cam, "RetentionDays", 7) * 86_400_000L;
		from = Math.max(from, oldest);
		to = Math.min(to, now);
		for (long s = Math.floorDiv(from - length, period) * period; s <= to; s += period) {
			long b = Math.max(s, oldest), e = Math.min(s + length, now);
			if (e >= from && b < e)
				l.add(new long[] { b, e });
		}
		return l;
	}
}
