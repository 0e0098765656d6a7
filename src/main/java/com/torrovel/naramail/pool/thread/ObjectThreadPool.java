/*
 * Shares one request queue among the ObjectThread workers added to it and coordinates them through
 * a BusyFlag with two condition variables built on it. addObjectThread names, registers, hands the
 * queue to and starts each worker while holding the flag. addRequest puts work on the queue until
 * shutdown. closeObjectThread waits on cvEmpty, which a worker signals in getRequest when it finds
 * the queue empty, then closes the queue and stops every worker.
 */
package com.torrovel.naramail.pool.thread;

import com.torrovel.util.BusyFlag;
import com.torrovel.util.CondVar;
import com.torrovel.util.ObjectQueue;

import java.util.Vector;

public class ObjectThreadPool {

	public CondVar cvAvailable;
	
	public CondVar cvEmpty;
	
	public BusyFlag cvFlag;
	
	private boolean operation = true;
	
	private Vector objectThreads;

	private ObjectQueue queue;

	public ObjectThreadPool() {
		cvFlag = new BusyFlag();
		cvEmpty = new CondVar(cvFlag);
		cvAvailable = new CondVar(cvFlag);

		objectThreads = new Vector();
		queue = new ObjectQueue();
	}

	public void addObjectThread(ObjectThread objectThread) {
		try {
			cvFlag.getBusyFlag();
			// Get the number of workers assigned to the pool
			int count = objectThreads.size();
			// The suffix is the worker count before adding, so the first worker gets " 0" and the
			// second " 1".
			objectThread.setName(objectThread.getName() + " " + count);
			// Add the worker
			objectThreads.addElement(objectThread);
			// Add the job queue to the worker
			objectThread.setQueue(queue);
			objectThread.start();
		} finally {
			cvFlag.freeBusyFlag();
		}
	}

	public void closeObjectThread() throws InterruptedException {
		try {
			cvFlag.getBusyFlag();
			// The size is re-tested after every wake-up, so shutdown proceeds only once the queue
			// is actually empty.
			while (queue.size() != 0)
				cvEmpty.cvWait();
			queue.close();
			int count = objectThreads.size();
			for (int i = 0; i < count; i++) {
				ObjectThread objectThread = (ObjectThread) objectThreads.get(i);
				objectThread.stop();
			}
			cvAvailable.cvBroadcast();
			operation = false;
		} finally {
			cvFlag.freeBusyFlag();
		}
	}

	public void addRequest(Object r) {

		// The flag is cleared only at the end of closeObjectThread, so requests are accepted until
		// that call completes.
		if (!operation) {
			throw new IllegalStateException("Thread pool has shut down");
		}

		queue.put(r);
	}
}
