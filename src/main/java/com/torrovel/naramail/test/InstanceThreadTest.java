/*
 * A Runnable that loads the given file ten times, sleeps one millisecond and then bumps a counter
 * shared by all instances; an interrupt skips the bump.
 */
package com.torrovel.naramail.test;

import com.torrovel.util.FileTool;

public class InstanceThreadTest implements Runnable {		
	private static int count = 0;	
	private String filename;
		
	public InstanceThreadTest(String filename)
	{
		this.filename = filename;
	}
	
    public void run() {
		try {	
			for (int i=0; i<10; i++) {
				FileTool.load(filename);
			}

			Thread.sleep(1);
			count++;
		} catch (InterruptedException ie) {
		}		
    }
	
}
