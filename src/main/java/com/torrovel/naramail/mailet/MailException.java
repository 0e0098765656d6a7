/*
 * Mail-processing exception that carries a message and an optional cause through
 * CascadingException.
 */
package com.torrovel.naramail.mailet;

import com.torrovel.util.CascadingException;

    
public class MailException extends CascadingException {
    public MailException(String message) {
	// Delegates with a null cause.
	this(message, null);
    }

    public MailException(String message, Throwable e) {
	super(message, e);
    }        
}
