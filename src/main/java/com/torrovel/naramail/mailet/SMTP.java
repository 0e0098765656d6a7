/*
 * Holds the standard SMTP port number, 25, as a constant.
 */
package com.torrovel.naramail.mailet;

public class SMTP {
	public static final int PORT = 25;
}
