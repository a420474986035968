package com.sellalix.deseo.internal.stages.encryption;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

/**
 * Input stream for reading and buffering using the engine decoding.
 * <p>
 * It does not propagate any close calls (remember {@link FilterInputStream#close()} does this).
 * <p>
 * It also uses {{@link #enlargeBuffer(ByteBuffer, int)}}.
 */
public class TlsInputStream extends FilterInputStream {

    protected static final float BUFFER_CAPACITY_MULTIPLIER = 1.5f;


    protected SSLEngine engine;

    /**
     * Encoded buffer.
     */
    protected ByteBuffer encoded;

    /**
     * Decoded buffer.
     */
    protected ByteBuffer decoded;

    /**
     * Auxiliary byte array with length 1.
     */
    protected final byte[] oneByte = new byte[1];

    /**
     * Whether next stream has ended or not.
     */
    protected boolean isNextStreamClosed = false;


    public TlsInputStream(SSLEngine engine, InputStream nextIS) {
        super(nextIS);
        this.engine = engine;
        int packetSize = engine.getSession().getPacketBufferSize();
        int appSize = engine.getSession().getApplicationBufferSize();
        encoded = ByteBuffer.allocate(packetSize).flip();
        decoded = ByteBuffer.allocate(appSize).flip();
    }


    @Override
    public int read() throws IOException {
        if (read(oneByte, 0, 1) == -1)
            return -1;
        return oneByte[0] & 0x000000ff;
    }


    @Override
    public int read(@Nonnull byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }


    /**
     * {@inheritDoc}
     * <p>
     * In order to return, at least one byte is needed to be read. That is, if application data read is zero-length but
     * still not ended.
     */
    @Override
    public int read(@Nonnull byte[] buf, int off, int len) throws IOException {
        if (!decoded.hasRemaining() || len == 0) {
            decoded.compact();
            readDecoded(len != 0);
            decoded.flip();
        }

        // at this point, decoded contains zero or more decoded bytes

        if (!decoded.hasRemaining() && isNextStreamClosed) {
            return -1;
        }
        int numBytes = Math.min(decoded.remaining(), len);
        decoded.get(buf, off, numBytes);
        return numBytes;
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
     * Reads and-unwraps from the next input stream.
     * 
     * @param needsDecodedBytes whether method call requires to read at least one byte from the next stream (other than
     * handshaking) or not. This mainly controls the case when application data content within a TLS record has zero
     * length.
     *
     * @throws IOException if engine interaction causes any error.
     */
    protected void readDecoded(boolean needsDecodedBytes) throws IOException {
        if (!encoded.hasRemaining()) {
            encoded.clear();
            readEncoded();
            encoded.flip();
        }
        SSLEngineResult result;
        SSLEngineResult.Status status;
        do {
            result = engine.unwrap(encoded, decoded);
            status = result.getStatus();
            if (status == SSLEngineResult.Status.BUFFER_UNDERFLOW) { // need more encoded data
                if (encoded.remaining() < encoded.capacity()) {
                    encoded.compact();
                }
                else {
                    encoded = enlargeBuffer(encoded, engine.getSession().getPacketBufferSize());
                }
                readEncoded();
                encoded.flip();
            }
            else if (status == SSLEngineResult.Status.BUFFER_OVERFLOW) { // need more decoded data (i.e. enlarge decoded buffer)
                decoded = enlargeBuffer(decoded.flip(), engine.getSession().getApplicationBufferSize());
            }
            else if (status == SSLEngineResult.Status.CLOSED) {
                isNextStreamClosed = true;
            }
            // BUFFER_UNDERFLOW always produces next steps until some point in the final state,
            // and it is expected to not get an error here
        } while (!(status == SSLEngineResult.Status.CLOSED
                   || (status == SSLEngineResult.Status.BUFFER_UNDERFLOW && isNextStreamClosed)
                   || (status == SSLEngineResult.Status.OK
                       && (!needsDecodedBytes || result.bytesProduced() != 0))));
    }


    /**
     * Fills encoded buffer from input stream, or does nothing if there is no byte available. Note the read may stash
     * extra bytes than necessary and fill up the encoded ByteBuffer.
     * 
     * @throws IOException in case of any I/O error occurred.
     */
    protected void readEncoded() throws IOException {
        int readBytes = super.read(encoded.array(), encoded.position(), encoded.remaining());
        if (readBytes != -1) {
            encoded.position(encoded.position() + readBytes);
        }
        else {
            isNextStreamClosed = true;
        }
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
