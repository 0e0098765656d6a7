package com.torrovel.naramail.queue;

/**
 * Names a queue file "time.pid.count": the process id keeps the processes apart (and names the
 * mess/ subfolder, see MailMessage.getPID), the count keeps the threads of one process apart.
 */
public class UniqueFilenameGenerator {

	private static final long PID = ProcessHandle.current().pid();
	private static long count = 0;

	public String getUniqueFilename() {
		// Time in milliseconds, process id and count, such as "1000.42.7"; the count keeps apart
		// names made in the same millisecond.
		return new StringBuffer().append(System.currentTimeMillis()).append('.').append(PID).append('.').append(nextCount()).toString();
	}

	private static synchronized long nextCount() {
		// Counts up from 0 for the life of the process, shared by all instances.
		return count++;
	}
}
