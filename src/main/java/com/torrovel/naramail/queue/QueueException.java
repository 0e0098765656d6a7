/*
 * Signals a queue-layer failure, carrying a message and an optional cause to CascadingException.
 */
package com.torrovel.naramail.queue;

import com.torrovel.util.CascadingException;

public final class QueueException extends CascadingException
{
    public QueueException(String msg)
    {
        this(msg, null);
    }

    public QueueException(String msg, Throwable e)
    {
        super(msg, e);
    }
}
