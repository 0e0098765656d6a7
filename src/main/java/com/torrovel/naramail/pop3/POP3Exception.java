package com.torrovel.naramail.pop3;

import com.torrovel.util.CascadingException;

/**
 * General exception thrown by classes involved with handling incoming POP3
 *
 */
public final class POP3Exception extends CascadingException {
	/**
	 * Has no cause.
	 */
	public POP3Exception( String reason ) {
		this( reason, null );
	}
	
	public POP3Exception( String reason, Throwable cause ) {
		super( reason, cause );
	}
}
