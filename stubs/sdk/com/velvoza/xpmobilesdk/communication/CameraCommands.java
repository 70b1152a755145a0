// Stands in for the maker's SDK (com.velvoza.xpmobilesdk), written from the app's callers.
package com.velvoza.xpmobilesdk.communication;

import com.velvoza.xpmobilesdk.crypto.KeyExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * One command response of the server: Type, Name, Result, ErrorCode, ErrorString, OutputParams, SubItems (cameras),
 * Items (the item tree), OEHeaderGroup (outputs and events) and Exports.
 */
public class CameraCommands {
	private String type;
	private String name;
	private String result;
	private int errorCode = 0;
	private String errorString;
	private final HashMap<String, String> outputParams = new HashMap<String, String>();
	private final List<ResponseItem> items = new ArrayList<ResponseItem>();
	private final List<ResponseItem> exportItems = new ArrayList<ResponseItem>();
	private final Vector<CameraInfo> cameras = new Vector<CameraInfo>();
	private final List<List<OutputDescriptor>> outputs = new ArrayList<List<OutputDescriptor>>();
	private final List<List<OutputDescriptor>> events = new ArrayList<List<OutputDescriptor>>();

	public CameraCommands() {
	}

	/** An error response with the given code. */
	public CameraCommands(int errorCode) {
		this.type = "Response";
		this.result = "Error";
		this.errorCode = errorCode;
	}

	public CameraCommands(String type, String result, String errorString) {
		this.type = type;
		this.result = result;
		this.errorString = errorString;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getResult() {
		return result;
	}

	public String getStatus() {
		return result;
	}

	public String getStreamUrl() {
		return result;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getStatusCode() {
		return errorCode;
	}

	public String getErrorString() {
		return errorString;
	}

	public String getErrorMessage() {
		return errorString;
	}

	public HashMap<String, String> getOutputParams() {
		return outputParams;
	}

	public HashMap<String, String> getParameters() {
		return outputParams;
	}

	public List<ResponseItem> getItems() {
		return items;
	}

	public List<ResponseItem> getInvestigationItems() {
		return items;
	}

	public List<ResponseItem> getExportItems() {
		return exportItems;
	}

	public Vector<CameraInfo> getCameras() {
		return cameras;
	}

	public List<List<OutputDescriptor>> getOutputs() {
		return outputs;
	}

	public List<List<OutputDescriptor>> getEvents() {
		return events;
	}

	@Override
	public String toString() {
		return "CameraCommands { name: " + name + ", type: " + type + ", result: " + result + ", error: " + errorCode
				+ (errorString != null ? " " + errorString : "") + ", outputParams: " + outputParams + ", items: "
				+ items.size() + ", cameras: " + cameras.size() + " }";
	}

	/**
	 * Reads a reply envelope (&lt;Communication&gt; with a &lt;Command&gt; or an &lt;EncryptedCommand&gt;, which cipher
	 * decrypts). Returns null when the text holds no readable command.
	 */
	public static CameraCommands parse(String xml, KeyExchange cipher) {
		if (xml == null) return null;
		try {
			Element root = parseXml(xml.substring(0, xml.lastIndexOf('>') + 1));
			Element command = "Command".equals(root.getNodeName()) ? root : first(root, "Command");
			if (command == null) {
				Element encrypted = first(root, "EncryptedCommand");
				if (encrypted == null || cipher == null) return null;
				String plain = cipher.decrypt(encrypted.getTextContent().trim());
				if (plain == null) return null;
				command = parseXml(plain);
			}
			return parse(command);
		} catch (Exception e) {
			return null;
		}
	}

	private static Element parseXml(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		return doc.getDocumentElement();
	}

	private static Element first(Element parent, String tag) {
		List<Element> list = elements(parent, tag);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Reads a &lt;Command&gt; element of a reply. */
	public static CameraCommands parse(Element command) {
		CameraCommands c = new CameraCommands();
		for (Node n = command.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE) continue;
			Element e = (Element) n;
			String tag = e.getNodeName();
			if ("Type".equals(tag)) {
				c.type = e.getTextContent();
			} else if ("Name".equals(tag)) {
				c.name = e.getTextContent();
			} else if ("Result".equals(tag)) {
				c.result = e.getTextContent();
			} else if ("ErrorString".equals(tag)) {
				c.errorString = e.getTextContent();
			} else if ("ErrorCode".equals(tag)) {
				try {
					c.errorCode = Integer.parseInt(e.getTextContent().trim());
				} catch (NumberFormatException x) {
					c.errorCode = 9999;
				}
			} else if ("OutputParams".equals(tag)) {
				for (Element p : elements(e, "Param")) {
					if (p.hasAttribute("Name") && p.hasAttribute("Value"))
						c.outputParams.put(p.getAttribute("Name"), p.getAttribute("Value"));
				}
			} else if ("SubItems".equals(tag)) {
				for (Element i : elements(e, "Item")) {
					if (!i.hasAttribute("Id") || !i.hasAttribute("Name") || !i.hasAttribute("Type")) continue;
					CameraInfo ci = new CameraInfo(i.getAttribute("Id"), i.getAttribute("Name"), i.getAttribute("Type"),
							attr(i, "SubsCount"));
					ci.setResolution(attr(i, "SrcWidth"), attr(i, "SrcHeight"));
					c.cameras.add(ci);
				}
			} else if ("Items".equals(tag)) {
				for (Element i : elements(e, "Item"))
					c.items.add(parseItem(i));
			} else if ("OEHeaderGroup".equals(tag)) {
				c.parseOutputsAndEvents(e);
			} else if ("Exports".equals(tag)) {
				for (Element x : elements(e, "Export")) {
					ResponseItem item = parseExport(x);
					if (item != null) c.exportItems.add(item);
				}
			}
		}
		return c;
	}

	private static com.velvoza.xpmobilesdk.communication.CameraInfo parseItem(Element e) {
		com.velvoza.xpmobilesdk.communication.CameraInfo item = new com.velvoza.xpmobilesdk.communication.CameraInfo(
				attr(e, "Type"), attr(e, "Name"), attr(e, "Folder"), uuid(attr(e, "Id")));
		for (Element p : elements(e, "Properties")) {
			NamedNodeMap attrs = p.getAttributes();
			for (int j = 0; j < attrs.getLength(); j++)
				item.setProperty(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
		}
		for (Element sub : elements(e, "Items"))
			for (Element child : elements(sub, "Item"))
				item.addChild(parseItem(child));
		return item;
	}

	/** An export as an investigation-like item, the way the app's own client reads &lt;Export&gt;. */
	private static ResponseItem parseExport(Element x) {
		String id = attr(x, "ExportId"), camId = attr(x, "CameraId"), state = attr(x, "State");
		if (uuid(id) == null || attr(x, "Name") == null || attr(x, "Type") == null || attr(x, "Size") == null)
			return null;
		com.velvoza.xpmobilesdk.communication.CameraInfo item = new com.velvoza.xpmobilesdk.communication.CameraInfo(
				"Export", attr(x, "Name"), null, uuid(id));
		item.setProperty("CreatedBy", attr(x, "User"));
		item.setProperty("State", "Old");
		item.setProperty("Status", state);
		item.setProperty("StatusProgress", "100".equals(state) ? "101" : state); // 101 = completed, as the app reads investigations
		item.setProperty("CreatedAt", attr(x, "QueuedTime"));
		item.setProperty("ModifiedAt", attr(x, "CompletedTime"));
		item.setProperty("StartTime", attr(x, "StartTime"));
		item.setProperty("EndTime", attr(x, "EndTime") != null ? attr(x, "EndTime") : attr(x, "StartTime"));
		item.setProperty("Size", attr(x, "Size"));
		item.setProperty("Type", attr(x, "Type"));
		if (uuid(camId) != null)
			item.addChild(new com.velvoza.xpmobilesdk.communication.CameraInfo("Camera", attr(x, "CameraName"), "",
					uuid(camId)));
		return item;
	}

	/** Groups as lists whose element 0 is the group header (its name, "" for the ungrouped items). */
	private void parseOutputsAndEvents(Element group) {
		List<List<OutputDescriptor>> target = "Outputs".equals(group.getAttribute("Name")) ? outputs : events;
		List<OutputDescriptor> ungrouped = new ArrayList<OutputDescriptor>();
		ungrouped.add(new OutputDescriptor("", "", true));
		for (Node n = group.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE) continue;
			Element e = (Element) n;
			if ("OEGroup".equals(e.getNodeName())) {
				List<OutputDescriptor> list = new ArrayList<OutputDescriptor>();
				list.add(new OutputDescriptor(attr(e, "CameraId"), attr(e, "Name"), true));
				for (Element i : elements(e, "OEItem"))
					addOutput(list, i);
				target.add(list);
			} else if ("OEItem".equals(e.getNodeName())) {
				addOutput(ungrouped, e);
			}
		}
		if (ungrouped.size() > 1)
			target.add(ungrouped);
	}

	private static void addOutput(List<OutputDescriptor> list, Element i) {
		if (attr(i, "ObjectId") == null || attr(i, "Name") == null) return;
		list.add(new OutputDescriptor(attr(i, "ObjectId"), attr(i, "Name"), !"No".equalsIgnoreCase(attr(i, "Enabled"))));
	}

	private static List<Element> elements(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName()))
				list.add((Element) n);
		}
		return list;
	}

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static UUID uuid(String s) {
		if (s == null) return null;
		try {
			return UUID.fromString(s);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** A camera or view entry of a SubItems list. */
	public static class CameraInfo extends com.velvoza.xpmobilesdk.communication.model.CameraInfo {
		private static final long serialVersionUID = 1L;

		public CameraInfo(String id, String name, String type, String childCount) {
			super(id, name, type, childCount);
		}

		public int getCameraCount() {
			return getChildCount();
		}
	}

	/** A view entry with the cameras of the view. */
	public static class ViewInfo extends CameraInfo {
		private static final long serialVersionUID = 1L;
		private final ArrayList<CameraInfo> cameras = new ArrayList<CameraInfo>();

		public ViewInfo(String id, String name, String type, String childCount) {
			super(id, name, type, childCount);
		}

		public void addCamera(CameraInfo camera) {
			cameras.add(camera);
		}

		public ArrayList<CameraInfo> getCameras() {
			return cameras;
		}
	}

	/** An output or event (id = ObjectId), or the header entry of a group (id = the group's CameraId). */
	public static class OutputDescriptor implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String id;
		private final String name;
		private final boolean enabled;

		public OutputDescriptor(String id, String name, boolean enabled) {
			this.id = id;
			this.name = name;
			this.enabled = enabled;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public boolean isEnabled() {
			return enabled;
		}

		@Override
		public String toString() {
			return "OutputDescriptor { id: " + id + ", name: " + name + ", enabled: " + enabled + " }";
		}
	}
}
