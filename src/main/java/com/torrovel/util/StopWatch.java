package com.torrovel.util;

/**
 * Measures the time and the memory used between start and stop.
 */
public class StopWatch {

	private long startTime = 0;
	private long stopTime = 0;
	private long startMemory = 0;
	private long stopMemory = 0;

	public void start() {
		// Memory is read before the clock starts and after it stops, so the Runtime calls are not
		// timed.
		startMemory = usedMemory();
		startTime = System.currentTimeMillis();
	}

	public void stop() {
		stopTime = System.currentTimeMillis();
		stopMemory = usedMemory();
	}

	/**
	 * Milliseconds between start and stop.
	 */
	public long result() {
		// Wall-clock time, so a clock change between start and stop skews the result.
		return stopTime - startTime;
	}

	/**
	 * Bytes of heap taken between start and stop.
	 */
	public long useMemory() {
		// Can be negative when garbage was collected in between.
		return stopMemory - startMemory;
	}

	public String toString() {
		return new StringBuffer().append(result()).append(" ms ").append(useMemory()).append(" bytes").toString();
	}

	private long usedMemory() {
		Runtime runtime = Runtime.getRuntime();
		return runtime.totalMemory() - runtime.freeMemory();
	}
}
