// Stands in for the maker's SDK (com.velvoza.xpmobilesdk), written from the app's callers.
package com.velvoza.xpmobilesdk.communication;

import java.io.IOException;
import java.io.InputStream;

/** Sends packets (header + payload) of an upstream (audio, video push) to the server, one POST each. */
public interface StreamTransport {
	/** Sends one packet; 0 when sent, otherwise an error code. */
	int send(byte[] packet);

	int sendFrame(byte[] packet);

	/** The body of the reply to the last packet, or null. */
	InputStream getInputStream();

	/** Checks the reply to the last packet; throws with "Connection refused: CODE, REASON." when it is not 200. */
	void readResponse() throws IOException;

	void close() throws IOException;
}
