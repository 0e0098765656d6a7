/*
 * Holds mutable static POP3 defaults: PORT 110 and TIMEOUT 60000.
 */
package com.torrovel.naramail.pop3;

public class POP3 {
	public static int PORT = 110;
	public static int TIMEOUT = 60000;
}
