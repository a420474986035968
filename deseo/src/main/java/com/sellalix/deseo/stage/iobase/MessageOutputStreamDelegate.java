package com.sellalix.deseo.stage.iobase;

import com.sellalix.deseo.syslog.SyslogMessage;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Holds the next output and input streams and receives message boundaries. Subclasses decide what
 * happens to the data.
 */
public abstract class MessageOutputStreamDelegate implements Closeable {

    /**
     * A shared empty iterator returned when a delegate exposes no messages.
     */
    protected static final Iterator<SyslogMessage> EMPTY_MSG_ITERATOR = Collections.emptyIterator();

    protected OutputStream nextOS;

    protected InputStream nextIS;

    protected MessageOutputStreamDelegate(OutputStream nextOS, InputStream nextIS) {
        this.setNextStreams(nextOS, nextIS);
    }

    public OutputStream nextOS() {
        return this.nextOS;
    }

    public InputStream nextIS() {
        return this.nextIS;
    }

    /**
     * <b>Warning!</b> – Do not use this method unless the situation justifies it!<br>
     * The preferred way of handling streams is passing them as constructor parameters.
     */
    public final void setNextStreams(OutputStream nextOS, InputStream nextIS) {
        // Not final fields, since streams can be rewired after construction. Being final, this
        // method cannot dispatch to a subclass override when the constructor calls it.
        this.nextOS = nextOS;
        this.nextIS = nextIS;
    }

    public abstract void doMessageBegin() throws IOException;

    public abstract void doMessageEnd() throws IOException;

    @Nonnull
    public Iterator<SyslogMessage> iteratorOfMessages() {
        return EMPTY_MSG_ITERATOR;
    }

    /**
     * By default the message is returned unchanged.
     */
    public SyslogMessage deprocess(SyslogMessage message) {
        return message;
    }

    /**
     * No-op by default.
     *
     * @throws IOException if an I/O error occurs.
     */
    public void flush() throws IOException {
    }

    /**
     * No-op by default.
     *
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void close() throws IOException {
    }
}
