// Stand-in for the video-surveillance server's XML layer: parses request envelopes and writes reply
// <Command> elements (Result, ErrorCode, OutputParams, Items, SubItems, ...).
package com.velvoza.ltsb.standin;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

final class Xml {
	private Xml() {
	}

	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setExpandEntityReferences(false);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
	}

	/** Escapes for text and attributes; everything outside printable ASCII becomes a character reference. */
	static String esc(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			default:
				if (c >= 0x20 && c < 0x7f) {
					sb.append(c);
				} else {
					int cp = Character.codePointAt(s, i);
					sb.append("&#").append(cp).append(';');
					i += Character.charCount(cp) - 1;
				}
			}
		}
		return sb.toString();
	}

	static List<Element> kids(Element e) {
		List<Element> l = new ArrayList<>();
		for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				l.add((Element) n);
		return l;
	}

	static List<Element> kids(Element e, String tag) {
		List<Element> l = kids(e);
		l.removeIf(k -> !k.getTagName().equals(tag));
		return l;
	}

	static Element kid(Element e, String tag) {
		List<Element> l = kids(e, tag);
		return l.isEmpty() ? null : l.get(0);
	}

	static String text(Element e, String tag) {
		Element k = kid(e, tag);
		return k == null ? null : k.getTextContent().trim();
	}

	/** Attribute value, or def when it is absent. */
	static String attr(Element e, String name, String def) {
		return (e != null && e.hasAttribute(name)) ? e.getAttribute(name) : def;
	}

	/** The Name/Value pairs of a params element (InputParams). */
	static Map<String, String> params(Element command, String tag) {
		Map<String, String> m = new LinkedHashMap<>();
		for (Element p : kids(kid(command, tag), "Param"))
			m.put(p.getAttribute("Name"), p.getAttribute("Value"));
		return m;
	}

	/**
	 * Writes a data element as a reply item: the tag is the Type, Id/Name/Folder are item attributes, every
	 * other attribute is a property, child elements that pass keep are child items.
	 */
	static void item(StringBuilder sb, Element e, Predicate<Element> keep) {
		sb.append("<Item");
		for (String a : new String[] { "Id", "Name", "Folder" })
			if (e.hasAttribute(a))
				sb.append(' ').append(a).append("=\"").append(esc(e.getAttribute(a))).append('"');
		sb.append(" Type=\"").append(esc(e.getTagName())).append("\"><Properties");
		NamedNodeMap at = e.getAttributes();
		for (int i = 0; i < at.getLength(); i++) {
			String n = at.item(i).getNodeName();
			if (!n.equals("Id") && !n.equals("Name") && !n.equals("Folder") && !n.equals("Ref"))
				sb.append(' ').append(n).append("=\"").append(esc(at.item(i).getNodeValue())).append('"');
		}
		sb.append("/>");
		List<Element> kids = kids(e);
		kids.removeIf(keep.negate());
		if (!kids.isEmpty()) {
			sb.append("<Items>");
			for (Element k : kids)
				item(sb, k, keep);
			sb.append("</Items>");
		}
		sb.append("</Item>");
	}

	/** One reply <Command>; handlers fill it, the server wraps it (plain or encrypted). */
	static final class Reply {
		final String name;
		String result = "OK", errorString;
		int errorCode = -1;
		final Map<String, String> out = new LinkedHashMap<>();
		final StringBuilder body = new StringBuilder();

		Reply(String name) {
			this.name = name;
		}

		Reply put(String key, Object value) {
			out.put(key, String.valueOf(value));
			return this;
		}

		Reply error(int code, String message) {
			result = "Error";
			errorCode = code;
			errorString = message;
			return this;
		}

		boolean ok() {
			return "OK".equals(result);
		}

		/** Appends items wrapped in one <Items> element. */
		Reply items(List<Element> elements, Predicate<Element> keep) {
			body.append("<Items>");
			for (Element e : elements)
				if (keep.test(e))
					item(body, e, keep);
			body.append("</Items>");
			return this;
		}

		String xml() {
			StringBuilder sb = new StringBuilder("<Command><Type>Response</Type><Name>").append(esc(name))
					.append("</Name><Result>").append(result).append("</Result>");
			if (errorCode >= 0)
				sb.append("<ErrorCode>").append(errorCode).append("</ErrorCode>");
			if (errorString != null)
				sb.append("<ErrorString>").append(esc(errorString)).append("</ErrorString>");
			sb.append("<OutputParams>");
			out.forEach((k, v) -> sb.append("<Param Name=\"").append(esc(k)).append("\" Value=\"").append(esc(v)).append("\"/>"));
			return sb.append("</OutputParams>").append(body).append("</Command>").toString();
		}
	}
}
