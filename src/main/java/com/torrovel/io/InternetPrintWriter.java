package com.torrovel.io;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * A PrintWriter whose lines end with CRLF, as the internet protocols want, whatever the platform.
 */
public class InternetPrintWriter extends PrintWriter {
    /**
     * Kept here because println is overridden and must flush on its own when autoFlush was asked
     * for.
     */
    private boolean autoFlush;

    public InternetPrintWriter( OutputStream out, boolean autoFlush ) {
        super( out, autoFlush );
        this.autoFlush = autoFlush;
    }

    /**
     * The other println methods end their line through this one.
     */
    public void println() {
        synchronized ( lock ) {
            write( "\r\n" );
            if ( autoFlush )
                flush();
        }
    }
}
