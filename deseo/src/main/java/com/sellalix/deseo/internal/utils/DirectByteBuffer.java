package com.sellalix.deseo.internal.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.WritableByteChannel;

/**
 * A {@link GrowingByteBuffer} that employs direct buffers and adds some operations to be able to interact
 * with channels.
 */
public class DirectByteBuffer extends GrowingByteBuffer {

    public DirectByteBuffer(final int initialCapacity) {
        super(initialCapacity);
    }

    public void position(final int newPosition) {
        this.buffer.position(newPosition);
    }

    /**
     * Grows the buffer if len bytes would not fit, so puts never overflow.
     */
    public void put(final byte[] b, final int off, final int len) {
        assert off >= 0 && len >= 0 && off + len <= b.length;

        if (len > this.buffer.remaining()) {
            enlarge(len);
        }
        this.buffer.put(b, off, len);
    }

    /**
     * Copies bytes [off, off + len) of dbb into this buffer and leaves dbb's position and limit as
     * they were. Copying a buffer into itself does nothing.
     */
    public void put(final DirectByteBuffer dbb, final int off, final int len) {
        assert off >= 0 && len >= 0 && off + len <= dbb.buffer.capacity();

        if (this != dbb) {

            if (len > this.buffer.remaining()) {
                enlarge(len);
            }

            final int originalPosition = dbb.buffer.position();
            final int originalLimit = dbb.buffer.limit();
            try {
                // The limit is set before the position. Otherwise a position beyond the old limit
                // would throw.
                dbb.buffer.limit(off + len);
                dbb.buffer.position(off);
                this.buffer.put(dbb.buffer);
            } finally {
                dbb.buffer.limit(originalLimit);
                dbb.buffer.position(originalPosition);
            }

        }
    }

    public void putInt(final int value) {
        if (Integer.BYTES > this.buffer.remaining()) {
            enlarge(Integer.BYTES);
        }
        this.buffer.putInt(value);
    }

    public void putInt(final int index, final int value) {
        if (Integer.BYTES > this.buffer.remaining()) {
            enlarge(Integer.BYTES);
        }
        this.buffer.putInt(index, value);
    }

    public void write(final WritableByteChannel channel) throws IOException {
        // Only a blocking channel is sure to take all bytes in one write. The buffer is cleared
        // afterwards, so anything unwritten would be lost.
        assert !(channel instanceof SelectableChannel) || ((SelectableChannel) channel).isBlocking();

        // Expects write mode: bytes [0, position) are sent and the buffer is empty afterwards.
        this.buffer.flip();
        channel.write(this.buffer);
        this.buffer.clear();
    }

    public void putAndWrite(
            final WritableByteChannel channel,
            final byte[] b,
            final int off,
            final int len
    ) throws IOException {
        put(b, off, len);
        write(channel);
    }

    /**
     * Drops bytes before index and moves [index, position) to the start. For example, with
     * position 10 and index 4, six bytes remain and the position becomes 6.
     */
    public void compactToPositionFrom(final int index) {
        assert index >= 0 && index <= this.buffer.position();
        this.buffer.limit(this.buffer.position());
        this.buffer.position(index);
        this.buffer.compact();
    }

    /**
     * This little method is the counterpart to {@link ArrayBackedByteBuffer#readCircular}. Writes all the data from
     * both buffer {@code buffer1} and {@code buffer2} fully to the channel {@code channel}, passed as a parameter. The
     * assumption is that the target channel behaves as a circular file, so the buffer write could require splitting the
     * writes in two and start at the beginning of the channel/file, right after its header.
     *
     * @param channel                   The target channel to write to.
     * @param buffer1                   First half of the data to write.
     * @param buffer2                   Second half of the data to write.
     * @param numBuffer2BytesToWrite    How many bytes to write from `buffer2`, to overcome the situation where buffer2 could
     *                                  be too big and we, for example, may want to write just half of this buffer.
     * @param startingPosition          The position in the circular file from which to start writing the data —the
     *                                  concatenation of the data in {@code buffer1} and {@code buffer2}.
     * @param fileMaxSize               The maximum allowed file size.
     * @param fileHeaderSize            The size of the circular file header.
     *
     * @throws IOException If writing to the channel fails.
     */
    public static void writeCircular(
            final FileChannel channel,
            final DirectByteBuffer buffer1,
            final DirectByteBuffer buffer2,
            final int numBuffer2BytesToWrite,
            long startingPosition,
            final long fileMaxSize,
            final int fileHeaderSize
    ) throws IOException {
        // Both buffers are expected in write mode, with their data in [0, position). The file
        // region used is [fileHeaderSize, fileMaxSize).
        assert startingPosition >= fileHeaderSize : "Tried to write from a starting position lower that the file header";

        final long untilEndOfFile = fileMaxSize - startingPosition;
        final int buffer1OriginalLimit = buffer1.buffer.limit();
        final int buffer1OriginalPosition = buffer1.buffer.position();
        final int buffer2OriginalLimit = buffer2.buffer.limit();
        final int buffer2OriginalPosition = buffer2.buffer.position();
        // Flipping leaves both positions at 0. The limit calculations below rely on that.
        buffer1.buffer.flip();
        buffer2.buffer.flip();
        assert numBuffer2BytesToWrite <= buffer2.buffer.remaining()
                : "Tried to write more bytes than the remaining of the second buffer"
        ;
        buffer2.buffer.limit(numBuffer2BytesToWrite);
        try {
            final int totalRemaining = buffer1.buffer.remaining() + buffer2.buffer.remaining();
            // All bytes must fit in the file once the header is excluded; otherwise the wrap would
            // overwrite data written by this same call.
            assert totalRemaining <= fileMaxSize - fileHeaderSize
                    : "Tried to write a byte buffer pair to a circular file that cannot hold it"
            ;
            // Case 1: both buffers fit before the end of the file.
            if (totalRemaining <= untilEndOfFile) {
                while (buffer1.buffer.hasRemaining()) {
                    startingPosition += channel.write(buffer1.buffer, startingPosition);
                }
                while (buffer2.buffer.hasRemaining()) {
                    startingPosition += channel.write(buffer2.buffer, startingPosition);
                }
            } else {
                // Case 2: buffer1 itself crosses the end. Its tail and all of buffer2 go right
                // after the header. A start exactly at fileMaxSize lands here with nothing written
                // before the wrap.
                if (buffer1.buffer.remaining() > untilEndOfFile) {
                    final int originalLimit = buffer1.buffer.limit();
                    buffer1.buffer.limit((int)untilEndOfFile);
                    while (buffer1.buffer.hasRemaining()) {
                        startingPosition += channel.write(buffer1.buffer, startingPosition);
                    }
                    buffer1.buffer.limit(originalLimit);
                    startingPosition = fileHeaderSize;
                    while (buffer1.buffer.hasRemaining()) {
                        startingPosition += channel.write(buffer1.buffer, startingPosition);
                    }
                    while (buffer2.buffer.hasRemaining()) {
                        startingPosition += channel.write(buffer2.buffer, startingPosition);
                    }
                } else {
                    final int originalLimit = buffer2.buffer.limit();
                    buffer2.buffer.limit((int)untilEndOfFile - buffer1.buffer.remaining());
                    while (buffer1.buffer.hasRemaining()) {
                        startingPosition += channel.write(buffer1.buffer, startingPosition);
                    }
                    while (buffer2.buffer.hasRemaining()) {
                        startingPosition += channel.write(buffer2.buffer, startingPosition);
                    }
                    buffer2.buffer.limit(originalLimit);
                    startingPosition = fileHeaderSize;
                    while (buffer2.buffer.hasRemaining()) {
                        startingPosition += channel.write(buffer2.buffer, startingPosition);
                    }
                }
            }
        } finally {
            buffer1.buffer.limit(buffer1OriginalLimit);
            buffer1.buffer.position(buffer1OriginalPosition);
            buffer2.buffer.limit(buffer2OriginalLimit);
            buffer2.buffer.position(buffer2OriginalPosition);
        }
    }

    protected @Override ByteBuffer createByteBuffer(final int capacity) {
        return ByteBuffer.allocateDirect(capacity);
    }

}
