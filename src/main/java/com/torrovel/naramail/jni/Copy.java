/*
 * Loads the native jcopy library and declares a native call that copies one file path to another.
 */
package com.torrovel.naramail.jni;

public class Copy {
	static {
		System.loadLibrary("jcopy");
	}

	public native boolean copy(String oldFilename, String newFilename);
	
}
