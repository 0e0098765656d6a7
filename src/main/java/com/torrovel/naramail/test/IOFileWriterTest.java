/*
 * Writes 100 identical lines to the file named by the first argument, sleeping one second after
 * each, so a run lasts about 100 seconds.
 */
package com.torrovel.naramail.test;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

/**
 * write test
 * 
 */
public class IOFileWriterTest {
	public void makeTempFile(String filename) throws InterruptedException {
		FileWriter fw1 = null;
		BufferedWriter fw2 = null;
		
		try {
			fw1 = new FileWriter(filename);
			fw2 = new BufferedWriter(fw1);
		
			for (int i=0; i<100; i++) { 
				// Each line is 63 chars with its newline, 6300 in all, under BufferedWriter's
				// default 8192-char buffer, so the file stays empty until the flush after the
				// loop.
				fw2.write("Hi Hi Hi Hi Hi Hi Hi Hi Hi Hi H"
	                 	+ "i Hi Hi Hi Hi Hi Hi Hi Hi Hi Hi\n");					
				Thread.sleep(1000);			 
			}
			fw2.flush();
		} catch (java.io.IOException ioe) {
			System.err.println(ioe.getMessage());
		} finally {
			try {
				if (fw1 != null)
					fw1.close();
				if (fw2 != null)
					fw2.close();		
			} catch (IOException ignore) 						
			{ }
		}
	}

	public static void main(String[] args) throws InterruptedException{
		IOFileWriterTest test = new IOFileWriterTest();
		test.makeTempFile(args[0]);
	}
}
