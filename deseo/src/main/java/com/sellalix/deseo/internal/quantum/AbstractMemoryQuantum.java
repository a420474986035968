/*
 * Memory quantum base that keeps its data in a growable byte array and is never flushed: both
 * isFlushable forms return false and flush throws. Subclasses report where the unfinished trailing
 * message lies, and the two copy methods pass it on. Growth is accumulated so that
 * newlyAllocatedBytes reports each allocation once.
 */
package com.sellalix.deseo.internal.quantum;

import java.util.Arrays;

import javax.annotation.Nonnull;

/** Base of the quanta whose data is held in a byte array in memory. */
public abstract class AbstractMemoryQuantum implements Quantum {

    protected @Nonnull byte[] bytes;
    protected int position;
    /**
     * Reused out-parameter for incompleteOffsetAndLength, with the offset at [0] and the length at
     * [1].
     */
    private final @Nonnull int[] offsetAndLength;
    private int newlyAllocatedBytes;

    AbstractMemoryQuantum(byte[] bytes) {
        this.bytes = bytes;
        this.position = 0;
        this.offsetAndLength = new int[2];
        // Starts at the initial array length, so the first query accounts for that allocation.
        this.newlyAllocatedBytes = bytes.length;
    }

    @Override
    public @Nonnull byte[] bytes() {
        return bytes;
    }

    @Override
    public int bytesOffset() {
        return 0;
    }

    @Override
    public int dataCapacity() {
        return bytes.length;
    }

    @Override
    public void copyIncompleteMessageTo(byte[][] to, int[] numCopiedBytes) {
        incompleteOffsetAndLength(offsetAndLength);
        if (offsetAndLength[1] > 0) {
            to[0] = enlargeIfNecessary(to[0], offsetAndLength[1]);
            System.arraycopy(bytes, offsetAndLength[0], to[0], 0, offsetAndLength[1]);
            numCopiedBytes[0] = offsetAndLength[1];
        } else {
            numCopiedBytes[0] = 0;
        }
    }

    @Override
    public void copyIncompleteMessageTo(Quantum q) {
        incompleteOffsetAndLength(offsetAndLength);
        boolean couldCopy = q.write(bytes, offsetAndLength[0], offsetAndLength[1]);
        assert couldCopy : "Unexpected inability to copy an incomplete message to a quantum";
    }

    @Override
    public boolean isFlushable(QuantumFlushInfo result) {
        return false;
    }

    @Override
    public boolean isFlushable() {
        return false;
    }

    @Override
    public int flush(QuantumFlushInfo info) {
        throw new AssertionError("Called flush on a non-flushable quantum");
    }

    @Override
    public int newlyAllocatedBytes() {
        // Returns the bytes allocated since the previous call and then zeroes the count. E.g.
        // created with 100 bytes, the first call gives 100; after growing to 150, the next call
        // gives 50, then 0.
        try {
            return newlyAllocatedBytes;
        } finally {
            newlyAllocatedBytes = 0;
        }
    }

    protected abstract void incompleteOffsetAndLength(int[] result);

    /**
     * Grows to the larger of 1.5 times the length or the needed capacity, e.g. 64 needing 70 gives
     * 96. Without keepContents, the old data is dropped and reset() runs.
     */
    protected void enlargeIfNecessary(int neededCapacity, boolean keepContents) {
        if (bytes.length < neededCapacity) {
            int originalLength = bytes.length;
            int newLength = Math.max(bytes.length + bytes.length / 2, neededCapacity);
            if (keepContents) {
                bytes = Arrays.copyOf(bytes, newLength);
            } else {
                bytes = new byte[newLength];
                reset();
            }
            newlyAllocatedBytes += newLength - originalLength;
        }
    }

    private byte[] enlargeIfNecessary(byte[] array, int neededLength) {
        // Same growth rule as above, but it returns a fresh array without copying, for the caller
        // to fill.
        if (array.length < neededLength) {
            return new byte[Math.max(array.length + array.length / 2, neededLength)];
        }
        return array;
    }
}
