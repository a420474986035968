/*
 * Wraps a ByteBuffer that subclasses allocate through createByteBuffer and that enlarge swaps for
 * a bigger one. Subclasses use the protected field directly, so any reference to it held elsewhere
 * becomes stale after a growth. createByteBuffer runs inside this constructor, before subclass
 * fields are initialized, so implementations must not depend on those fields.
 */
package com.sellalix.deseo.internal.utils;

import java.nio.ByteBuffer;

/**
 * A byte buffer class similar to {@link ByteBuffer} that grows as needed and is able to copy data directly into
 * arrays.
 */
public abstract class GrowingByteBuffer {

    /**
     * Grows capacity by half, for example 100 to 150, unless the pending write needs more room
     * than that.
     */
    private static final float ENLARGING_FACTOR = 0.5f;

    protected ByteBuffer buffer;

    public GrowingByteBuffer(final int initialCapacity) {
        assert initialCapacity >= 0;
        this.buffer = createByteBuffer(initialCapacity);
    }

    protected abstract ByteBuffer createByteBuffer(int capacity);

    public int capacity() {
        return this.buffer.capacity();
    }

    public int position() {
        return this.buffer.position();
    }

    public void clear() {
        this.buffer.clear();
    }

    public int remaining() {
        return this.buffer.remaining();
    }

    public boolean hasRemaining() {
        return this.buffer.hasRemaining();
    }

    /**
     * Copies len bytes starting at absolute index indexFrom into dst at off, without moving the
     * buffer's cursor. The position and limit are restored in the finally block even if setting
     * the limit or the get throws.
     */
    public void get(final byte[] dst, final int off, final int indexFrom, final int len) {
        assert len >= 0 ;
        assert dst.length >= len;
        assert off >= 0 && off < dst.length;

        final int originalPosition = this.buffer.position();
        final int originalLimit = this.buffer.limit();
        try {
            this.buffer.limit(indexFrom + len);
            this.buffer.position(indexFrom);
            this.buffer.get(dst, off, len);
        } finally {
            this.buffer.limit(originalLimit);
            this.buffer.position(originalPosition);
        }
    }

    public int getInt(final int index) {
        return this.buffer.getInt(index);
    }

    /**
     * Example: capacity 100, position 90, len 20 gives max(150, 110) = 150. The flip and put copy
     * bytes 0–89 and leave the new buffer at position 90, with the limit equal to the new
     * capacity. A capacity of 0 grows to exactly position + len.
     */
    public void enlarge(final int len) {
        final int currentCap = this.buffer.capacity();
        final int newBufferCap = Math.max(currentCap + (int) (currentCap * ENLARGING_FACTOR), this.buffer.position() + len);
        final ByteBuffer newBuffer = createByteBuffer(newBufferCap);
        this.buffer.flip();
        newBuffer.put(this.buffer);
        this.buffer = newBuffer;
    }

}
