// Stands in for the maker's SDK (com.velvoza.xpmobilesdk), written from the app's callers.
package com.velvoza.xpmobilesdk.communication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/** A node of the item tree of a response (an &lt;Item&gt; element: Id, Type, Name, Folder, properties, child items). */
public class ResponseItem implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String type;
	protected String name;
	protected String folder;
	protected UUID id;
	protected final LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
	protected final ArrayList<ResponseItem> children = new ArrayList<ResponseItem>();

	public ResponseItem(String type, String name, String folder, UUID id) {
		this.type = type;
		this.name = name;
		this.folder = folder;
		this.id = id;
	}

	public UUID getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getAttribute(String key) {
		return properties.get(key);
	}

	@SuppressWarnings("unchecked")
	public <T extends ResponseItem> List<T> getChildren() {
		return (List<T>) children;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " { type: " + type + ", name: " + name + ", id: " + id
				+ ", properties: " + properties + ", children: " + children.size() + " }";
	}
}
