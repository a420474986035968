/*
 * Collects each message's bytes in a growable buffer between doMessageBegin and doMessageEnd, then
 * hands them to the subclass's filter. A non-empty result is written to the next stream, wrapped
 * in its own begin and end calls when that stream is a MessageOutputStream. An empty result is
 * only counted in the pipeline statistics as filtered out.
 */
package com.sellalix.deseo.stage.iobase;

import com.sellalix.deseo.observer.PipelineStatistics;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.syslog.SyslogMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.annotation.Nonnull;

public abstract class FilterMessageOutputStreamDelegate extends WriterMessageOutputStreamDelegate {

    private static final int INITIAL_BUFFER_LENGTH_BYTES = 2048;

    @Nonnull
    private byte[] buffer;

    /**
     * Always equal to buffer.length; enlargeBuffer updates both together.
     */
    private int bufferLength = INITIAL_BUFFER_LENGTH_BYTES;

    private int bufferPos;

    @Nonnull
    private final PipelineStatistics statistics;

    protected FilterMessageOutputStreamDelegate(Pipeline pipeline, OutputStream nextOS, InputStream nextIS) {
        super(nextOS, nextIS);
        this.buffer = new byte[this.bufferLength];
        this.statistics = pipeline.statistics();
    }

    @Override
    public void doMessageBegin() {
        this.bufferPos = 0;
    }

    @Override
    public void doMessageEnd() throws IOException {
        // Only the bytes written since the last doMessageBegin are passed, since bufferPos is
        // reset there.
        SyslogMessage filtered = this.filter(this.buffer, 0, this.bufferPos);
        // An empty result means the filter dropped the message, so nothing reaches the next
        // stream.
        if (filtered.size() > 0) {
            if (this.nextOS instanceof MessageOutputStream mos) {
                mos.doMessageBegin();
                this.nextOS.write(filtered.contents(), filtered.offset(), filtered.size());
                mos.doMessageEnd();
            } else
                this.nextOS.write(filtered.contents(), filtered.offset(), filtered.size());
        } else
            this.statistics.incrementNumberOfFilteredOutMessages(1);
    }

    @Override
    public void doWrite(byte[] b) {
        this.doWrite(b, 0, b.length);
    }

    @Override
    public void doWrite(byte[] b, int off, int len) {
        // Grows the buffer only when the free space after bufferPos cannot hold len bytes.
        if (len > this.bufferLength - this.bufferPos)
            this.enlargeBuffer(len);
        System.arraycopy(b, off, this.buffer, this.bufferPos, len);
        this.bufferPos += len;
    }

    @Override
    public void doWrite(int b) {
        this.doWrite(new byte[] { (byte) (b & 0xFF) }, 0, 1);
    }

    /**
     * Filters the buffered message.
     *
     * @return the filtered message; an empty message if it is filtered out.
     */
    public abstract SyslogMessage filter(byte[] b, int off, int len);

    private void enlargeBuffer(int extraLength) {
        // Grows by half, or to the exact size needed if that is larger: with length 2048 and
        // position 2000, adding 100 bytes gives max(3072, 2100) = 3072, while adding 5000 gives
        // max(3072, 7000) = 7000.
        this.bufferLength = Math.max(this.bufferLength + this.bufferLength / 2, this.bufferPos + extraLength);
        this.buffer = Arrays.copyOf(this.buffer, this.bufferLength);
    }

}
