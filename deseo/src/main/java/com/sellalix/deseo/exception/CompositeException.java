package com.sellalix.deseo.exception;

import com.sellalix.deseo.general.FlattenedIterator;
import com.sellalix.deseo.syslog.SyslogMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Exception that groups other exceptions together with their messages.
 */
public class CompositeException extends DeseoException {
    /**
     * List of accumulated exceptions.
     */
    @Nonnull
    private final List<IOException> exceptions;

    /**
     * Creates a new {@code CompositeException} given its parts.
     *
     * @param message Exception message.
     * @param messages Iterator with messages contained by this exception. The ownership of the iterator is transferred to this exception and, thus, should not be accessed from them anymore.
     * @param components List of exceptions this exception is composed by.
     * @param cause Exception that generated this exception. Optional.
     */
    public CompositeException(@Nullable final String message, final Iterator<SyslogMessage> messages, final List<IOException> components, @Nullable final Throwable cause) {
        super(message, messages, cause);

        // Copies the list so later add() calls never change the caller's list, and an unmodifiable
        // list can be passed in.
        this.exceptions = new ArrayList<>(components);
    }

    /**
     * Creates a new and empty {@code CompositeException}.
     *
     * @param message Exception message.
     * @param messages Iterator with messages contained by this exception. The ownership of the iterator is transferred to this exception and, thus, should not be accessed from them anymore.
     * @param cause Exception that generated this exception. Optional.
     */
    public CompositeException(@Nullable final String message, final Iterator<SyslogMessage> messages, @Nullable final Throwable cause) {
        // Starts with an empty mutable list so add() works on it.
        this(message, messages, new ArrayList<>(), cause);
    }

    /**
     * Creates a new and empty {@code CompositeException} with no message specified.
     *
     * @param messages Iterator with messages contained by this exception. The ownership of the iterator is transferred to this exception and, thus, should not be accessed from them anymore.
     * @param cause Exception that generated this exception. Optional.
     */
    public CompositeException(final Iterator<SyslogMessage> messages, @Nullable final Throwable cause) {
        this(null, messages, cause);
    }

    /**
     * Creates a new and empty {@code CompositeException} with no message-related values.
     */
    public CompositeException() {
        // An empty iterator, not null, keeps iteratorOfMessages() non-null for callers.
        this(Collections.emptyIterator(), null);
    }

    /**
     * Adds an exception to the list of child exception.
     *
     * @param exception Child exception to add.
     */
    public void add(final IOException exception) {
        exceptions.add(exception);
    }

    /**
     * Tells whether or not this exception contains any child exception.
     *
     * @return {@code true} if there is at least one child exception, {@code false} otherwise.
     */
    public boolean isNotEmpty() {
        return !exceptions.isEmpty();
    }

    /**
     * Get list of child exceptions.
     *
     * @return Exception list.
     */
    public List<IOException> components() {
        // Returns the live internal list, not a copy, so changes made through it show up in this
        // exception.
        return exceptions;
    }

    @Override
    @Nonnull
    public Iterator<SyslogMessage> iteratorOfMessages() {
        // This exception's own messages come first, then each child's messages in list order.
        // Plain IOException children carry no messages and are skipped.
        Iterator<SyslogMessage> toReturn = super.iteratorOfMessages();

        for (final IOException ioe : exceptions) {
            if (ioe instanceof DeseoException) {
                // The chain is built when this is called, so children added later are not
                // included. Each child adds one more level of wrapping.
                toReturn = new FlattenedIterator<>(List.of(toReturn, ((DeseoException) ioe).iteratorOfMessages()));
            }
        }

        return toReturn;
    }
}
