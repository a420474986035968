package com.sellalix.deseo.internal.stages.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

/**
 * {@link InputStream} based on {@link AsynchronousSocketChannel}, blocking like the stream of a
 * {@link java.net.Socket}.
 */
public class AsynchronousSocketInputStream extends InputStream {

    /** Size of the buffer the channel reads into. */
    private static final int BUFFER_SIZE = 8192;

    /** Read timeout in milliseconds; 0 waits forever. */
    private final long tcpSoTimeout;

    /** Channel. */
    private final AsynchronousSocketChannel channel;

    /** Bytes read from the channel and not yet returned, in read mode. */
    private final ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE).limit(0);

    /** Byte. */
    private final byte[] oneByte = new byte[1];

    /**
     * Read started on the channel and not yet taken, or {@code null}. A read that timed out stays
     * here, so the next call waits for it instead of starting another.
     */
    @Nullable
    private Future<Integer> pendingRead = null;

    public AsynchronousSocketInputStream(final long tcpSoTimeout, final AsynchronousSocketChannel channel) {
        this.tcpSoTimeout = tcpSoTimeout;
        this.channel = channel;
    }

    @Override
    public int read() throws IOException {
        final int read = read(oneByte, 0, 1);
        return read == -1 ? -1 : oneByte[0] & 0xFF;
    }

    @Override
    public synchronized int read(final byte[] b, final int off, final int len) throws IOException {
        Objects.checkFromIndexSize(off, len, b.length);
        if (len == 0) {
            return 0;
        }

        while (pendingRead != null || !buffer.hasRemaining()) {
            if (pendingRead == null) {
                buffer.clear();
                pendingRead = channel.read(buffer);
            }

            final int read = waitForPendingRead();
            pendingRead = null;
            buffer.flip();
            if (read == -1) {
                return -1;
            }
        }

        final int toReturn = Math.min(len, buffer.remaining());
        buffer.get(b, off, toReturn);
        return toReturn;
    }

    @Override
    public synchronized int available() {
        return pendingRead == null ? buffer.remaining() : 0;
    }

    /**
     * Closing a channel that is already closed does nothing.
     */
    @Override
    public void close() throws IOException {
        channel.close();
    }

    private int waitForPendingRead() throws IOException {
        try {
            return tcpSoTimeout > 0 ? pendingRead.get(tcpSoTimeout, TimeUnit.MILLISECONDS) : pendingRead.get();
        } catch (final TimeoutException te) {
            throw new SocketTimeoutException("Read timed out");
        } catch (final InterruptedException ie) {
            // Restore the interrupted status
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for IO to be finished", ie);
        } catch (final ExecutionException ee) {
            pendingRead = null;
            buffer.limit(0);
            throw new IOException("Error found while waiting for IO to be finished", ee.getCause());
        }
    }
}
