/*
 * Times two ways of building the same string with StringBuffer, each over 100 million iterations,
 * and holds a small substring check; main runs only substringTest.
 */
package com.torrovel.naramail.test;

import com.torrovel.util.StopWatch;

/**
 * purpose      : evaluate performance of string
 */
public class StringTest {

	/**
	 * Shared by testBuf and testStr; each starts it before its loop and stops it after.
	 */
	StopWatch watch = new StopWatch();

	public StringTest() {
		super();
	}

	public void testBuf() {
		watch.start();
		for (int i = 0; i < 100000000; i++) {
			// The int is appended directly to an empty buffer, while testStr converts it first
			// with String.valueOf.
			new StringBuffer().append(i).append("testtesttesttesttesttesttesttesttest").append("testtesttesttesttesttesttesttesttest").toString();
		}
		watch.stop();
		System.out.println(watch.toString());
	}

	public void testStr() {
		watch.start();
		for (int i = 0; i < 100000000; i++) {
			new StringBuffer(String.valueOf(i)).append("testtesttesttesttesttesttesttesttest").append("testtesttesttesttesttesttesttesttest").toString();
		}
		watch.stop();
		System.out.println(watch.toString());
	}

	public void substringTest(String argument) {
		// Drops the first character: "..fjk" becomes ".fjk"; an empty argument throws
		// StringIndexOutOfBoundsException.
		String string = argument.substring(1);
		System.out.println(new StringBuffer().append("String: ").append(string).toString());
	}

	public static void main(String[] args) {
		StringTest test = new StringTest();
		test.substringTest("..fjkajflkajlfjaljfla");
	}
}
