/*
 * Hands strings from producers to consumers in FIFO order. put appends under the BusyFlag and
 * signals one waiter. get removes the head, or waits on the condition variable until an element
 * arrives or close is called. After close, get returns null, while put still appends.
 */
package com.torrovel.util;

import java.util.Vector;

public class StringQueue {

	private Vector work;

	private CondVar	cvAvailable;
	private CondVar	cvEmpty;

	private BusyFlag cvFlag = new BusyFlag();
	private boolean operation = true;
	
	public StringQueue() {
		this.cvAvailable = new CondVar(cvFlag);
		this.work = new Vector();
	}
	
	public void put(String msg) {
		try {
			cvFlag.getBusyFlag();
			work.addElement(msg);
			cvAvailable.cvSignal();
			
		} finally {
			cvFlag.freeBusyFlag();
		}
	}
	
	public String get() {
		String ret = null;
		
		try {
			cvFlag.getBusyFlag();
			// A null element, or a non-String one caught by the ClassCastException handler, is
			// already removed when ret stays null, so it is dropped and the loop waits again. An
			// interrupt is swallowed and the wait resumes.
			while(ret == null && isOperation()) {
				try {
					ret = (String)work.remove(0);
				}
				catch(java.lang.ArrayIndexOutOfBoundsException e) {
					ret = null;
				}
				catch(java.lang.ClassCastException e) {
					ret = null;
				}
				if(ret == null)
					try { 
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
	
	public void close() {
		try {
			cvFlag.getBusyFlag();
			setOperation(false);
			// The broadcast wakes every waiter so each sees operation false and returns null.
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
