/*
 * Deletes queued mail in rotation across the subdirectories of the clean queue. init builds a
 * CleanQueue over the clean directory, restores the saved position from its mark file and sets the
 * cycle length. The run thread then wakes every sleepTime. Once a full clean period has passed
 * since the last pass, it removes every loadable message from the next subdirectory, advances the
 * index and writes it to the mark file.
 */
package com.torrovel.naramail.queue;

import com.torrovel.naramail.server.Daemon;
import com.torrovel.util.ExceUtil;
import com.torrovel.util.configuration.Configuration;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Periodically walks the clean queue directories in turn
 * and removes the messages recorded in them.
 * 
 */
public class CleanDaemon implements Daemon {
	private Configuration configuration;
	private Logger log;
	
	private Thread server = null;
	private boolean operation;
	private String name;

	private MailQueue mailQueue;
	
	// This represents the status by dividing a time period.
	private CleanQueue cleanQueue;
	
	public CleanDaemon(Configuration configuration, Logger log, MailQueue mailQueue) {
		this.configuration = configuration;
		this.log = log;
		
		this.mailQueue = mailQueue;
		
		setName("[CleanDaemon]");
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean init() {
		// cleanQueue is created only here, so start must call init before run, runClean or state
		// use it.
		cleanQueue = new CleanQueue(mailQueue.getQueueDirectory().clean);
		// An empty mark file gives index 0. A duration of 0 becomes 36 hours, and zero
		// subdirectories makes the period division throw ArithmeticException out of start. With 36
		// hours and 4 subdirectories, each period is 9 hours and the thread sleeps 54 minutes
		// between checks.
		try {
			// Read the position of the cleanQueue Directory that this is checking now.
			cleanQueue.readMarkCleanQueue();
		
			// Total duration (in hours) of one full clean cycle
			cleanQueue.setDurationTime(configuration.getChild("queue")
													.getChild("clean")
													.getAttributeAsLong("duration", 36));
			
			return true;
		} catch (IOException ioe) {
			// A failed read makes start return without launching the thread.
			getLog().warning(getName() + "unable to read the mark file: " + ioe);
			return false;
		}
	}
	
	public void start() {
		synchronized (this) {
			if (server == null) {
				if (!init())
					return;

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
				setOperation(false);
				server.interrupt();
				server = null;
				getLog().warning(getName() + "stop");
			}
		}
	}

	public Logger getLog() {
		return log;
	}

	public boolean isOperation() {
		return operation;
	}

	public void setOperation(boolean operation) {
		this.operation = operation;
	}

	public String state() {
		StringBuffer buffer = new StringBuffer();
		if (server != null) {
			buffer.append("[").append(cleanQueue.getCurrentCleanQueue()).append("]");
			buffer.append(" 1 thread running");
		} else {
			buffer.append("WAIT");
		}
		return buffer.toString();
	}

	public void run() {
		try {
			while (isOperation()) {
				runClean();
				// Sleeping a tenth of the period means a pass begins at most about one sleep
				// interval after its period elapses.
				Thread.sleep(cleanQueue.getSleepTime());
			}
		} catch (InterruptedException ie) {
			getLog().warning(getName() + "stop interrupted\n" + ExceUtil.print(ie) );
		}
	}
	
	private void runClean() {
		long currentTime = getCurrentTime();
		// lastCleanTime begins at 0, so the first check cleans at once; after that, a pass runs
		// only once a full cleanPeriodTime has elapsed.
		if (cleanQueue.isWithinCleanPeriod(currentTime)) {	// 마지막 정리 후 한 주기가 지나지 않았다면
			return;		// delete 하지 말아라
		}
		
		// The time is recorded before listing, so a pass that aborts because the directory cannot
		// be listed still waits a full period before retrying.
		cleanQueue.setLastCleanTime(currentTime);
		// This is the subdirectory after the current index, wrapping to 0. With 3 subdirectories
		// and index 2, subdirectory 0 is cleaned, then setNextCleanQueue sets the index to 0.
		Directory activeCleanDir = cleanQueue.getNextCleanQueueDirectory();
		log.finer(getName() + "clean queue: (" + activeCleanDir.getName() + ")");
		
		// Check the status of the current cleanQueue.
		mailQueue.getQueueDirectory().clean.setPeriod( cleanQueue.getCurrentCleanQueue() );
		// When list returns null the index is not advanced, so the same subdirectory is tried
		// again next period.
		String[] ilist = activeCleanDir.list();
		if (ilist == null) {
			getLog().info(getName() + "trouble opening queue" + activeCleanDir);
			return;
		}

		for (int i = 0; i < ilist.length; i++) {
			try {
				MailInformation mi = new MailInformation();
				mi.setName(ilist[i]);
				mi.setPath(activeCleanDir.getPath());
				// Only messages whose information loads are removed, and an IOException or
				// QueueException on one message is logged while the loop continues.
				if (mi.load()) {
					// Remove the contents.
					mailQueue.removeMessage(mi);
				}
			}
			catch (IOException ioe) {
				getLog().info(getName() + "unable to clean message " + ilist[i] + ": " + ExceUtil.print(ioe));
			}
			catch (QueueException qe) {
				getLog().info(getName() + "unable to clean message " + ilist[i] + ": " + ExceUtil.print(qe));
			}
		}
		cleanQueue.setNextCleanQueue();
		
		try {
			// A write failure is only logged; the index held in memory stays advanced.
			cleanQueue.writeMarkCleanQueue();
		} catch (IOException ioe) {
			getLog().info(getName() + "unable to write mark file: " + ioe);
		}
	}
	
	private long getCurrentTime() {
		return System.currentTimeMillis();
	}
}
