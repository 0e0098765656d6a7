/*
 * Wraps one accepted socket in a line reader and a writer that TerminalHandler uses for its
 * prompt-and-command exchange, then closes all three through close(). The constructor runs init()
 * at once, so both streams exist before any getter is called. Calling init() again replaces them
 * with fresh wrappers over the same socket streams.
 */
package com.torrovel.naramail.terminal;

import com.torrovel.io.InternetPrintWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

public class TerminalChannel {
	private Socket socket = null;
	private BufferedReader in = null;
	private InternetPrintWriter out = null;
	
	public TerminalChannel(Socket socket) throws IOException {
		this.socket = socket;
		init();
	}

	public void init() throws IOException {
		in  = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		out = new InternetPrintWriter(socket.getOutputStream(), true);
	}
	
	public String readRequest() throws IOException {
		String request = getReader().readLine();
		// Null means the peer closed its side; otherwise surrounding whitespace is stripped.
		return request == null ? null : request.trim();
	}		

	public BufferedReader getReader() {
		return in;
	}
	
	public InternetPrintWriter getWriter() {
		return out;
	}
		
	/**
	 * Closes reader, writer and socket in that order; an IOException from any of them stops the
	 * sequence and yields false.
	 */
	public boolean close() {
		try {
			in.close();
			out.close();
			socket.close();
			return true;
		} catch (IOException ioe) {
			return false;
		}
	}
	
	public String toString() {
		if (socket == null) 
			return "not connection";
		
		return socket.toString();
	}
}
