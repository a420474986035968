package com.sellalix.deseo.internal.stages.encryption;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

/**
 * Output stream for buffering and writing using the engine encoding.
 * <p>
 * It does not propagate any close calls (remember {@link FilterOutputStream#close()} does this).
 */
public class TlsOutputStream extends FilterOutputStream {

    protected static final float BUFFER_CAPACITY_MULTIPLIER = 2.0f;

    protected OutputStream nextOS;

    protected SSLEngine engine;

    /**
     * Encoded buffer.
     */
    protected ByteBuffer encoded;

    /**
     * Auxiliary byte array with length 1.
     */
    protected final byte[] oneByte = new byte[1];


    public TlsOutputStream(SSLEngine engine, OutputStream nextOS) {
        super(nextOS);
        this.nextOS = nextOS;
        this.engine = engine;
        int packetSize = engine.getSession().getPacketBufferSize();
        encoded = ByteBuffer.allocate(packetSize);
    }


    @Override
    public void write(int b) throws IOException {
        oneByte[0] = (byte) (b & 0x000000ff);
        write(oneByte, 0, 1);
    }


    @Override
    public void write(@Nonnull byte[] buf) throws IOException {
        write(buf, 0, buf.length);
    }


    @Override
    public void write(@Nonnull byte[] buf, int off, int len) throws IOException {
        SSLEngineResult.Status status;
        ByteBuffer wrappedBuf = ByteBuffer.wrap(buf, off, len);
        do {
            status = engine.wrap(wrappedBuf, encoded).getStatus();
            assert status != SSLEngineResult.Status.BUFFER_UNDERFLOW : "BUFFER_UNDERFLOW should never happen while calling SSLEngine.wrap()";
            if (status == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                encoded = enlargeBuffer(encoded.flip(), engine.getSession().getPacketBufferSize());
            }
            if (status != SSLEngineResult.Status.BUFFER_OVERFLOW) { // just in case since on overflow enlarging does not write
                encoded.flip();
                if (encoded.hasRemaining()) {
                    nextOS.write(encoded.array(), encoded.position(), encoded.remaining());
                }
                encoded.clear();
            }
            if (status == SSLEngineResult.Status.CLOSED && wrappedBuf.hasRemaining()) {
                throw new IOException("SSLEngine outbound is closed");
            }
        } while (status == SSLEngineResult.Status.BUFFER_OVERFLOW || wrappedBuf.hasRemaining()); // repeat until all data has been wrapped and written
    }


    /**
     * {@inheritDoc}
     * <p>
     * Notice call to this method has no effect other than that the {@link #engine} is not set to null.
     */
    @Override
    public void close() throws IOException {
        //nothing
    }


    /**
     * Auxiliary method that enlarges the buffer so its limit is increased up to at least the extra length. The
     * enlarging is done by multiplying the byte buffer by {@link #BUFFER_CAPACITY_MULTIPLIER}, as it contains the data
     * within.
     * 
     * @param buffer ByteBuffer to enlarge.
     * @param extraLength extra length the buffer must satisfy to have at least.
     *
     * @return enlarged buffer.
     */
    protected ByteBuffer enlargeBuffer(ByteBuffer buffer, int extraLength) {
        int newLength = Math.max((int) (buffer.capacity() * BUFFER_CAPACITY_MULTIPLIER),
                                 buffer.limit() + extraLength);
        return ByteBuffer.allocate(newLength).put(buffer);
    }
}
