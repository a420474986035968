package com.sellalix.deseo.internal.stages.encapsulation;

import com.sellalix.deseo.stage.iobase.WriterMessageOutputStreamDelegate;
import com.sellalix.deseo.syslog.SyslogMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * Implementation of the {@link WriterMessageOutputStreamDelegate} for NTF encapsulation stages.
 * <p>
 *  <i>deprocess</i> method removes the trailing LF character;
 */
public class NtfDelegate extends WriterMessageOutputStreamDelegate {

    /**
     * LF trailer as an integer.
     */
    private static final int TRAILER = 0xA;

    /**
     * Indicates whether the last received byte was a trailer or not.
     */
    private boolean lastReceivedByteWasTrailer;

    /**
     * Constructs a new instance of {@link NtfDelegate},
     * using the specified OutputStream implementation.
     * @param nextOS Next stage OutputStream implementation.
     * @param nextIS Next stage InputStream implementation.
     */
    NtfDelegate(OutputStream nextOS, InputStream nextIS) {
        super(nextOS, nextIS);
    }

    @Override
    public void doMessageBegin() throws IOException {
        // Starts as true so a message with no bytes written gets no trailer and emits nothing.
        this.lastReceivedByteWasTrailer = true;
    }

    @Override
    public void doMessageEnd() throws IOException {
        // Adds the LF only if the message did not already end in one, so a message never gets two
        // trailers.
        if (!this.lastReceivedByteWasTrailer) {
            this.nextOS().write(TRAILER);
        }
    }

    @Override
    public void doWrite(byte[] b) throws IOException {
        this.doWrite(b, 0, b.length);
    }

    @Override
    public void doWrite(byte[] b, int off, int len) throws IOException {
        // A zero-length write leaves the flag unchanged, since only the last byte actually written
        // matters.
        if (len > 0) {
            this.lastReceivedByteWasTrailer = (b[off + len - 1] == '\n');
        }
        this.nextOS().write(b, off, len);
    }

    @Override
    public void doWrite(int b) throws IOException {
        this.lastReceivedByteWasTrailer = (b == '\n');
        this.nextOS().write(b);
    }

    @Override
    @Nonnull
    public SyslogMessage deprocess(SyslogMessage message) {
        // Drops exactly one trailing byte, so the message is expected to end with the single LF
        // trailer.
        return message.withMessage(message.contents(), message.offset(), message.size() - 1);
    }
}
