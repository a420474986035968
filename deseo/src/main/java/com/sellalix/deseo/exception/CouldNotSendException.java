package com.sellalix.deseo.exception;

import com.sellalix.deseo.syslog.SyslogMessage;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Raised when messages could not be sent. Both constructors leave the exception text null.
 */
public class CouldNotSendException extends CompositeException
{
    /**
     * Creates a new instance of this exception with no exception components.
     *
     * @param messages Messages that could not be sent.
     * @param cause Cause exception.
     */
    public CouldNotSendException(final Iterator<SyslogMessage> messages, final Throwable cause)
    {
        super(messages, cause);
    }

    /**
     * Creates a new instance of this exception with the specified exception components.
     *
     * @param messages Messages that could not be sent.
     * @param components List of exceptions at the root of this one.
     * @param cause Cause exception.
     */
    public CouldNotSendException(final Iterator<SyslogMessage> messages, final List<IOException> components, final Throwable cause)
    {
        // The components are copied, so the caller may reuse or change its list afterwards.
        super(null, messages, components, cause);
    }
}
