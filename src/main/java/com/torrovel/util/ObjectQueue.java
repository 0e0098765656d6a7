package com.torrovel.util;

import java.util.Vector;

/**
 * A first-in, first-out queue whose get blocks until an element arrives or the queue is closed.
 */
public class ObjectQueue {

	private Vector work;

	private CondVar	cvAvailable;
	private CondVar	cvEmpty;

	private BusyFlag cvFlag = new BusyFlag();
	private boolean operation = true;
	
	public ObjectQueue() {
		this.cvAvailable = new CondVar(cvFlag);
		this.work = new Vector();
	}
	
	public void put(Object msg) {
		try {
			cvFlag.getBusyFlag();
			work.addElement(msg);
			// Wakes one waiting get, since one element needs only one taker.
			cvAvailable.cvSignal();
			
		} finally {
			cvFlag.freeBusyFlag();
		}
	}
	
	public Object get() {
		Object ret = null;
		
		try {
			cvFlag.getBusyFlag();
			// Blocks until an element arrives; returns null only after close, or when a null
			// element was taken.
			while(ret == null && isOperation()) {
				try {
					// Empty Vector throws ArrayIndexOutOfBoundsException.
					ret = work.remove(0);
				}
				catch(java.lang.ArrayIndexOutOfBoundsException e) {
					ret = null;
				}
				if(ret == null)
					try { 
						// An interrupt is swallowed. The loop then checks the closed state and
						// waits again while the queue is open.
						cvAvailable.cvWait();
					} catch(InterruptedException ie) {
					}
			}
		}
		finally {
			cvFlag.freeBusyFlag();
		}
		return ret;
	}
	
	public int size() {
		try {	
			cvFlag.getBusyFlag();
			
			return work.size();
		}
		finally {
			cvFlag.freeBusyFlag();
		}
	}
	
	/**
	 * After close, get returns null at once, even when elements are still queued.
	 */
	public void close() {
		try {
			cvFlag.getBusyFlag();
			setOperation(false);
			// Wakes every blocked get so each can observe the closed state.
			cvAvailable.cvBroadcast();
		}
		finally {
			cvFlag.freeBusyFlag();
		}
	}
	
	public boolean isOperation() {
		return this.operation;
	}
	
	public void setOperation(boolean operation) {
		this.operation = operation;
	}

}
