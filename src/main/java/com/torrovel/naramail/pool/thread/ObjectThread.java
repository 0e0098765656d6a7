package com.torrovel.naramail.pool.thread;

import com.torrovel.naramail.server.Daemon;
import com.torrovel.util.ObjectQueue;

/**
 * Base worker for ObjectThreadPool. run() does nothing here, so subclasses supply the loop that
 * takes requests.
 */
public class ObjectThread implements Daemon {
	private ObjectThreadPool parent = null;
	private Thread server = null;
	private boolean operation = true;
	private String name;
	protected ObjectQueue queue = null;

	public ObjectThread(ObjectThreadPool parent) {
		super();
		this.parent = parent;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean init() {
		return true;
	}

	public void setQueue(ObjectQueue q) {
		this.queue = q;
	}

	/**
	 * Signals cvEmpty while holding the pool's busy flag when the queue is empty, which wakes
	 * closeObjectThread. The get itself happens after the flag is released, so a blocking get
	 * never holds the pool lock.
	 */
	public Object getRequest() {
		try {
			parent.cvFlag.getBusyFlag();
			if (queue.size() == 0)
				parent.cvEmpty.cvSignal();
		} finally {
			parent.cvFlag.freeBusyFlag();
		}

		return queue.get();
	}

	public void configuration() {
	}

	/**
	 * Starting twice is a no-op, because server stays non-null until stop().
	 */
	public void start() {
		// 1. Check to see if server is already running
		// 2. If not, set the operation flag, and create a new server
		// thread
		synchronized (this) {
			if (server == null) {
				setOperation(true);
				server = new Thread(this);
				server.start();
				System.out.println("start");
			}
		}
	}

	public void stop() {
		// 1. Check to see if the server is running. If so, set the operation
		// flag the server thread is interrupted
		synchronized (this) {
			// Clearing operation before interrupting lets the run loop exit whether it is blocked
			// or between iterations.
			if (server != null) {
				setOperation(false);
				server.interrupt();
				server = null;
				System.out.println("stop");
			}
		}
	}

	public String state() {
		return "";
	}

	public boolean isOperation() {
		return operation;
	}

	public void setOperation(boolean operation) {
		this.operation = operation;
	}

	public void run() {
	}

}
