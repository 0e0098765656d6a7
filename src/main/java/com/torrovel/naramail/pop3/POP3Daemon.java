/*
 * Runs a POP3 listener. start reads the port and a thread limit from the pop3 configuration, opens
 * a ServerSocket and a ThreadPoolManager, and launches a thread whose loop accepts connections and
 * queues a POP3Handler for each. A connection that arrives when the pool's process count has
 * reached the limit is closed at once. stop clears the operation flag, closes the socket, waits
 * for the pool and interrupts the thread.
 */
package com.torrovel.naramail.pop3;

import com.torrovel.naramail.pool.thread.ThreadPoolManager;
import com.torrovel.naramail.server.Daemon;
import com.torrovel.naramail.server.NaramailEnvironment;
import com.torrovel.util.ExceUtil;
import com.torrovel.util.configuration.Configuration;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;

/**
 * Wait for the client's request POP3Daemon.
 *
 */
public class POP3Daemon implements Daemon {

	private Configuration configuration;
	private Logger log;
	private NaramailEnvironment environment;
	
	private int maxThreadCount;
	private boolean operation = false;
	private Thread server = null;
	private String name;
	private ThreadPoolManager pool;
	private ServerSocket serverSocket;

	public POP3Daemon(Configuration configuration, Logger log, NaramailEnvironment environment) {
		this.configuration = configuration;
		this.log = log;
		this.environment = environment;

		setName("[POP3Daemon]");
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean init()
	{
		try {
			// The socket is opened before the pool, so a failed bind makes init return false and
			// start leaves server null.
			initServerSocket();
			initThreadPool();
			return true;
		}
		catch (IOException ioe)
		{
			getLog().info( getName() + "unable to initialize\n" + ExceUtil.print(ioe) );
			return false;
		}
	}
	
	/**
	 * 서버 소켓 초기화
	 */
	private void initServerSocket() throws IOException {
		// POP3.PORT is passed as the default value for the pop3/port setting.
		int port = configuration.getChild("pop3")
												.getChild("port")
												.getValueAsInteger( POP3.PORT );
		serverSocket = new ServerSocket(port);
	}
	
	/**
	 * 스레드 풀 초기화
	 *
	 */
	private void initThreadPool() {
		// The max attribute of pop3/thread, default 12, sizes the pool and is also the admission
		// limit checked in isMaxThreadRunning.
		maxThreadCount = configuration.getChild("pop3")
															.getChild("thread")
															.getAttributeAsInteger("max", 12);
		pool = new ThreadPoolManager(maxThreadCount);
	}
	
	/**
	 * 데몬 시작
	 */
	public void start() {
		synchronized (this) {
			if (server == null) {
				// init runs on every start while stopped, so a restart opens a fresh socket and a
				// new pool.
				if (!init())
					return;

				setOperation(true);
				server = new Thread(this);
				server.start();
				getLog().info(getName() + "start" );
			}
		}
	}

	/**
	 * 데몬 중지
	 */
	public void stop() {
		synchronized (this) {
			if (server != null) {
				setOperation(false);
				// Closing the socket makes a blocked accept throw an IOException, which is logged,
				// after which the loop sees operation false and ends.
				closeServerSocket();
				closePool();
				server.interrupt();
				server = null;
				getLog().info(getName() + "stop" );
			}
		}
	}

	public boolean isOperation() {
		return operation;
	}

	public void setOperation(boolean operation) {
		this.operation = operation;
	}

	public Logger getLog() {
		return log;
	}
	
	public String state() {
		StringBuffer buffer = new StringBuffer();
		// With 3 processes and a limit of 12, this yields "3/12 thread running".
		if (server != null) {
			buffer.append(pool.getProcessCount());
			buffer.append("/");
			buffer.append(maxThreadCount);
			buffer.append(" thread running");
		} else {
			buffer.append("WAIT");
		}
		return buffer.toString();
	}

	public void run() {		// Daemon run 메소드 오버라이드
		try {
			while (isOperation()) {
				runPOP3Server();
				// The 10 ms pause follows every accept attempt, including failed ones, so a broken
				// socket does not spin the loop.
				Thread.sleep( 10 );
			}
			// Reached only after a normal loop exit; an interrupt during the sleep skips it.
			closePool();	// 처리 중인 요청이 끝날 때까지 대기
		} catch (InterruptedException ie) {
			getLog().warning(getName() + "stop interrupted\n" + ExceUtil.print(ie) );
		}
	}
	
	/**
	 * POP3 입력 요청 받기
	 *
	 */
	private void runPOP3Server() {
		try {
			Socket socket = serverSocket.accept();
			// Refused connections are closed without any POP3 reply.
			if (isMaxThreadRunning()) {
				socket.close();
				socket = null;
				return;
			}
			pool.addRequest(new POP3Handler(configuration, getLog(), environment, socket));
		} catch (IOException ioe) {
			getLog().info(getName() + "unable to accept\n" + ExceUtil.print(ioe) );
		}
	}
	
	private void closeServerSocket() {
		try {
			serverSocket.close();
		}
		catch( IOException ioe ) {
			getLog().finer( getName() + "unable to close server socket\n" + ExceUtil.print( ioe ) );
		}
		finally {
			serverSocket = null;
		}
	}
	
	private void closePool() {
		try {
			// An InterruptedException ends the wait silently.
			pool.waitForAll(true);
		} catch (InterruptedException e) {}
	}
	
	private boolean isMaxThreadRunning() {
		// With the limit at 12 and 12 processes running, the next connection is refused.
		if (maxThreadCount <= pool.getProcessCount()) {
			return true;
		}
		return false;
	}


}
