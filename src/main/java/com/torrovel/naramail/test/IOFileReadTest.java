/*
 * Times several ways to read one file: BufferedReader by line, by 128-char block or by single char
 * into a hand-grown buffer, and FileChannel into 1024-byte, 128-byte or whole-file ByteBuffers.
 * Each case opens a fresh stream into the shared field fin, times only the reading between
 * watch.start() and watch.stop(), and releases fin in close() from a finally block. main runs only
 * the mark and reset case, on the file named by the first argument.
 */
package com.torrovel.naramail.test;

import com.torrovel.util.StopWatch;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * read test
 * 
 */
public class IOFileReadTest {
	private FileInputStream fin = null;	
	private String filename;
	private StopWatch watch = new StopWatch();	
	
	public IOFileReadTest(String filename) {
		this.filename = filename;		
	}		
	
	public void testFileReader(int count) throws IOException {
		/*********************************************************************
		 * Test patterns
		 *  - 각 테스트 케이스별 Memory 사용량이 다릅니다.- Byte 별 수치 입니다.
		 * KB = 1024            B
		 * MB = 1024 * 1024     B 
		 * GB = 1024 * 1024 * 1024 Byte
		 * ******************************************************************/
		long runTime = 0;
		long mem = 0;
		
		// Each loop adds up whatever watch.result() and watch.useMemory() report per run; the
		// printed line is total time, average per run and total memory. A count of zero makes the
		// long division throw ArithmeticException.
		for (int i = 0; i < count; i++) {
			testCase1();
			runTime += watch.result();
			mem += watch.useMemory();
		}
		System.out.println(runTime + " " + (runTime/count) + " " + mem);
		
		runTime = 0;
		mem = 0;
		
		for (int i = 0; i < count; i++) {
			testCase2();
			runTime += watch.result();
			mem += watch.useMemory();
		}
		System.out.println(runTime + " " + (runTime/count) + " " + mem);
		
		runTime = 0;
		mem = 0;
		for (int i = 0; i < count; i++) {
			testCase3();
			runTime += watch.result();
			mem += watch.useMemory();
		}
		System.out.println(runTime + " " + (runTime/count) + " " + mem);
		
		runTime = 0;
		mem = 0;		
		for (int i = 0; i < count; i++) {
			testCase4();
			runTime += watch.result();
			mem += watch.useMemory();
		}
		
		System.out.println(runTime + " " + (runTime/count) + " " + mem);			
		runTime = 0;		
		mem = 0;	
		
		for (int i = 0; i < count; i++) {
			testCase5();
			runTime += watch.result();
			mem += watch.useMemory();			
		}
		System.out.println(runTime + " " + (runTime/count) + " " + mem);		
	}
	
    
	public void testCase1() throws IOException {	    	
		try {
		    open();	        	        
		    
		
			// stream buffered + readLine
			watch.start();			
			BufferedReader in = new BufferedReader(new InputStreamReader(fin));
			String line = null;

			while ((line = in.readLine()) != null) {
				String s = line;
				
			}
	
			watch.stop();
			in.close();				
		} finally {
			close();
		}
	}
	
	public void testCase2() throws IOException {
		try {
		    open();		       
		    
			// stream buffered + read(char[])
			watch.start();			

			BufferedReader in = new BufferedReader(new InputStreamReader(fin));
			char[] line = new char[128];
			// read returns how many chars it filled, but the String is built from the whole array,
			// so a short last block still yields 128 chars.
			while (-1 != in.read(line))
				new String(line);
			
			watch.stop();
			in.close();
		} finally {
			close();
		}
	}	
	
	/*
	 * mark Test
	 */
	public void testCase2_1() throws IOException {
		try {
		    open();       
		    
			// stream buffered + read(char[])
			watch.start();			

			BufferedReader in = new BufferedReader(new InputStreamReader(fin));
			char[] line = new char[128];
			
            // BufferedReader supports mark, so this branch matters only for other reader types;
            // returning here skips in.close(), leaving close() in finally to release fin.
            if (in.markSupported() != true) {
                System.err.println("makr not support");
                return;
			}

            // The read-ahead limit is the file's byte length plus one, so reset still works after
            // the loop below reads to the end; reset then rereads the first block.
            in.mark((int) fin.getChannel().size() + 1);
            in.read(line);
            						
            System.out.println(line);
            
			while (-1 != in.read(line))
				new String(line);

			in.reset();
            in.read(line);
            			
			System.out.println(line);
            										
			watch.stop();
			in.close();
		} finally {
			close();
		}
	}	
	
	public void testCase3() throws IOException {	
		char[] lineBuffer = null;
		char[] buf = (lineBuffer = new char[128]);
		int room = buf.length;
		int offset = 0;
		int c;
		
		try {
		    open();
		    
			// stream buffered + read
			watch.start();

			BufferedReader in = new BufferedReader(new InputStreamReader(fin));
			while (-1 != (c = in.read())) {
				// A newline finishes a line: the String is made from the whole array, unused slots
				// included, and the buffer starts over; carriage returns are dropped.
				if (c == '\n') {
					String scanned = new String(buf);
					offset = 0;
					buf = (lineBuffer = new char[128]);
					room = buf.length;
					continue;
				} else if (c == '\r') {
					continue;
				}

				// Growth: with 128 slots the 129th char drives room to -1, so a 256-slot array is
				// made, the 128 chars copied over, and room set to 127 because this char takes a
				// slot right after.
				if (--room < 0) {
					buf = new char[offset + 128];
					room = buf.length - offset - 1;
					System.arraycopy(lineBuffer, 0, buf, 0, offset);
					lineBuffer = buf;
				}

				buf[offset++] = (char)c;
			}
			
			watch.stop();
			in.close();			
		} finally {
			close();
		}
	}
	
	public void testCase4() throws IOException {
		ByteBuffer bbuf = ByteBuffer.allocate(1024);
		
		try {
		    open();		    
			
			// NIO Buffered	
			watch.start();
			
			FileChannel in = fin.getChannel();
			while (-1 != in.read(bbuf)) {
				bbuf.flip();
				// asCharBuffer views each two bytes as one char without charset decoding, so 1024
				// bytes give 512 chars.
				String line = bbuf.asCharBuffer().toString();
				bbuf.clear();
			}
			
			watch.stop();
			in.close();
		} finally {
			close();
		}
	}
	
	public void testCase5() throws IOException {
		try {
		    open();
		    
			// NIO	
			watch.start();
			
			FileChannel in = fin.getChannel();
			ByteBuffer bbuf = ByteBuffer.allocate((int)in.size());
			in.read(bbuf);
			bbuf.flip();
			String line = bbuf.asCharBuffer().toString();
			
			watch.stop();	
			in.close();
		} finally {
			close();
		}
	}
	
	public void testCase6() throws IOException {
		ByteBuffer bbuf = ByteBuffer.allocate(128);
		
		try {
		    open();
		    
			// NIO	
			watch.start();
			FileChannel in = fin.getChannel();
			while (-1 != in.read(bbuf)) {
				bbuf.flip();
				String line = bbuf.asCharBuffer().toString();
				bbuf.clear();
			}
			
			watch.stop();
			in.close();			
		} finally {
			close();
		}
	}	

	private void open() throws IOException {
		fin = new FileInputStream(filename);		
	}
		
	private void close() {
		try {
		    if (fin != null)
		        fin.close();
		} catch (java.io.IOException ioe) {
			;
		} finally {
			fin = null;	
		}
	}
	
	public static void main(String[] args) throws IOException {
		IOFileReadTest test = new IOFileReadTest(args[0]);
		test.testCase2_1();
	}	
}
