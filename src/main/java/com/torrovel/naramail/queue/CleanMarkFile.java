package com.torrovel.naramail.queue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Clean the current location of the queues marked with a file 
 *
 */
public class CleanMarkFile {
	/**
	 * The mark file sits directly inside the clean root directory.
	 */
	private final String MARK_FILE = "mark";
	
	private Directory clean;
	
	public CleanMarkFile(Directory clean) {
		this.clean = clean;
	}
	
	/**
	 * Reads the marked position from the file, creating the file if it does not exist.
	 *
	 * @return status of the queue
	 * @throws IOException
	 */
	public String readMarkPosition() throws IOException {
		// Returns null when the file is new or empty, and CleanQueue treats that as index 0.
		BufferedReader in = null;
		try {
			File markFile = new File(clean, MARK_FILE);
			if (!markFile.exists()) {
				markFile.createNewFile();
			}
			in = new BufferedReader(new FileReader(markFile));
			return in.readLine();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {}
			}
		}
	}
	
	/**
	 * The position of the queue is marked by a file.
	 *
	 * @param position of queue (index)
	 * @throws IOException
	 */
	public void writeMarkPosition(int position) throws IOException {
		PrintWriter out = null;
        try {
        	File markFile = new File(clean, MARK_FILE);
            // FileWriter truncates the file, so the mark holds only the latest position as decimal
            // text.
            out = new PrintWriter(new FileWriter(markFile), true);
            out.print(position);
            out.flush();
        } finally {
            if (out != null) {
				out.close();
            }
        }
	}
}
