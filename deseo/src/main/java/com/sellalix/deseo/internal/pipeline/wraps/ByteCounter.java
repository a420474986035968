/*
 * Output stream filter that forwards each write whole to the wrapped stream and then adds the
 * bytes written to the pipeline's statistics. A write that throws is not counted.
 */
package com.sellalix.deseo.internal.pipeline.wraps;

import com.sellalix.deseo.pipeline.Pipeline;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ByteCounter extends FilterOutputStream {

    private final Pipeline pipeline;

    ByteCounter(OutputStream out, Pipeline pipeline) {
        super(out);
        this.pipeline = pipeline;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        pipeline.statistics().incrementNumberOfBytes(1);
    }

    @Override
    public void write(byte[] b) throws IOException {
        out.write(b);
        pipeline.statistics().incrementNumberOfBytes(b.length);
    }

    /**
     * Counts len, not b.length; e.g. writing 5 bytes from offset 3 of a 100-byte array adds 5.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        pipeline.statistics().incrementNumberOfBytes(len);
    }
}
