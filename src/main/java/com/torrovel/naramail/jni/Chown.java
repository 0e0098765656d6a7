/*
 * Loads the native jchown library and declares a native call that changes a path's owner and
 * group.
 */
package com.torrovel.naramail.jni;

public class Chown {
	static {
		System.loadLibrary("jchown");
	}
	
	public native boolean chown(String path, int uid, int gid);
	
}
