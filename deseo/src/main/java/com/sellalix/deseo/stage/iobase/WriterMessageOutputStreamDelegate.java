/*
 * Adds the three byte-writing methods that WriterMessageOutputStream calls for its write
 * overloads; each subclass decides whether bytes are buffered, stored or forwarded.
 */
package com.sellalix.deseo.stage.iobase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class WriterMessageOutputStreamDelegate extends MessageOutputStreamDelegate {

    protected WriterMessageOutputStreamDelegate(OutputStream nextOS, InputStream nextIS) {
        super(nextOS, nextIS);
    }

    public abstract void doWrite(byte[] b) throws IOException;

    public abstract void doWrite(byte[] b, int off, int len) throws IOException;

    public abstract void doWrite(int b) throws IOException;

}
