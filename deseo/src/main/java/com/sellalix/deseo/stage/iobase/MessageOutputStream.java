package com.sellalix.deseo.stage.iobase;

import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * Provides a message abstraction to stages where data flows in the form of messages.<br>
 * The {@code doMessageBegin()} and {@code doMessageEnd()} methods inform the stages about message starts
 * and ends. Methods performing byte insertions in a message cannot be invoked before
 * {@code doMessageBegin()} or after {@code doMessageEnd()} methods getting called.
 */
public class MessageOutputStream extends OutputStream {

    @Nonnull
    private final MessageOutputStreamDelegate delegate;

    public MessageOutputStream(MessageOutputStreamDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The next stream begins before this delegate. doMessageEnd ends this delegate first, so
     * downstream messages enclose this stage's message.
     */
    public void doMessageBegin() throws IOException {
        OutputStream nextStream = this.delegate.nextOS();
        if (nextStream instanceof MessageOutputStream) {
            ((MessageOutputStream) nextStream).doMessageBegin();
        }
        this.delegate.doMessageBegin();
    }

    public void doMessageEnd() throws IOException {
        this.delegate.doMessageEnd();

        OutputStream nextStream = this.delegate.nextOS();
        if (nextStream instanceof MessageOutputStream) {
            ((MessageOutputStream) nextStream).doMessageEnd();
        }
    }

    /**
     * Bytes bypass the delegate and go straight to the next stream. WriterMessageOutputStream
     * replaces this routing.
     */
    @Override
    public void write(byte[] b) throws IOException {
        this.delegate.nextOS().write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        this.delegate.nextOS().write(b, off, len);
    }

    @Override
    public void write(int b) throws IOException {
        this.delegate.nextOS().write(b);
    }

    /**
     * Flushes only what the delegate holds. Later stages are flushed by the pipeline, stage by
     * stage, since a buffer stage's next stream may be written by its consumer thread.
     */
    @Override
    public void flush() throws IOException {
        this.delegate.flush();
    }

    /**
     * Closes this message output stream by closing its delegate.
     * @exception IOException if an I/O error occurs.
     */
    @Override
    public void close() throws IOException {
        // Only the delegate is closed here, not the next stream.
        this.delegate.close();
    }
}
