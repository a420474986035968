/*
 * Wraps a FilterMessageOutputStreamDelegate so message begin and end go only to that delegate,
 * which brackets the forwarded message on the next stream itself; bytes reach the delegate through
 * the inherited write methods.
 */
package com.sellalix.deseo.stage.iobase;

import java.io.IOException;

public class FilterMessageOutputStream extends WriterMessageOutputStream {

    private final FilterMessageOutputStreamDelegate delegate;

    public FilterMessageOutputStream(FilterMessageOutputStreamDelegate delegate) {
        super(delegate);
        this.delegate = delegate;
    }

    /**
     * Overrides the inherited forwarding so the next stream is not told a message started before
     * the filter has decided to keep it.
     */
    @Override
    public void doMessageBegin() {
        this.delegate.doMessageBegin();
    }

    @Override
    public void doMessageEnd() throws IOException {
        this.delegate.doMessageEnd();
    }

}
