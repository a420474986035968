/*
 * Heap-array growing buffer that readCircular fills from index 0 with file bytes; array() then
 * exposes the backing array so callers can read the loaded bytes without copying them.
 */
package com.sellalix.deseo.internal.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * A byte buffer class similar to {@link ByteBuffer} that grows as needed and supports receiving data
 * from a circular file.
 */
public class ArrayBackedByteBuffer extends GrowingByteBuffer {

    public ArrayBackedByteBuffer(final int initialCapacity) {
        super(initialCapacity);
    }

    public byte[] array() {
        return this.buffer.array();
    }

    /**
     * Clears the buffer first, which discards any earlier content, and then loads exactly len
     * bytes. Each loop repeats the positional read because a single read may return fewer bytes
     * than requested.
     */
    public void readCircular(
            final FileChannel fileChannel,
            long startingPosition,
            final int len,
            final long fileSize,
            final int fileHeaderSize
    ) throws IOException {
        assert startingPosition >= fileHeaderSize;

        this.buffer.clear();
        // Because clear() reset the position to 0, enlarge grows the capacity to at least len.
        if (len > this.buffer.remaining()) {
            enlarge(len);
        }

        final long untilEndOfFile = fileSize - startingPosition;
        if (len <= untilEndOfFile) {
            this.buffer.limit(len);
            while (this.buffer.hasRemaining()) {
                startingPosition += fileChannel.read(this.buffer, startingPosition);
            }
        } else {
            this.buffer.limit((int) untilEndOfFile);
            while (this.buffer.hasRemaining()) {
                startingPosition += fileChannel.read(this.buffer, startingPosition);
            }
            // Example: with fileSize 100, header 10, start 90 and len 25, the first loop reads
            // bytes 90–99, the limit is raised to 25, and the remaining 15 bytes are read starting
            // at position 10.
            this.buffer.limit(this.buffer.limit() + (len - (int) untilEndOfFile));
            startingPosition = fileHeaderSize;
            while (this.buffer.hasRemaining()) {
                startingPosition += fileChannel.read(this.buffer, startingPosition);
            }
        }
    }

    protected @Override ByteBuffer createByteBuffer(final int capacity) {
        return ByteBuffer.wrap(new byte[capacity]);
    }

}
