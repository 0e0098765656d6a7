/*
 * A background daemon polls the local queue directory once a second and hands its mail to a thread
 * pool. On each pass it loads a file's mail information, moves it to the local lock directory and
 * queues a LocalHandler for it. start builds the pool through init and launches the polling
 * thread. stop clears the run flag, waits on the pool, interrupts the thread and drops the pool.
 * start, stop and store all lock the daemon itself, so a store pass and a shutdown never overlap.
 */
package com.torrovel.naramail.local;

import com.torrovel.naramail.driver.Mail;
import com.torrovel.naramail.driver.User;
import com.torrovel.naramail.pool.thread.ThreadPoolManager;
import com.torrovel.naramail.queue.MailInformation;
import com.torrovel.naramail.queue.MailQueue;
import com.torrovel.naramail.server.Daemon;
import com.torrovel.naramail.server.NaramailEnvironment;
import com.torrovel.util.ExceUtil;
import com.torrovel.util.configuration.Configuration;

import java.io.IOException;
import java.util.logging.Logger;

public class LocalDaemon implements Daemon {
	/**
	 * Pool size used when the local/thread configuration child has no "max" attribute.
	 */
	private final int MAX_THREAD_COUNT = 2;
	/**
	 * Cap on files taken per pass; with 1500 files listed, only the first 1000 are handled and the
	 * rest wait for a later pass.
	 */
	private final int MAX_QUEUE = 1000;

	private Thread server = null;
	private Logger log;
	private String name;
	/**
	 * Run flag checked by the polling loop and by each file in store, so clearing it ends both.
	 */
	private boolean operation = false;
	private Configuration configuration;
	private ThreadPoolManager threadPool;
	private NaramailEnvironment environment;
	private MailQueue mailQueue;
	private int maxThreadCount;
	private User user;
	private Mail mail;
	
	public LocalDaemon(Configuration configuration, Logger log,
						NaramailEnvironment environment, MailQueue mailQueue) {
		this.configuration = configuration;
		this.log = log;
		this.environment = environment;
		this.mailQueue = mailQueue;
		setName("[LocalDaemon]");
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean init() {
		initThreadPool();

		return true;
	}

	private void initThreadPool() {
		Configuration child = configuration.getChild("local").getChild("thread");
		
		// The configured value is also kept in maxThreadCount for the state() report.
		int threadCount = child.getAttributeAsInteger("max", MAX_THREAD_COUNT);
		maxThreadCount = threadCount;
		threadPool = new ThreadPoolManager(threadCount);
	}

	public void start() {
		synchronized (this) {
			// A non-null server means the daemon is already running, so a second start does
			// nothing.
			if (server == null) {
				if (!init()) {
					return;
				}
				// Set before the thread starts so the loop in run sees true on its first check.
				setOperation(true);

				server = new Thread(this);
				server.start();

				getLog().warning(getName() + "start");
			}
		}
	}

	public void stop() {
		synchronized (this) {
			if (server != null) {
				// Cleared first so the polling loop exits and any pass that runs after stop takes
				// no files.
				setOperation(false);
				closePool();

				// The interrupt wakes the polling thread from its one-second sleep, ending run
				// through its catch.
				server.interrupt();
				server = null;
				threadPool = null;

				getLog().warning(getName() + "stop");
			}
		}
	}

	/**
	 * The InterruptedException is swallowed, so stop still finishes if the wait is interrupted.
	 */
	private void closePool() {
		try {
			threadPool.waitForAll(true);
		} catch (InterruptedException e) { }
	}

	public boolean isOperation() {
		return operation;
	}

	public void setOperation(boolean operation) {
		this.operation = operation;
	}

	public void run() {
		try {
			while (isOperation()) {
				store();
	
				Thread.sleep(1000);
			}
			closePool();
		} catch (InterruptedException ie) {
			getLog().warning("stop interrupted\n" + ExceUtil.print(ie));
		}
	}

	public Logger getLog() {
		return log;
	}

	/**
	 * Returns, for example, "2/4 thread running" while running, otherwise "WAIT".
	 */
	public String state() {
		StringBuffer buffer = new StringBuffer();
		// stop nulls threadPool without this thread's lock, so it is read once.
		ThreadPoolManager pool = threadPool;
		if (server != null && pool != null) {
			buffer.append(pool.getProcessCount());
			buffer.append("/");
			buffer.append(maxThreadCount);
			buffer.append(" thread running");
		} else {
			buffer.append("WAIT");
		}
		return buffer.toString();
	}

	/**
	 * Runs under the daemon's lock, so stop cannot close the pool during a pass, and a pass after
	 * stop takes nothing.
	 */
	public synchronized void store() throws InterruptedException {
		String[] list = this.mailQueue.getQueueDirectory().local.list();
		// A null listing is logged and the pass ends without work.
		if (list == null) {
			getLog().info(getName() + "trouble opening local queue");
			return;
		}
		
		MailInformation mi = null;
		// Stops at the end of the listing, at MAX_QUEUE files, or as soon as the run flag clears.
		for (int i=0; i<list.length && i<MAX_QUEUE && isOperation(); i++) {
			try {
				mi = new MailInformation();
				mi.setName(list[i]);
				mi.setPath(this.mailQueue.getQueueDirectory().local.getPath());
				// Mail whose information fails to load is neither moved nor queued.
				if (mi.load()) {
					mi.move(this.mailQueue.getQueueDirectory().localLock.getPath());
					threadPool.addRequest(new LocalHandler(getLog(), environment, mailQueue, mi));
				}
			} catch (IOException ioe) {
				log.info(getName() + "trouble local message store: " 
								+ ExceUtil.print(ioe));
			}
		}
	}
	
}
