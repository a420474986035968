/*
 * Output stream filter that passes each write straight to the wrapped stream and then refreshes
 * the pipeline's last-active time. The refresh runs only when the write returns without throwing.
 */
package com.sellalix.deseo.internal.pipeline.wraps;

import com.sellalix.deseo.pipeline.Pipeline;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ActivityUpdater extends FilterOutputStream {

    private final Pipeline pipeline;

    ActivityUpdater(OutputStream out, Pipeline pipeline) {
        super(out);
        this.pipeline = pipeline;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        pipeline.updateLastTimeActive();
    }

    @Override
    public void write(byte[] b) throws IOException {
        out.write(b);
        pipeline.updateLastTimeActive();
    }

    /**
     * All three write forms are overridden because the inherited FilterOutputStream version
     * forwards byte by byte through write(int), which would refresh the activity once per byte.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        pipeline.updateLastTimeActive();
    }
}
