/*
 * Contract for a key-value store that can be saved, read back as a stream, switched on or off, and
 * read or written by key.
 */
package com.velvoza.ltsb.connection;

import java.io.IOException;
import java.io.InputStream;

public interface Store {
	void save() throws IOException;

	InputStream openStream();

	boolean isEnabled();

	void setEnabled(boolean enabled);

	int getInt(String key) throws IOException;

	void putString(String key, String value);
}
