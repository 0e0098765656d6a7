package com.torrovel.util;

/**
 * A lock owned by one thread at a time; the owner may take it again, and must free it as often.
 */
public class BusyFlag {

	private Thread owner = null;
	private int count = 0;

	public synchronized void getBusyFlag() {
		// Interrupts are swallowed and the wait goes on, so this call cannot be cut short.
		while (owner != null && owner != Thread.currentThread()) {
			try {
				wait();
			} catch (InterruptedException ie) {
			}
		}
		owner = Thread.currentThread();
		count++;
	}

	/**
	 * Only the owner frees the flag; a call from another thread does nothing.
	 */
	public synchronized void freeBusyFlag() {
		if (owner != Thread.currentThread())
			return;
		if (--count == 0) {
			owner = null;
			// notify wakes one waiter, which checks owner again in its loop.
			notify();
		}
	}

	/**
	 * Frees the flag however often the owner took it, and tells how often that was (for CondVar).
	 */
	synchronized int freeAll() {
		int taken = count;
		count = 0;
		owner = null;
		notify();
		return taken;
	}

	synchronized void getBusyFlag(int taken) {
		getBusyFlag();
		count = taken;
	}
}
