package com.sellalix.deseo.internal.stages.common;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.CompletionHandler;

import javax.annotation.Nullable;

/**
 * {@link OutputStream} based on {@link AsynchronousFileChannel} and {@link AsynchronousSocketChannel}.
 */
public abstract class AbstractAsynchronousOutputStream extends OutputStream {

    /** Message used when there is an interruption while waiting for IO to be finished */
    private static final String INTERRUPTED_WHILE_WAITING_IO_TO_FINISH = "Interrupted while waiting for IO to be finished";

    /**
     * whether there is ongoing IO.
     *
     * <p>
     * Attribute access control
     * </p>
     *
     * <ul>
     * <li>
     * This attribute is read and written only within a <code>synchronized</code> {@code this} section.
     * </li>
     * </ul>
     */
    private boolean ioing = false;

    /**
     * Error found during an IO operation or <code>null</code> if no error was found.
     *
     * <p>
     * Attribute access control
     * </p>
     *
     * <ul>
     * <li>
     * This attribute is read and written only within a <code>synchronized</code> {@code this} section.
     * </li>
     * </ul>
     */
    private Throwable ioError = null;

    /** Buffer. */
    private final NcbDirectByteBuffer buffer;

    /** Handler that finishes writing or writes what remains to write. */
    private final Handler completionHandler = new Handler();

    /**
     * The buffer is shared by every write of this stream and by its completion handler. Only one
     * write may use it at a time, and it is cleared after each finished write and on close.
     */
    protected AbstractAsynchronousOutputStream(final NcbDirectByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Returns as soon as the asynchronous write has been started, not when it ends. Completion and
     * errors arrive later through completionHandler.
     */
    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        // At most one asynchronous write is in flight. A second caller blocks here until the
        // handler's endWriting clears ioing and calls notifyAll on this same monitor.
        synchronized (this) {
            // Wait while some previous write is done
            while (ioing) {
                try {
                    wait();
                } catch (final InterruptedException ie) {
                    // Restore the interrupted status
                    Thread.currentThread().interrupt();
                    throw new IOException(INTERRUPTED_WHILE_WAITING_IO_TO_FINISH, ie);
                }
            }

            // Check error
            if (ioError != null) {
                // An error from the previous asynchronous write is reported once, on the next
                // write, and then reset. A caller that retries after the IOException can therefore
                // start a new write.
                final Throwable e = ioError;
                ioError = null;
                throw new IOException("Error found while waiting for IO to be finished", e);
            }

            // Inform that we are writing
            ioing = true;

            // Write
            try {
                doWrite(buffer, completionHandler, b, off, len);
            } catch (final IOException | RuntimeException e) {
                ioing = false;
                buffer.clear();
                notifyAll();
                throw e;
            }
        }
    }

    @Override
    public void write(final int b) throws IOException {
        // Only the low 8 bits are kept, e.g. 0x1FF writes 0xFF.
        write(new byte[] {(byte) (b & 0xFF)}, 0, 1);
    }

    /**
     * Waits for the in-flight write before clearing the buffer and closing the channel, so neither
     * is taken away under a running write.
     */
    @Override
    public void close() throws IOException {
        final Throwable error;
        synchronized (this) {
            // wait while some previous write is done
            while (ioing) {
                try {
                    wait();
                } catch (final InterruptedException ie) {
                    // Restore the interrupted status
                    Thread.currentThread().interrupt();
                    throw new IOException(INTERRUPTED_WHILE_WAITING_IO_TO_FINISH, ie);
                }
            }
            error = ioError;
            ioError = null;
        }

        // Clear buffer
        buffer.clear();

        // Runs outside the monitor and only after the buffer has been cleared.
        doClose();

        if (error != null) {
            throw new IOException("Error found while waiting for IO to be finished", error);
        }
    }

    protected abstract void doClose() throws IOException;

    /**
     * Puts the provided byte array into the buffer and writes the buffer.
     *
     * @param buffer
     *            Buffer.
     * @param completionHandler
     *            Handler.
     * @param b
     *            b
     * @param off
     *            Offset.
     * @param len
     *            Length.
     */
    protected abstract void doWrite(NcbDirectByteBuffer buffer, Handler completionHandler, final byte[] b, final int off, final int len)
            throws IOException;

    /**
     * Writes what remains to be written to the buffer.
     *
     * @param buffer
     *            Buffer.
     * @param completionHandler
     *            Handler.
     */
    protected abstract void doWriteRemaining(NcbDirectByteBuffer buffer, Handler completionHandler) throws IOException;

    /**
     * Called by the channel when a write ends. A partial write, e.g. 100 of 300 bytes, leaves data
     * in the buffer, and the remaining 200 bytes are resubmitted. Writing counts as finished only
     * once the buffer is drained.
     */
    protected class Handler implements CompletionHandler<Integer, Object> {

        @Override
        public void completed(final Integer result, final Object attachment) {
            if (buffer.hasRemaining()) {

                // Something remains could not be write
                try {
                    doWriteRemaining(buffer, this);
                } catch (final Exception e) {
                    // A failure to resubmit still ends the write, so threads waiting in write or
                    // close are woken rather than left blocked.
                    endWriting(e);
                }
            } else {
                // All written. Finish writing.
                endWriting(null);
            }
        }

        @Override
        public void failed(final Throwable error, final Object attachment) {
            endWriting(error);
        }

        private void endWriting(@Nullable final Throwable error) {
            // Locks the outer stream, the same monitor that write and close wait on.
            synchronized (AbstractAsynchronousOutputStream.this) {
                ioing = false;
                // On success this stores null. This is not lost information, because write resets
                // any earlier error before starting a new write.
                ioError = error;
                buffer.clear();
                AbstractAsynchronousOutputStream.this.notifyAll();
            }
        }

    }

}
