package com.torrovel.naramail.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

/**
 * text string macher
 *
 * purpuse: perform text replace
 *
 */
public class TextMatch {

	private String filename;
	private FileReader fin;
	private BufferedReader in;
	/**
	 * Maps placeholder names such as ^NAME to their replacement text.
	 */
	private Hashtable values = new Hashtable(10);

	public TextMatch(String filename) {
		this.filename = filename;
	}

	/**
	 * replace value name match
	 *
	 * @param name e.g.) ^NAME
	 * @param value
	 */
	public void setValue(String name, String value) {
		values.put(name, value);
	}

	/**
	 * open source
	 *
	 * @throws IOException
	 */
	private void open() throws IOException {
		fin = new FileReader(filename);
		in = new BufferedReader(fin);
	}

	/**
	 * close source
	 */
	private void close() {
		try {
			if (in != null)
				in.close();
			if (fin != null)
				fin.close();
		} catch (IOException e) {
		} finally {
			in = null;
			fin = null;
		}
	}

	/**
	 * matching value
	 */
	private void match() {
		StringBuffer buf = new StringBuffer();
		try {
			open();
			String line = null;
			while ((line = in.readLine()) != null) {
				buf.append(parseLine(line));
			}
		} catch (IOException e) {
		} finally {
			close();
		}
	}

	/**
	 * parse substitution value
	 *
	 * @param line
	 * @return
	 */
	private String parseLine(String line) {
		// A line with or without '^' comes back unchanged.
		int sblock = line.indexOf('^');
		// match failure
		if (sblock == -1) {
			return line;
		}

		return line;
	}
}
