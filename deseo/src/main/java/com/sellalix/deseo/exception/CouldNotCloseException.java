package com.sellalix.deseo.exception;

import com.sellalix.deseo.syslog.SyslogMessage;

import java.util.Collections;
import java.util.Iterator;

import javax.annotation.Nullable;

/**
 * Raised when closing fails. It carries the messages left over at close, and child exceptions can
 * be added later with add().
 */
public class CouldNotCloseException extends CompositeException
{
    /**
     * Creates a new instance of this exception with the specified messages and cause.
     *
     * @param message Exception message. Optional.
     * @param messages Messages that couldn't be closed.
     * @param cause Cause exception. Optional.
     */
    public CouldNotCloseException(@Nullable final String message, final Iterator<SyslogMessage> messages, @Nullable final Throwable cause)
    {
        super(message, messages, cause);
    }

    /**
     * Creates a new instance of this exception with no accompanying messages nor underlying cause.
     *
     * @param message Exception message.
     */
    public CouldNotCloseException(final String message) {
        // An empty iterator, not null, so iteratorOfMessages() still works.
        this(message, Collections.emptyIterator(), null);
    }
}
