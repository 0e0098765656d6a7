/*
 * Administrative console endpoint on a TCP port, 6334 unless another port is given. start opens
 * the listening socket, and accept must come after it, because before start consoleSocket is null.
 * accept blocks for one connection and wraps it in a ConsoleChannel, which it remembers as the
 * current channel. stop closes that channel and then the listening socket.
 */
package com.torrovel.naramail.bin;

import com.torrovel.io.ConsoleChannel;
import com.torrovel.util.configuration.Configuration;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;

/**
 * 관리 콘솔.
 * 
 */
public class Console {
    public static final String SHUTDOWN = "shutdown";      
    public static final String HELP     = "help";
    public static final String QUIT     = "quit";    
    public static final String STATE    = "state";   
    public static final String START    = "start";
    public static final String STOP     = "stop";
    public static final String HELP_FILE= "docs/console.help";
    
    public static final int PORT        = 6334;
    
    private Configuration   configuration;
    private Logger          log;
    private int             port;
    private boolean         operation    = true;   
    
    private ConsoleChannel  consoleChannel = null;
    private ServerSocket    consoleSocket;
    
    public Console() {
        this(PORT);
    }

    /**
     * Console 생성.
     * 
     * @param port 콘솔 포트.
     */
    public Console(int port) {
        this.port            = port;
    }
    
    public Logger getLog() {
        return log;
    }       
    
    
    public void start() throws IOException {
        openConsoleSocket();
    }
    
    public void stop() {
        if(consoleChannel != null) {
            consoleChannel.close();
        }
        closeConsoleSocket();
    }

    /**
     * 연결 대기.
     * 
     * @return 연결된 ConsoleChannel.
     * @throws IOException
     */
    public ConsoleChannel accept() throws IOException {
        // Each accept replaces consoleChannel, so stop closes only the most recently accepted
        // channel.
        Socket socket = consoleSocket.accept();
        consoleChannel = new ConsoleChannel( socket );
        
        return consoleChannel;
    }
 
    private void openConsoleSocket() throws IOException {
        consoleSocket = new ServerSocket( port );
    }
    
    /**
     * Close errors are ignored, and the field is nulled so a second stop does not try to close the
     * socket again.
     */
    private void closeConsoleSocket() {
        try {
            if ( consoleSocket != null ) consoleSocket.close();
        } catch ( IOException e ) {}
        consoleSocket = null;
    }
}
