package com.torrovel.util;

/**
 * Text that could not be parsed, such as a mail address or a domain list line.
 */
public class ParseException extends Exception {

	/**
	 * Carries only a message. No cause can be attached.
	 */
	public ParseException(String message) {
		super(message);
	}
}
