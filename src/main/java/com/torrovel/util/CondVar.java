package com.torrovel.util;

/**
 * A condition on a BusyFlag: cvWait frees the flag while it waits and takes it again before it
 * returns, so the caller must own the flag.
 */
public class CondVar {

	private BusyFlag flag;

	public CondVar(BusyFlag flag) {
		this.flag = flag;
	}

	public void cvWait() throws InterruptedException {
		int taken = 0;
		try {
			synchronized (this) {
				// The flag is freed while this monitor is held, so a signal cannot come before the
				// wait.
				taken = flag.freeAll();
				wait();
			}
		} finally {
			// Runs even when the wait is interrupted, so the caller owns the flag again, as many
			// times as before.
			flag.getBusyFlag(taken);
		}
	}

	public synchronized void cvSignal() {
		notify();
	}

	public synchronized void cvBroadcast() {
		notifyAll();
	}
}
