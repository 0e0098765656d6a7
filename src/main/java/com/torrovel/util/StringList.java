/*
 * Keeps strings in a fixed number of slots under one BusyFlag. put fills the first free slot,
 * where a null or empty string counts as free, and returns its index. A caller can later clear
 * that slot with remove(int) or remove by value. size reports the capacity, not how many slots are
 * in use.
 */
package com.torrovel.util;

public class StringList {
	private String[] list;

	private CondVar	cvAvailable;
	private CondVar	cvEmpty;

	private BusyFlag cvFlag = new BusyFlag();
	private boolean operation = true;
	
	private int length;
	
	public StringList(int length) {
		this.cvAvailable = new CondVar(cvFlag);
		this.length = length;
		this.list = new String[length];
	}
	
	// 리스트에 값을 저장한다.
	// 입력은 가능한 index에 삽입하고, 가능하지 않을경우 -1을 리턴한다.
	public int put(String msg) {
		try {
			cvFlag.getBusyFlag();
			
			for(int i = 0;i < length;i++) {
				// Storing null or "" leaves the slot counted as free, so the next put returns the
				// same index. With length 3 and slots 0 and 1 filled, put returns 2, and the put
				// after that returns -1.
				if(list[i] == null || list[i].length() == 0) {
					
					list[i] = msg;
					
					return i;
				}
			}
		}
		finally {
			cvFlag.freeBusyFlag();
		}
		
		return -1;
	}
	
	// 리스트에 저장되어 있는 메시지를 삭제한다.
	public boolean remove(String msg) {
		try {
			cvFlag.getBusyFlag();
			
			for(int i = 0;i < length;i++) {
				if(list[i] != null && list[i].equals(msg)) {
					list[i] = null;
					return true;
				}
			}

		}
		finally {
			cvFlag.freeBusyFlag();
		}
		
		return false;
	}
	
	// 리스트에 저장되어 있는 메시지를 삭제한다.
	public boolean remove(int index) {
		try {
			cvFlag.getBusyFlag();
			
			// An index outside 0..length-1 throws ArrayIndexOutOfBoundsException, and the finally
			// block still releases the flag.
			if(list[index] != null && list[index].length() != 0) {
				list[index] = null;
				return true;
			}
		}
		finally {
			cvFlag.freeBusyFlag();
		}
		
		return false;
	}
	
	// 리스트의 사이즈를 리턴한다.
	public int size() {
		try {	
			cvFlag.getBusyFlag();
			
			return list.length;
		}
		finally {
			cvFlag.freeBusyFlag();
		}
	}
	
	/**
	 * Reads the slots under the flag, like put and remove.
	 */
	public boolean equals(String msg) {
		try {
			cvFlag.getBusyFlag();
			
			for(int i = 0;i < length;i++) {
				if(list[i] != null && list[i].equals(msg)) {
					return true;
				}
			}
		}
		finally {
			cvFlag.freeBusyFlag();
		}
		
		return false;
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		
		for(int i = 0;i < length;i++) {
			if(list[i] != null)
				buf.append(list[i]).append("\n");
		}
		
		return buf.toString();
	}

}
