package com.sellalix.deseo.exception;

import com.sellalix.deseo.general.FlattenedIterator;
import com.sellalix.deseo.syslog.SyslogMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * IOException that carries the syslog messages affected by the failure, so callers can count or
 * discard them.
 */
public class DeseoException extends IOException
{
    /**
     * Messages embedded in this exception.
     */
    @Nonnull
    private Iterator<SyslogMessage> messages;

    /**
     * Creates a new instance of this exception with the specified messages and cause.
     *
     * @param message Exception message. Optional.
     * @param messages Messages that cannot be sent or closed.
     * @param cause Cause exception. Optional.
     */
    public DeseoException(@Nullable final String message, final Iterator<SyslogMessage> messages, @Nullable final Throwable cause) {
        super(message, cause);

        // The iterator is stored as given. It is single-pass, so whoever consumes it first takes
        // the messages.
        this.messages = messages;
    }

    /**
     * Tells whether or not this exception indicates a fatal failure in processing or not. A failure is fatal when its cause is an
     * {@link IllegalStateException}.
     *
     * @return {@code true} if this exception indicates a fatal failure, {@code false} otherwise.
     */
    public boolean isFatal() {
        // Only the direct cause is checked. An IllegalStateException deeper in the cause chain
        // does not make this fatal.
        return (getCause() instanceof IllegalStateException);
    }

    /**
     * Gives access to the messages contained by this exception.
     *
     * @return Iterator of messages.
     */
    @Nonnull
    public Iterator<SyslogMessage> iteratorOfMessages() {
        return messages;
    }

    /**
     * Discards the messages by consuming the iterator returned by {@link #iteratorOfMessages()}.
     */
    public void discardMessages() {
        // Goes through iteratorOfMessages() so that overrides, such as the children's messages in
        // CompositeException, are drained too.
        final Iterator<SyslogMessage> messagesIt = iteratorOfMessages();
        //noinspection StatementWithEmptyBody
        messagesIt.forEachRemaining(sm -> {
            // Just discard the message
        });
    }

    /**
     * Adds to this exception some additional messages.
     */
    public void addMessages(final Iterator<SyslogMessage> toAdd) {
        // New messages are placed after the existing ones. Each call adds one level of wrapping.
        messages = new FlattenedIterator<>(List.of(messages, toAdd));
    }

    /**
     * Gives access to the messages contained in this exception in an array.
     *
     * @return Array of messages.
     * @deprecated In favor of {@link #iteratorOfMessages()}.
     */
    @Nonnull
    @Deprecated
    public SyslogMessage[] messages() {
        final List<SyslogMessage> list = new ArrayList<>();
        // Reads the field directly, so overrides of iteratorOfMessages() are ignored. This drains
        // the iterator, so a second call returns an empty array.
        messages.forEachRemaining(list::add);

        final SyslogMessage[] toReturn = new SyslogMessage[list.size()];
        for (int i = 0; i < list.size(); i++) {
            toReturn[i] = list.get(i);
        }
        return toReturn;
    }
}
