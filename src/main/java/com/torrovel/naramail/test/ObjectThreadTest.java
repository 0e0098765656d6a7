/*
 * A pooled worker that takes file names from its ObjectThreadPool through getRequest() and loads
 * each one ten times, sleeping a millisecond and counting the request in a counter shared by all
 * instances.
 */
package com.torrovel.naramail.test;

import com.torrovel.naramail.pool.thread.ObjectThread;
import com.torrovel.naramail.pool.thread.ObjectThreadPool;
import com.torrovel.util.FileTool;

public class ObjectThreadTest extends ObjectThread {	
	private static int count = 0;	
		
	public ObjectThreadTest(ObjectThreadPool objectPool) {
		super(objectPool);
		setName("object thread test");
	}

	/**
	 * @see com.torrovel.naramail.pool.thread.ObjectThread#init()
	 */
	public boolean init() {
		configuration();
		return true;
	}

	/**
	 * @see com.torrovel.naramail.pool.thread.ObjectThread#configuration()
	 */
	public void configuration() {
		
	}

	/**
	 * @see com.torrovel.naramail.pool.thread.ObjectThread#state()
	 */
	public String state() {
		return "";
	}

	/**
	 * @see com.torrovel.naramail.pool.thread.ObjectThread#run()
	 */
	public void run() {
		try {
			while (isOperation()) {
				// A null request ends the loop, as does the operation flag turning false; anything
				// other than a String fails the cast.
				Object object = getRequest();
				if (object == null) 
					break;
				
				String filename = (String) object;
				
				for (int i=0; i<10; i++) {
					FileTool.load(filename);
				}
	
				Thread.sleep(1);
				count++;			
			}
		} catch (InterruptedException ie) {
			System.err.println("stop interrupted " + ie.getMessage());
		}		
	}
}
