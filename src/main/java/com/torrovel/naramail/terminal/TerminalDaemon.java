/*
 * Runs the console listener. start() reads the port, pool size and password from the "terminal"
 * configuration section, then launches a thread that loops in run(), wrapping each accepted socket
 * in a TerminalChannel and queuing a TerminalHandler on the thread pool. Every handler gets the
 * same password and the same processList. stop() clears the operation flag and closes the server
 * socket so the blocked accept fails, then joins the thread and waits on the pool.
 */
package com.torrovel.naramail.terminal;

import com.torrovel.naramail.pool.thread.ThreadPoolManager;
import com.torrovel.naramail.server.Daemon;
import com.torrovel.util.ExceUtil;
import com.torrovel.util.configuration.Configuration;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.logging.Logger;

public class TerminalDaemon implements Daemon {		
	/**
	 * Fallbacks used when the configuration has no terminal port, thread count or password value.
	 */
	private static final int PORT = 5300;
	private static final int MAX_THREAD_COUNT = 2;	
	private static final String PASSWORD = "CHANGE_ME";

	private ServerSocket serverSocket;
	private ThreadPoolManager pool;
	
	private int maxHandlerCount = 0;
	private String password;

    private Configuration configuration;
	private Logger log;

	private ArrayList processList;
	private Thread daemon;
	private String name;		
	private boolean operation = false;	
	
	public TerminalDaemon(
		Configuration configuration, 
		Logger log, 
		ArrayList processList) {
			
	    this.configuration = configuration;	    
		this.log = log;
		this.processList = processList;
		setName("[TerminalDaemon]");
	}

	public boolean init() {		
		try {
			// The socket is bound first, so a port already in use fails init() before any pool is
			// created.
			initServerSocket();
			initThreadPool();
            initPassword();
			return true; 
		} catch (IOException ioe) {
			getLog().info(getName() + "unable to initialize: " + ioe);
		}
		                                                     
		return false;
	}

	private void initServerSocket() throws IOException {
		int port = configuration
				.getChild("terminal")
				.getChild("port")
				.getValueAsInteger(PORT);
				
		serverSocket = new ServerSocket(port);
	}

	private void initThreadPool() {
		maxHandlerCount = configuration
						.getChild("terminal")
						.getChild("thread")
						.getValueAsInteger(MAX_THREAD_COUNT);
						
		pool = new ThreadPoolManager(maxHandlerCount);
	}
    
    private void initPassword() {
		password = configuration
					.getChild("terminal")
					.getChild("password")
					.getValue(PASSWORD);	    	    
    }
	

	private void closeThreadPool() {
		try {
			pool.waitForAll(true);
		} catch (InterruptedException e) {
;
		}
	}

	private boolean isMaxThreadRunning() {
		if (maxHandlerCount <= pool.getProcessCount()) 
			return true;

		return false;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
		
	public void start() {
		synchronized (this) {
			if (null == daemon) {
				// On failure daemon stays null, so a later start() tries again.
				if (init() == false) 
					return;

				setOperation(true);
				this.daemon = new Thread(this);
				daemon.start();
				log.finer(getName() + "start");
			}
		}
	}

	public void stop() {
		synchronized (this) {
			if (null != daemon) {
				setOperation(false);
				// ServerSocket.accept does not react to Thread.interrupt, so closing the socket is
				// what makes the accept in run() throw and the loop end.
				closeServerSocket();
				daemon.interrupt();				
				try {
					daemon.join();
				} catch (InterruptedException e) {
				}
				daemon = null;
				closeThreadPool();
				log.finer(getName() + "stop");
			}
		}
	}
	
	public boolean isOperation() {
		return operation;
	}

	public void setOperation(boolean operation) {
		this.operation = operation;
	}

	public String state() {
		return "OK";
	}

	public void run() {				
		try {
			// Each connection is handed off at once, so the loop only blocks in accept.
			while (isOperation()) {				
				TerminalChannel channel = accept(); 
				TerminalHandler handler = new TerminalHandler(configuration, log, channel, password, processList);
				pool.addRequest(handler);				
			}
		} catch (IOException ioe) {
			// Reached both on real network errors and on the SocketException caused by stop()
			// closing the socket.
			log.info("trouble network: " + ExceUtil.print(ioe));
		} finally {		    			
			closeServerSocket();
		}
	}

	public TerminalChannel accept() throws IOException {
		Socket socket = serverSocket.accept();		
		return new TerminalChannel(socket);
	}

	private void closeServerSocket() {
		try {
		    if (serverSocket != null)
		        serverSocket.close();
		} catch (IOException ioe) {
			;
		}
		
		// Cleared so that a second close, from run() after stop(), does nothing.
		serverSocket = null;
	}

	public Logger getLog() {
		return log;
	}

}
