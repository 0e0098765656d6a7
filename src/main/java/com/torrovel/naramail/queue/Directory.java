package com.torrovel.naramail.queue;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Of mail storage location (directory) the node.
 * The node is different from a normal directory.
 * This is store the information about the directory
 * Is for a structural management.
 * 
 *
 */
public class Directory extends File {
	/**
	 * Child nodes registered with appendSubDirectory, in order. It is independent of what exists
	 * on disk.
	 */
	private ArrayList list = new ArrayList();
	private int period;
	
	/**
	 * Constructs the path given the pathname specified.
	 */
	public Directory( String dirPath ) {
		super( dirPath );
	}
	
	/**
	 * If you are a part of the parent directory (Directory) are treated
	 *
	 * @param directory
	 */
	public void appendSubDirectory(Directory directory) {
		list.add(directory);
	}
	
	/**
	 * Given in the current directory of the specified index 
	 * The child directory to search for properties do
	 *
	 * @param index
	 * @return 同 index 의 sub directory
	 */
	public Directory getSubDirectory(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0..count-1.
		return (Directory) list.get(index);
	}
	
	/**
	 * Returns the number of subdirectories in the current directory.
	 *
	 * @return number of subdirectories
	 */
	public int getSubDirectoryCount() {
		return list.size();
	}
	
	/**
	 * The information of a mail directory that has been registered in the ArrayList
	 * Returns the information.
	 * 
	 * @return information at Iterator
	 */
	public Iterator getSubDirectoryList() {
		return list.iterator();
	}
	
	/**
	 * Save the period (status) to the current directory.
	 *
	 * @param period type
	 */
	public void setPeriod(int period) {
		this.period = period;
	}

	/**
	 * Returns the status (period) for the current directory.
	 *
	 * @return period type
	 */
	public int getPeriod() {
		return period;
	}
}
