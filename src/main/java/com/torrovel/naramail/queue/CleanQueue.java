package com.torrovel.naramail.queue;

import java.io.IOException;

/**
 * This represents the status by dividing a time period.
 * 
 */
public class CleanQueue {
	private final int DURATION_HOUR = 36;

	// Clean queue directory
	private Directory clean;
	// Cleanup the current subdirectory index.
	private int cleanQueueIndex;

	// Total duration of one full clean cycle
	private long durationTime;
	
	// Last time you clean up work
	private long lastCleanTime;
	
	// The time one subdirectory
	private long cleanPeriodTime;
	
	// Cleanup the work of time
	private long sleepTime;
	
	private CleanMarkFile cleanMarkFile;
	
	/**
	 * CleanQueue Construction
	 * @param clean Clean you queues exist under the parent directory.
	 */
	public CleanQueue(Directory clean) {
		this.clean = clean;
		this.cleanMarkFile = new CleanMarkFile(clean);
	}

	/**
	 * The file holds a number written by writeMarkPosition, but markCleanQueue compares it against
	 * subdirectory names. When nothing matches, the index keeps its current value.
	 */
	public int readMarkCleanQueue() throws IOException {
		markCleanQueue(cleanMarkFile.readMarkPosition());
		return getCurrentCleanQueue();
	}
	
	/**
	 * The position of the queue is marked by a file.
	 *
	 * @param cleanQueueName
	 */
	public void markCleanQueue(String cleanQueueName) {
		// No mark means start at the first subdirectory.
		if (cleanQueueName == null || cleanQueueName.equals("")) {
			setCurrentCleanQueue(0);
			return;
		}
		
		// Is there a directory to a mark file name.
		for (int i = 0; i < clean.getSubDirectoryCount(); i++) {
			if (cleanQueueName.equals(clean.getSubDirectory(i).getName())) {
				setCurrentCleanQueue(i);
				return;
			}
		}
	}
	
	public void writeMarkCleanQueue() throws IOException {
		cleanMarkFile.writeMarkPosition(getCurrentCleanQueue());
	}

	public void setCurrentCleanQueue(int cleanQueueIndex) {
		this.cleanQueueIndex = cleanQueueIndex;
	}
	
	public int getCurrentCleanQueue() {
		return cleanQueueIndex;
	}

	/**
	 * Wraps to 0 after the last subdirectory, so the cycle repeats.
	 */
	public void setNextCleanQueue() {
		cleanQueueIndex++;
		if (cleanQueueIndex >= clean.getSubDirectoryCount()) {
			cleanQueueIndex = 0;
		}
	}
	
	public int getNextCleanQueue() {
		int nextCleanQueueIndex = cleanQueueIndex + 1;
		if (nextCleanQueueIndex >= clean.getSubDirectoryCount()) {
			nextCleanQueueIndex = 0;
		}
		return nextCleanQueueIndex;
	}
	
	public Directory getNextCleanQueueDirectory() {
		return clean.getSubDirectory( getNextCleanQueue() );
	}

	/**
	 * Converts hours to milliseconds and splits the cycle evenly: 36h = 129,600,000 ms, divided by
	 * 4 subdirectories gives 32,400,000 ms (9h) per directory and a 54-minute sleep. Needs at
	 * least one subdirectory, or the division throws.
	 */
	public void setDurationTime(long durationTime) {
		if (durationTime == 0) {
			this.durationTime = DURATION_HOUR;
		} else {
			this.durationTime = durationTime;
		}
		
		// It sets in milliseconds units.
		this.durationTime = this.durationTime * 60 * 60 * 1000;
		
		cleanPeriodTime = getDurationTime() / clean.getSubDirectoryCount();
		// Check ten times per clean period
		sleepTime = cleanPeriodTime / 10;
	}

	public long getDurationTime() {
		return durationTime;
	}
	
	public void setLastCleanTime(long lastCleanTime) {
		this.lastCleanTime = lastCleanTime;
	}
	
	public long getLastCleanTime() {
		return lastCleanTime;
	}

	public void setCleanPeriodTime(long cleanPeriodTime) {
		this.cleanPeriodTime = cleanPeriodTime;
	}

	public long getCleanPeriodTime() {
		return cleanPeriodTime;
	}
	
	/**
	 * True while less than one clean period has passed since the last clean.
	 */
	public boolean isWithinCleanPeriod(long currentTime) {
		if (currentTime - getLastCleanTime() < getCleanPeriodTime() ) {
			return true;
		} else {
			return false;
		}
	}
	
	public long getSleepTime() {
		return sleepTime;
	}

}
