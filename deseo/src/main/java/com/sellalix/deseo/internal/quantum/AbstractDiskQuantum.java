/*
 * Quantum base that stages messages in the context's shared write and message-ending buffers,
 * writes them to a file on flush, and reads them back through the shared read buffer. While
 * sizeInDisk is 0, iteration walks the staged bytes; after a flush, it parses the data read from
 * disk. Because the buffers belong to the context, reset prepares them for the next quantum and
 * can carry an unfinished trailing message to the front. File reads and writes retry after a
 * closed channel by reopening it, and they restore the thread's interrupt status afterwards.
 */
package com.sellalix.deseo.internal.quantum;

import com.sellalix.deseo.internal.utils.ArrayBackedByteBuffer;
import com.sellalix.deseo.internal.utils.ByteCountFormatter;
import com.sellalix.deseo.internal.utils.DirectByteBuffer;
import com.sellalix.deseo.syslog.SyslogMessage;
import com.sellalix.deseo.syslog.SyslogSeverity;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.util.Collections;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Base of the quanta stored in a disk file through the buffers of a {@link DiskQuantumContext}.
 * 
 * Once flushed, the data of a quantum holds:
 * - a 4-bytes int with the number of complete messages, followed by a 4-bytes int per message with its end.
 * - the bytes of the messages.
 */
public abstract class AbstractDiskQuantum implements DiskQuantum {

    /**
     * This is also the header size that isFlushable reports when incomplete messages are not
     * supported and no ending is recorded.
     */
    public static final int MINIMUM_HEADER_SIZE = 4 + 4; // Number and 1 msg end

    protected final DiskQuantumContext context;
    /**
     * Offset of this quantum's bytes in the file. It is 0 until flush or the positioned
     * constructor sets it.
     */
    protected long startingPositionInFile;
    /**
     * Zero means the quantum is not on disk yet, and iteratorOfMessages uses that to choose staged
     * or read-back data.
     */
    protected int sizeInDisk;

    /**
     * When true, endings are recorded per message and a trailing unfinished message can be carried
     * to another quantum. When false, the bytes written so far are treated as a single message.
     */
    private final boolean canHoldIncompleteMessages;

    public AbstractDiskQuantum(DiskQuantumContext context, boolean canHoldIncompleteMessages) {
        this.context = context;
        this.canHoldIncompleteMessages = canHoldIncompleteMessages;
        // Makes room for the count int and one ending before reset writes the count at offset 0.
        if (context.buffers().msgEndingsBuffer.capacity() < AbstractDiskQuantum.MINIMUM_HEADER_SIZE) {
            context.buffers().msgEndingsBuffer.enlarge(AbstractDiskQuantum.MINIMUM_HEADER_SIZE);
        }
        // With incomplete-message support, the bytes left in the shared write buffer after its
        // last recorded ending are moved to the front and become the start of this quantum.
        reset();
    }

    /**
     * Describes a quantum already on disk. The asserts keep it after the file header and no larger
     * than the data area. It still resets the shared buffers through the other constructor.
     */
    public AbstractDiskQuantum(DiskQuantumContext context, long startingPositionInFile, int sizeInDisk, boolean canHoldIncompleteMessages) {
        this(context, canHoldIncompleteMessages);
        assert startingPositionInFile >= context.fileHeaderSize();
        assert sizeInDisk > 0 && sizeInDisk <= context.fileMaxSize() - context.fileHeaderSize();
        this.startingPositionInFile = startingPositionInFile;
        this.sizeInDisk = sizeInDisk;
    }

    @Override
    public @Nonnull byte[] bytes() throws IOException {
        // A ClosedChannelException, which is also what interrupting a thread blocked in channel
        // I/O produces, leads to a reopen and a retry. The interrupt flag is cleared so it does
        // not abort the retry, and it is set again before returning. Other IOExceptions propagate.
        for (boolean threadWasInterrupted = false;;) {
            try {
                context.buffers().readBuffer.readCircular(context.fileChannel(), startingPositionInFile, sizeInDisk,
                        context.fileMaxSize(), context.fileHeaderSize());
                if (threadWasInterrupted) {
                    Thread.currentThread().interrupt();
                }
                // Returns the array of the context's shared read buffer, which later reads through
                // the same context may overwrite.
                return context.buffers().readBuffer.array();
            } catch (ClosedChannelException cce) {
                threadWasInterrupted |= Thread.interrupted();
                context.reopenFileChannelIfClosed();
            }
        }
    }

    @Override
    public int bytesOffset() {
        // Header length of the read-back data: one count int plus one int per complete message,
        // e.g. 3 messages give (1+3)*4 = 16. Meaningful only after bytes() has filled the read
        // buffer.
        return (1 + context.buffers().readBuffer.getInt(0)) * 4;
    }

    @Override
    public int bytesLength() {
        // E.g. 116 bytes on disk with a 16-byte header leave 100 bytes of messages.
        return sizeInDisk - bytesOffset();
    }

    @Override
    public int dataCapacity() {
        // Measured on the shared write buffer, so the result includes any carried-over unfinished
        // message.
        return context.buffers().writeBuffer.capacity();
    }

    @Override
    public int dataRemaining() {
        return context.buffers().writeBuffer.remaining();
    }

    @Override
    public boolean write(byte[] b, int off, int len) {
        // Reports success without checking space and records no message boundary; boundaries live
        // in msgEndingsBuffer.
        context.buffers().writeBuffer.put(b, off, len);
        return true;
    }

    @Override
    public boolean write(DirectByteBuffer dbb, int off, int len) {
        context.buffers().writeBuffer.put(dbb, off, len);
        return true;
    }

    @Override
    public Iterator<SyslogMessage> iteratorOfMessages(SyslogMessage sm) {
        // sizeInDisk is nonzero only after flush or the positioned constructor, and reset sets it
        // back to 0.
        if (sizeInDisk > 0) {
            return iteratorOfMsgsAfterFlush(sm);
        }
        return iteratorOfMsgsBeforeFlush(sm);
    }

    @Override
    public void reset() {
        DiskQuantumContext.Buffers buffers = context.buffers();
        // The unfinished tail starts at the last recorded ending, stored at offset count*4, or at
        // 0 when there is none. E.g. count 2, endings 40 and 90, position 120: bytes 90..119 are
        // compacted to the front. With no tail, the buffer is simply cleared.
        if (canHoldIncompleteMessages) {
            if (buffers.writeBuffer.position() > 0) {
                int numCompleteMsgs = buffers.msgEndingsBuffer.getInt(0);
                int incompleteMsgBegin = numCompleteMsgs == 0 ? 0 : buffers.msgEndingsBuffer.getInt(numCompleteMsgs * 4);
                int incompleteMsgLength = buffers.writeBuffer.position() - incompleteMsgBegin;

                if (incompleteMsgLength == 0) {
                    buffers.writeBuffer.clear();
                } else {
                    buffers.writeBuffer.compactToPositionFrom(incompleteMsgBegin);
                }
            }
        } else {
            buffers.writeBuffer.clear();
        }
        // The quantum is marked as not on disk, and the header is reset to a count of 0 with the
        // position at 4, so the first ending is appended right after the count.
        startingPositionInFile = 0;
        sizeInDisk = 0;
        buffers.msgEndingsBuffer.clear();
        buffers.msgEndingsBuffer.putInt(0, 0);
        buffers.msgEndingsBuffer.position(4);
    }

    /**
     * Single-element arrays act as out-parameters: a larger replacement array is handed back
     * through to[0], and the copied length through numCopiedBytes[0]. After copying a tail, the
     * whole write buffer is cleared.
     */
    @Override
    public void copyIncompleteMessageTo(byte[][] to, int[] numCopiedBytes) {
        if (canHoldIncompleteMessages) {
            int numCompleteMessages = context.buffers().msgEndingsBuffer.getInt(0);
            int incompleteMsgBegin = numCompleteMessages == 0 ? 0 : context.buffers().msgEndingsBuffer.getInt(numCompleteMessages * 4);
            int incompleteMsgLength = context.buffers().writeBuffer.position() - incompleteMsgBegin;
            if (incompleteMsgLength > 0) {
                to[0] = enlargeIfNecessary(to[0], incompleteMsgLength);
                context.buffers().writeBuffer.get(to[0], 0, incompleteMsgBegin, incompleteMsgLength);
                numCopiedBytes[0] = incompleteMsgLength;
                context.buffers().writeBuffer.clear();
            }
        } else {
            numCopiedBytes[0] = 0;
        }
    }

    /**
     * The tail goes into q. The write buffer is cleared only when q uses a different one, because
     * when q shares this buffer, clearing it would also wipe what was just written to q.
     */
    @Override
    public void copyIncompleteMessageTo(Quantum q) {
        if (canHoldIncompleteMessages) {
            DiskQuantumContext.Buffers buffers = context.buffers();
            int numCompleteMsgs = buffers.msgEndingsBuffer.getInt(0);
            int incompleteMsgBegin = numCompleteMsgs == 0 ? 0 : buffers.msgEndingsBuffer.getInt(numCompleteMsgs * 4);
            int incompleteMsgLength = buffers.writeBuffer.position() - incompleteMsgBegin;
            if (incompleteMsgLength > 0) {
                boolean couldCopy = q.write(buffers.writeBuffer, incompleteMsgBegin, incompleteMsgLength);
                assert couldCopy : "Unexpected inability to copy an incomplete message to a quantum";
                if (!sharesMemoryWith(q)) {
                    buffers.writeBuffer.clear();
                }
            }
        }
    }

    /**
     * With endings recorded, the header is (1+n)*4 and the payload ends at the last ending, which
     * leaves any unfinished tail out; e.g. n=2 with last ending 90 gives 12 and 90. Without
     * incomplete-message support and with no ending, the whole write buffer is the payload behind
     * the minimum header. The method always returns true.
     */
    @Override
    public boolean isFlushable(QuantumFlushInfo info) {
        int numCompleteMessages = context.buffers().msgEndingsBuffer.getInt(0);
        if (canHoldIncompleteMessages == false && numCompleteMessages == 0) {
            info.headerSize = MINIMUM_HEADER_SIZE;
            info.completeMessagesSize = context.buffers().writeBuffer.position();
        } else {
            info.headerSize = (1 + numCompleteMessages) * 4;
            info.completeMessagesSize = context.buffers().msgEndingsBuffer.getInt(numCompleteMessages * 4);
        }
        return true;
    }

    @Override
    public boolean isFlushable() {
        return true;
    }

    @Override
    public int flush(QuantumFlushInfo info) throws IOException {
        // Writes the ending header, then completeMessagesSize data bytes, starting at
        // info.startingPosition, and passes the file's maximum and header sizes to the circular
        // write. It uses the same reopen-and-retry handling as bytes(). The position and size are
        // recorded only after the write succeeds.
        for (boolean wasInterrupted = false;;) {
            try {
                DirectByteBuffer.writeCircular(context.fileChannel(), context.buffers().msgEndingsBuffer,
                        context.buffers().writeBuffer, info.completeMessagesSize, info.startingPosition,
                        context.fileMaxSize(), context.fileHeaderSize());
                if (wasInterrupted) {
                    Thread.currentThread().interrupt();
                }
                startingPositionInFile = info.startingPosition;
                sizeInDisk = info.totalSize();
                return sizeInDisk;
            } catch (ClosedChannelException cce) {
                wasInterrupted |= Thread.interrupted();
                context.reopenFileChannelIfClosed();
            }
        }
    }

    @Override
    public int sizeInDisk() {
        return sizeInDisk;
    }

    @Override
    public int newlyAllocatedBytes() {
        // Disk quanta allocate no memory of their own, since their buffers belong to the context.
        return 0;
    }

    // -----------------------------------------------
    // ------------------ PRIVATE AREA ---------------
    // -----------------------------------------------

    private byte[] enlargeIfNecessary(byte[] array, int neededLength) {
        // Grows to the larger of 1.5 times the length or the needed length, without copying
        // contents; e.g. length 100 needing 120 gives 150, and needing 200 gives 200.
        if (array.length < neededLength) {
            return new byte[Math.max(array.length + array.length / 2, neededLength)];
        }
        return array;
    }

    private boolean sharesMemoryWith(Quantum q) {
        // Compares the write buffers by identity, so two quanta of the same context share memory.
        return q instanceof AbstractDiskQuantum && ((AbstractDiskQuantum) q).context.buffers().writeBuffer == context.buffers().writeBuffer;
    }

    /** Iterates over the messages still held in the write buffers, copying each one into the auxiliary buffer. */
    private Iterator<SyslogMessage> iteratorOfMsgsBeforeFlush(SyslogMessage sm) {
        DiskQuantumContext.Buffers sharedBuffers = context.buffers();

        final DirectByteBuffer meb = sharedBuffers.msgEndingsBuffer;
        final DirectByteBuffer wb = sharedBuffers.writeBuffer;
        final ArrayBackedByteBuffer aux = sharedBuffers.auxiliary;

        final int numMessages, firstEnd;
        // With boundaries, the count and first ending come from the header. Otherwise all bytes
        // written so far form one message, or none when the buffer is empty.
        if (canHoldIncompleteMessages) {
            numMessages = meb.getInt(0);
            firstEnd = meb.getInt(4);
        } else {
            firstEnd = wb.position();
            numMessages = firstEnd > 0 ? 1 : 0;
        }

        return new Iterator<SyslogMessage>() {

            private int msgIndex = -1;

            @Override
            public boolean hasNext() {
                return msgIndex < numMessages - 1;
            }

            @Override
            public SyslogMessage next() {
                ++msgIndex;
                // Message i runs from the ending at offset i*4 to the one at (i+1)*4, and the
                // first starts at 0; e.g. endings 40 and 90 give 0..40 and 40..90.
                final int msgBegin = msgIndex == 0 ? 0 : meb.getInt(msgIndex * 4);
                final int msgEnd = msgIndex == 0 ? firstEnd : meb.getInt((msgIndex + 1) * 4);
                final int msgLength = msgEnd - msgBegin;
                assert msgLength > 0;
                // The auxiliary array is grown only when too small and is reused by every call to
                // next.
                if (aux.capacity() < msgLength) {
                    aux.clear();
                    aux.enlarge(msgLength);
                }
                wb.get(aux.array(), 0, msgBegin, msgLength);
                return sm.withMessage(aux.array(), 0, msgLength);
            }
        };
    }

    private Iterator<SyslogMessage> iteratorOfMsgsAfterFlush(SyslogMessage sm) {
        try {
            final byte[] bytes = bytes();
            sm.withMessage(bytes);
            // The offset and the count read the header held in the read buffer, so they must come
            // after bytes().
            final int offset = bytesOffset();
            final int numMessages = context.buffers().readBuffer.getInt(0);
            assert numMessages > 0 : "Unexpected empty quantum";
            final ArrayBackedByteBuffer rb = context.buffers().readBuffer;
            return new Iterator<SyslogMessage>() {

                private int msgIndex = -1;

                @Override
                public boolean hasNext() {
                    return msgIndex < numMessages - 1;
                }

                @Override
                public SyslogMessage next() {
                    ++msgIndex;
                    // Stored endings are relative to the message data, so the header offset is
                    // added; e.g. offset 12 with endings 40 and 90 gives 12..52 and 52..102.
                    final int from = msgIndex == 0 ? offset : offset + rb.getInt(msgIndex * 4);
                    final int to = offset + rb.getInt((msgIndex + 1) * 4);
                    return sm.withMessage(bytes, from, to - from);
                }
            };
        } catch (IOException ioe) {
            // With boundaries, the message count is unknown, so the loss is reported in bytes;
            // otherwise it is reported as one lost message.
            if (canHoldIncompleteMessages) {
                context.notifyEvent(SyslogSeverity.ERROR, "Could not access the messages of a quantum in disk. Returning "
                        + "an empty iterator. Unknown number of lost messages. Lost bytes: " + ByteCountFormatter.formatByteCountBinary(sizeInDisk), ioe);
            } else {
                context.notifyLostMessages(1);
            }
            return Collections.emptyIterator();
        }
    }
}
