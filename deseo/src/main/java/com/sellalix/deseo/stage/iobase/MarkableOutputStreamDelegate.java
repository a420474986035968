package com.sellalix.deseo.stage.iobase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A writer delegate that can also mark a position, return to it and skip bytes.
 */
public abstract class MarkableOutputStreamDelegate extends WriterMessageOutputStreamDelegate {

    protected MarkableOutputStreamDelegate(OutputStream nextOS, InputStream nextIS) {
        super(nextOS, nextIS);
    }

    /**
     * Marks the current position in this delegate.
     */
    public abstract void doMark();

    /**
     * Resets this delegate to the marked position.
     *
     * @return the value reported by the implementation on reset.
     */
    public abstract int doReset();

    /**
     * The meaning of skipping len bytes is left to the implementation.
     */
    public abstract void doSkip(int len) throws IOException;

}
