/*
 * Output stream filter that does both tracking jobs. Each write is forwarded whole to the wrapped
 * stream, and then the pipeline's last-active time is refreshed and its statistics grow by the
 * number of bytes written. A write that throws changes neither.
 */
package com.sellalix.deseo.internal.pipeline.wraps;

import com.sellalix.deseo.pipeline.Pipeline;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ActivityUpdaterAndByteCounter extends FilterOutputStream {

    private final Pipeline pipeline;

    ActivityUpdaterAndByteCounter(OutputStream out, Pipeline pipeline) {
        super(out);
        this.pipeline = pipeline;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        pipeline.updateLastTimeActive();
        pipeline.statistics().incrementNumberOfBytes(1);
    }

    /**
     * The whole array is counted, matching the underlying write; e.g. a 10-byte array adds 10.
     */
    @Override
    public void write(byte[] b) throws IOException {
        out.write(b);
        pipeline.updateLastTimeActive();
        pipeline.statistics().incrementNumberOfBytes(b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        pipeline.updateLastTimeActive();
        pipeline.statistics().incrementNumberOfBytes(len);
    }
}
