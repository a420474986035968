package com.sellalix.deseo.internal.stages.common;

import com.sellalix.deseo.internal.utils.DirectByteBuffer;

import java.io.IOException;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;

/**
 * {@link DirectByteBuffer} that writes its content to asynchronous file and socket channels.
 */
public class NcbDirectByteBuffer extends DirectByteBuffer {

    /** Capacity of the buffer when the one computed from the pipeline buffer size is not positive. */
    public static final int DEFAULT_BUFFER_CAPACITY = 1024 * 1024;

    /** Multiplier applied to the pipeline buffer size to get the capacity of the buffer. */
    public static final float PIPELINE_BUFFER_SIZE_MULTIPLIER = 1.5f;

    /**
     * Creates {@link NcbDirectByteBuffer} with the specified capacity.
     *
     * @param pipelineBufferSize
     *            Capacity.
     */
    public NcbDirectByteBuffer(final int pipelineBufferSize) {
        // Capacity is pipelineBufferSize × 1.5, computed in float and truncated to int. For
        // example, 1000 gives 1500 and 3 gives 4 (4.5 truncated). A product of 0 or less, e.g.
        // from 0 or -5, falls back to DEFAULT_BUFFER_CAPACITY (1048576). Very large sizes saturate
        // at Integer.MAX_VALUE: 2000000000 × 1.5 casts to 2147483647. Above 2^24, float rounding
        // can make the result differ slightly from the exact product.
        super((int) (pipelineBufferSize * PIPELINE_BUFFER_SIZE_MULTIPLIER) > 0 ? (int) (pipelineBufferSize * PIPELINE_BUFFER_SIZE_MULTIPLIER) : DEFAULT_BUFFER_CAPACITY);
    }

    /**
     * Puts data to the buffer and writes it to a channel.
     *
     * @param channel
     *            Target channel.
     * @param completionHandler
     *            Handler to monitor the statuses of the write operation.
     * @param b
     *            Data to be written.
     * @param off
     *            Offset.
     * @param len
     *            Length.
     */
    public void putAndWrite(final AsynchronousFileChannel channel, final CompletionHandler<Integer, Object> completionHandler, final byte[] b, final int off, final int len)
            throws IOException {

        // Put into the buffer
        put(b, off, len);

        // Prepare buffer to read and write
        buffer.flip();

        // Write
        channel.write(buffer, channel.size(), // Append
                null, completionHandler);
    }

    /**
     * Writes data to a channel.
     *
     * @param channel
     *            Target channel.
     * @param completionHandler
     *            Handler to monitor the statuses of the write operation.
     */
    public void writeRemaining(final AsynchronousFileChannel channel, final CompletionHandler<Integer, Object> completionHandler) throws IOException {
        // Write
        channel.write(buffer, channel.size(), // Append
                null, completionHandler);
    }

    /**
     * Puts data to the buffer and writes it to a channel.
     *
     * @param channel
     *            Target channel.
     * @param completionHandler
     *            Handler to monitor the statuses of the write operation.
     * @param b
     *            Data to be written.
     * @param off
     *            Offset.
     * @param len
     *            Length.
     */
    public void putAndWrite(final AsynchronousSocketChannel channel, final CompletionHandler<Integer, Object> completionHandler, final byte[] b, final int off, final int len) {

        // Put into the buffer
        put(b, off, len);

        // Prepare buffer to read and write
        buffer.flip();

        // Write
        channel.write(buffer, null, completionHandler);
    }

    /**
     * Writes data.
     *
     * @param channel
     *            Target channel.
     * @param completionHandler
     *            Handler to monitor the statuses of the write operation.
     */
    public void writeRemaining(final AsynchronousSocketChannel channel, final CompletionHandler<Integer, Object> completionHandler) {
        // Write
        channel.write(buffer, null, completionHandler);
    }

}
