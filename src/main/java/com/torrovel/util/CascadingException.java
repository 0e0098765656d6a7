package com.torrovel.util;

/**
 * Checked exception that keeps the exception which caused it.
 */
public class CascadingException extends Exception {

	/**
	 * The cause is kept for getCause and the stack trace.
	 */
	public CascadingException(String message, Throwable cause) {
		super(message, cause);
	}
}
