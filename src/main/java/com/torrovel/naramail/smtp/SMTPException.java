/*
 * Exception carrying a message and an optional cause; the one-argument form passes null as the
 * cause.
 */
package com.torrovel.naramail.smtp;

import com.torrovel.util.CascadingException;

public class SMTPException extends CascadingException {
    public SMTPException(String eMsg) {
        this(eMsg, null);
    }
    
    public SMTPException(String eMsg, Throwable fromThrowable) {
        super(eMsg, fromThrowable);
    }
}
