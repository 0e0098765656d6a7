/*
 * Reads a log of lines shaped "name: time mem" and keeps one running record per distinct name in a
 * Hashtable, averaging time and memory whenever a name repeats. main calls testQueue when the
 * first argument is "queue". testQueue opens the shared reader through input, turns each line into
 * a TimeAndMem with parseLine, and merges it into data, printing each step. After the file closes
 * it prints every record's name, averaged time and averaged memory.
 */
package com.torrovel.naramail.test;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class PerformanceTest {

	private BufferedReader in;
	/**
	 * Maps each name to its one TimeAndMem, which is updated in place when the name comes up
	 * again.
	 */
	private Hashtable data;

	public PerformanceTest() {
		super();
		data = new Hashtable();
	}

	public void init() {
	}

	public void testQueue(String logFile) {
		TimeAndMem nextData;
		TimeAndMem prevData;
		TimeAndMem endData;
		Enumeration list;
		try {
			input(logFile);

			String line = null;
			// Reading stops at end of file or at the first line that has no colon.
			while ((line = in.readLine()) != null) {
				nextData = parseLine(line);
				// a line without a colon ends the input
				if (nextData == null)
					break;
				System.out.println(new StringBuffer().append("next  ").append(
						nextData.name).append(" ").append(nextData.time).toString());
				if (data.containsKey(nextData.name)) {
					prevData = (TimeAndMem) data.get(nextData.name);
					System.out.println(new StringBuffer().append("prev ").append(
							prevData.name).append(" ").append(prevData.time).toString());
					// update
					prevData.averageTime(nextData.time);
					prevData.averageMem(nextData.mem);
					data.put(prevData.name, prevData);

					System.out.println(new StringBuffer().append("old ").append(
							prevData.name).append(" ").append(prevData.time).toString());
				} else {
					// insert
					data.put(nextData.name, nextData);
					System.out.println(new StringBuffer().append("new ").append(
							nextData.name).append(" ").append(nextData.time).toString());
				}
			}
		} catch (FileNotFoundException fnfe) {
			System.err.println(fnfe);
		} catch (IOException ioe) {
			System.err.println(ioe);
		} finally {
			try {
				// in stays null when FileReader failed to open the file, so it is only closed if
				// it was opened.
				if (in != null)
					in.close();
			} catch (IOException ioe) {
			}
		}

		// Hashtable enumeration does not follow insertion order, so names may print in a different
		// order than they first appeared.
		list = data.elements();
		while (list.hasMoreElements()) {
			endData = (TimeAndMem) list.nextElement();
			System.out.println(new StringBuffer().append(endData.name).append(
					" ").append(endData.time).append(" ").append(endData.mem).toString());
		}
	}

	public void input(String filename) throws FileNotFoundException {
		FileReader fin = new FileReader(filename);
		in = new BufferedReader(fin);
	}

	/**
	 * Splits at the first colon and reads the first two space-separated tokens after it as time
	 * and memory; "send: 120 64" gives name "send", time 120 and mem 64. A colon followed by fewer
	 * than two tokens throws NoSuchElementException, and a non-integer token throws
	 * NumberFormatException in the constructor; testQueue catches neither.
	 */
	public TimeAndMem parseLine(String line) {
		int colon;
		StringTokenizer st;
		String name, time, mem;

		colon = line.indexOf(':');

		// no colon: no data
		if (colon == -1)
			return null;

		// Divide String
		name = line.substring(0, colon);
		st = new StringTokenizer(line.substring(colon + 1), " ");
		time = st.nextToken(" ");
		mem = st.nextToken(" ");

		return new TimeAndMem(name, time, mem);
	}

	/**
	 * With no arguments args[0] throws ArrayIndexOutOfBoundsException; any first argument other
	 * than "queue" does nothing.
	 */
	public static void main(String[] args) {
		PerformanceTest pt = new PerformanceTest();
		if (args[0].equals("queue")) {
			pt.testQueue(args[1]);
		}
	}

	/**
	 * Inner class, so each instance belongs to a PerformanceTest; time and mem always hold the
	 * current integer averages.
	 */
	class TimeAndMem {

		public int time = 0;
		public int mem = 0;
		public String name;
		// sums and counts of the lines folded in, so that time and mem are the average of them all
		private long timeSum, memSum;
		/**
		 * Counts start at 1 because the constructor's values are the first sample.
		 */
		private int times = 1, mems = 1;

		public TimeAndMem(String name, String time, String mem) {
			this.name = name;
			this.time = Integer.parseInt(time);
			this.mem = Integer.parseInt(mem);
			timeSum = this.time;
			memSum = this.mem;
		}

		public void averageTime(int time) {
			timeSum += time;
			// Integer division truncates: starting at 100, averageTime(200) gives 300/2 = 150,
			// then averageTime(61) gives 361/3 = 120.
			this.time = (int) (timeSum / ++times);
		}

		public void averageMem(int mem) {
			memSum += mem;
			this.mem = (int) (memSum / ++mems);
		}
	}
}
