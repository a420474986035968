/*
 * Adds mark, reset and skip to a writer stream, each passed straight to the
 * MarkableOutputStreamDelegate.
 */
package com.sellalix.deseo.stage.iobase;

import java.io.IOException;

public class MarkableOutputStream extends WriterMessageOutputStream {

    private final MarkableOutputStreamDelegate markableDelegate;

    public MarkableOutputStream(MarkableOutputStreamDelegate delegate) {
        super(delegate);
        this.markableDelegate = delegate;
    }

    public void mark() {
        this.markableDelegate.doMark();
    }

    /**
     * Returns whatever int the delegate's doReset reports.
     */
    public int reset() {
        return this.markableDelegate.doReset();
    }

    public void skip(int len) throws IOException {
        this.markableDelegate.doSkip(len);
    }

}
