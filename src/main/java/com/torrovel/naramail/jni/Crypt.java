/*
 * Loads the native jcrypt library and declares a native check of a password against a crypted one.
 */
package com.torrovel.naramail.jni;

public class Crypt {
	static {
		System.loadLibrary("jcrypt");
	}

	public native boolean verifyPassword(String password, String cryptedPassword);
	
}
