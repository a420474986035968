/*
 * Sends all three write overloads to the delegate's doWrite methods instead of the next stream, as
 * the base class would. They are final, so subclasses cannot route bytes around the delegate.
 */
package com.sellalix.deseo.stage.iobase;

import java.io.IOException;

public class WriterMessageOutputStream extends MessageOutputStream {

    private final WriterMessageOutputStreamDelegate writerDelegate;

    public WriterMessageOutputStream(WriterMessageOutputStreamDelegate delegate) {
        super(delegate);
        this.writerDelegate = delegate;
    }

    @Override
    public final void write(byte[] b) throws IOException {
        this.writerDelegate.doWrite(b);
    }

    @Override
    public final void write(byte[] b, int off, int len) throws IOException {
        this.writerDelegate.doWrite(b, off, len);
    }

    @Override
    public final void write(int b) throws IOException {
        this.writerDelegate.doWrite(b);
    }

}
