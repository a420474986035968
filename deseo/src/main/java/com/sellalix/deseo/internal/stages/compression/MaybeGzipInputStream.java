package com.sellalix.deseo.internal.stages.compression;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;

/**
 * This class wraps an InputStream and tests whether the incoming data are prepended by a GZIP header. In such case this input
 * stream
 * behaves just like a normal GZIPInputStream, otherwise, just like a normal input stream.
 *
 */
public class MaybeGzipInputStream extends FilterInputStream {

    /** Whether the header has been checked. */
    protected boolean headerChecked = false;

    /**
     * Creates the wrapper input stream.
     *
     * @param in
     *            An instance of InputStream to wrap.
     */
    protected MaybeGzipInputStream(final InputStream in) {
        // A pushback capacity of 2 is exactly enough to return the two peeked header bytes.
        super(new PushbackInputStream(in, 2));
    }

    @Override
    public int read() throws IOException {
        // The header is checked lazily, once, on the first read or skip.
        if (!headerChecked) {
            checkGzipHeader();
        }
        return super.read();
    }

    @Override
    public int read(final byte[] b) throws IOException {
        if (!headerChecked) {
            checkGzipHeader();
        }
        return super.read(b);
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (!headerChecked) {
            checkGzipHeader();
        }
        return super.read(b, off, len);
    }

    @Override
    public long skip(final long n) throws IOException {
        if (!headerChecked) {
            checkGzipHeader();
        }
        return super.skip(n);
    }

    /**
     * After this method returns, the input stream (the member variable #in) will be prepared for the subsequent reading. This
     * means
     * that if the input stream starts with the GZIP header, the index is positioned at the beginning. Else, it is just set to the
     * first
     * unread byte.
     */
    protected void checkGzipHeader() throws IOException {
        // Read the first two bytes off the stream
        final PushbackInputStream pbis = (PushbackInputStream) in;

        final int byte1 = pbis.read();

        // handle the case where the input stream might be empty
        if (byte1 == -1) {
            // For an empty stream, nothing is pushed back and reads see EOF.
            headerChecked = true;
            return;
        }

        final int byte2 = pbis.read();

        // handle the case where the input stream might only have one byte
        if (byte2 == -1) {
            // A single byte cannot hold the magic, so it is returned and the stream is read as
            // plain data.
            pbis.unread(byte1);
            headerChecked = true;
            return;
        }

        // push back the two bytes we read
        pbis.unread(byte2);
        // Bytes are unread in reverse order, so byte1 is read first again.
        pbis.unread(byte1);

        // GZIP_MAGIC is little-endian. For example, bytes 0x1f then 0x8b give 0x8b1f.
        final int header = (byte1 & 0xFF) | ((byte2 & 0xFF) << 8);

        // GZIPInputStream parses the header from the pushed-back bytes.
        if (header == GZIPInputStream.GZIP_MAGIC) {
            // We have the magic number - this is GZiped data
            in = new GZIPInputStream(pbis);
        }

        headerChecked = true;
    }

}
