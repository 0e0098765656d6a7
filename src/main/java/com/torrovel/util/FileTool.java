/*
 * Static helpers over file paths: reading a whole text file, deleting, renaming, making a folder
 * and adding up the sizes under a folder. Where a File call reports failure only as false, the
 * helper turns that into an IOException with the path. The exceptions are load, which answers null
 * on any read error, and getDirectorySize, which counts a folder it cannot list as empty.
 */
package com.torrovel.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class FileTool {

	/**
	 * The file's text, or null when it cannot be read.
	 */
	public static String load(String path) {
		// Declared outside the try so finally can close it. It stays null when the constructor
		// throws, as it does for a missing file, and finally then has nothing to close.
		FileReader in = null;
		try {
			in = new FileReader(path);
			StringBuffer text = new StringBuffer();
			char[] buffer = new char[4096];
			int length;
			while ((length = in.read(buffer)) != -1)
				text.append(buffer, 0, length);
			return text.toString();
		} catch (IOException ioe) {
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException ioe) {
			}
		}
	}

	public static void delete(String path) throws IOException {
		if (!new File(path).delete())
			throw new IOException("can't delete " + path);
	}

	public static void move(String from, String to) throws IOException {
		if (!new File(from).renameTo(new File(to)))
			throw new IOException("can't move " + from + " to " + to);
	}

	/**
	 * Makes the folder and its parents when it does not exist yet.
	 */
	public static void checkExistsAndMakeDirectory(String path) throws IOException {
		File directory = new File(path);
		// The second isDirectory call still counts success when another thread or process made the
		// folder after the first check, which makes mkdirs return false.
		if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory())
			throw new IOException("can't make directory " + path);
	}

	/**
	 * Bytes of every file under the folder.
	 */
	public static long getDirectorySize(String path) {
		File[] files = new File(path).listFiles();
		long size = 0;
		if (files == null)
			return size;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory())
				size += getDirectorySize(files[i].getPath());
			else
				size += files[i].length();
		}
		return size;
	}
}
