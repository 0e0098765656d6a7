/*
 * An exception for logging failures that carries a message and an optional cause; the one-argument
 * form passes a null cause.
 */
package com.torrovel.naramail.util;

import com.torrovel.util.CascadingException;

/**
 * Logging exception.
 */
public final class LogException extends CascadingException {
    public LogException(String message) {
        this(message, null);
    }

    public LogException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
