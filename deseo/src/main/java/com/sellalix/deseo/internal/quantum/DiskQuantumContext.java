package com.sellalix.deseo.internal.quantum;

import com.sellalix.deseo.internal.utils.ArrayBackedByteBuffer;
import com.sellalix.deseo.internal.utils.DirectByteBuffer;
import com.sellalix.deseo.syslog.SyslogSeverity;

import java.io.IOException;
import java.nio.channels.FileChannel;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The data shared between disk quanta that use the same file and buffers.
 */
public interface DiskQuantumContext {

    /**
     * Returns the channel of the file where quantums are written.
     * If it turns out to be closed, {@link #reopenFileChannelIfClosed()} has to be called before retrying.
     */
    @Nonnull FileChannel fileChannel();

    /**
     * It shall be called when the shared file channel has to be used and is not open. If the file channel is already open,
     * no action shall be taken. Upon return the file channel is guaranteed to be open.
     */
    void reopenFileChannelIfClosed() throws IOException;

    /** Returns the maximum size of a quantum file. */
    long fileMaxSize();

    /** Returns the number of initial bytes reserved for the quantum file. */
    int fileHeaderSize();

    /** Returns the shared buffers. */
    @Nonnull Buffers buffers();

    /** Notifies to observers a problem with the given severity. */
    void notifyEvent(SyslogSeverity severity, String userFriendlyDescription, @Nullable Exception cause);

    /** 
     * Notifies to observers the loss of the indicated number of messages.
     */
    void notifyLostMessages(int numLostMessages);

    /** Holds a set of reusable buffers needed for different purposes, such as a reading buffer. */
    class Buffers {

        /**
         * Data being written until it is copied to the disk, and the boundaries of its messages.
         */
        public final DirectByteBuffer writeBuffer, msgEndingsBuffer;

        /** Holds the data read back from the file. */
        public final ArrayBackedByteBuffer readBuffer;

        /** Additional buffer reused internally when retrieving data. */
        public final ArrayBackedByteBuffer auxiliary;

        /**
         * Every quantum of a context writes and reads through these same buffers, so one quantum's
         * data in them is overwritten by the next one's use.
         */
        public Buffers(DirectByteBuffer writeBuffer, DirectByteBuffer msgEndingsBuffer, ArrayBackedByteBuffer readBuffer) {
            this.writeBuffer = writeBuffer;
            this.msgEndingsBuffer = msgEndingsBuffer;
            this.readBuffer = readBuffer;
            // Starts with zero capacity, and the message iterator enlarges it on demand.
            auxiliary = new ArrayBackedByteBuffer(0);
        }
    }
}
