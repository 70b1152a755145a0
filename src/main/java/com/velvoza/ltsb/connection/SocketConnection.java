/*
 * Keeps one TCP connection behind the Store interface. The constructor connects at once and keeps
 * the socket's two streams. getInt writes a name and ServerClient.TERMINATOR to the output stream,
 * openStream returns the input stream for reading the reply, and save closes everything.
 */
package com.velvoza.ltsb.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

public class SocketConnection implements Store
{
	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;

	public SocketConnection(String hostAddress, int port) throws IOException
	{
		this.socket = new Socket(hostAddress, port);
		this.inputStream = socket.getInputStream();
		this.outputStream = socket.getOutputStream();
	}

	@Override
	public int getInt(String value_name) throws IOException
	{
		// Autoflush applies only to println-style calls, so the explicit flush below is what sends
		// the bytes. PrintWriter swallows write errors, and checkError is the only way they
		// surface.
		PrintWriter printWriter = new PrintWriter(this.outputStream, true);

		printWriter.write(value_name);
		printWriter.write(ServerClient.TERMINATOR);

		printWriter.flush();
		if (printWriter.checkError())
		{
			throw new IOException("Failed to write value name");
		}
		
		return 0 ;
	}

	@Override
	public InputStream openStream()
	{
		return inputStream;
	}

	@Override
	public boolean isEnabled()
	{
		return ((inputStream != null) && (outputStream != null) && (socket != null) && socket.isConnected());
	}

	@Override
	public void save() throws IOException
	{
		// Each resource is nulled after closing, so a second save does nothing and isEnabled
		// reports false from then on.
		if (inputStream != null)
		{
			inputStream.close();
			inputStream = null;
		}

		if (outputStream != null)
		{
			outputStream.close();
			outputStream = null;
		}

		if (socket != null)
		{
			socket.close();
			socket = null;
		}
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		
	}

	@Override
	public void putString(String name, String value)
	{	
	}
}
