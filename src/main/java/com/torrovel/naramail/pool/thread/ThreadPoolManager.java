package com.torrovel.naramail.pool.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A fixed number of threads running the requests in the order they were added.
 */
public class ThreadPoolManager {

	private ThreadPoolExecutor executor;

	public ThreadPoolManager(int threads) {
		executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(threads);
	}

	public void addRequest(Runnable request) {
		executor.execute(request);
	}

	/**
	 * Requests waiting or running.
	 */
	public int getProcessCount() {
		// Both counts are approximate while tasks run, so the result can lag behind.
		return (int) (executor.getTaskCount() - executor.getCompletedTaskCount());
	}

	/**
	 * Waits until every request added so far is done; with terminate the threads end too and the
	 * pool takes no more requests.
	 */
	public void waitForAll(boolean terminate) throws InterruptedException {
		if (terminate) {
			executor.shutdown();
			// Long.MAX_VALUE milliseconds means waiting with no practical limit.
			executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
			return;
		}
		// Polls every 100 ms; requests added meanwhile are waited for too.
		while (getProcessCount() > 0)
			Thread.sleep(100);
	}
}
