/*
 * Wraps an accepted socket in a line reader and an autoflushing InternetPrintWriter, both built
 * once through init in the constructor. close shuts the reader, then the writer, then the socket,
 * and returns false if any of them throws IOException.
 */
package com.torrovel.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

public class ConsoleChannel {
    private Socket              socket;
    private BufferedReader      in;
    private InternetPrintWriter out;

    public ConsoleChannel( Socket socket ) throws IOException {
        this.socket = socket;
        init();
    }
    
    public void init() throws IOException {
        in = new BufferedReader( new InputStreamReader( socket.getInputStream() ) );
        out = new InternetPrintWriter( socket.getOutputStream(), true );
    }    

    /**
     * Strips surrounding whitespace from the next line. At end of stream readLine yields null, so
     * this throws NullPointerException instead of returning null.
     */
    public String readRequest() throws IOException {
        return getReader().readLine().trim();
    }

    public BufferedReader getReader() {
        return in;
    }

    public InternetPrintWriter getWriter() {
        return out;
    }
    
    public boolean close() {
        boolean flag;
        try {
            in.close();
            out.close();
            socket.close();
            flag = true;
        } catch( IOException ioe ) {
            flag = false;
        }
        return flag;
    }
}
