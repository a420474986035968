/*
 * Reads a sequence of InputStreams from an iterator as one stream. It takes the next stream only
 * when needed and closes each one once it reports end of stream. read, read(byte[]) and skip share
 * one loop: ensureCurrent fetches the first stream, and advanceCurrent closes the exhausted one
 * and moves on. When the iterator is empty, the reads return -1.
 */
package galtavo.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * An InputStream which concatenates multiple streams in a sequential read() sequence, closing input streams as soon as
 * they are read.
 *
 */
public class ConcatInputStream extends HPInputStream {
    protected final Iterator<InputStream> strmit;
    protected InputStream current;


    public ConcatInputStream(Iterator<InputStream> strmit) {
        this.strmit = strmit;
        this.current = null;
    }


    /*
     * InputStream
     */

    @Override
    public int read() throws IOException {
        ensureCurrent();
        int c = -1;
        while (current != null) {
            c = current.read();
            if (c != -1) break;
            advanceCurrent();
        }
        return c;
    }

    @Override
    public int read(byte[] bs, int off, int len) throws IOException {
        ensureCurrent();
        int r = -1;
        while (current != null) {
            r = current.read(bs, off, len);
            if (r != -1) break;
            advanceCurrent();
        }
        return r;
    }

    @Override
    public long skip(long n) throws IOException {
        ensureCurrent();
        long s = 0;
        while (current != null) {
            s = current.skip(n);
            // A skip of zero can mean end of stream or a declined skip. Reading one byte tells the
            // two apart, and a byte read counts as one skipped. A request of zero or less returns
            // at once.
            if (s > 0 || n <= 0) break;
            if (current.read() != -1) { s = 1; break; }
            advanceCurrent();
        }
        return s;
    }


    /*
     * ConcatInputStream
     */

    protected void ensureCurrent() throws IOException {
        if (current == null) fillCurrent();
    }

    protected void advanceCurrent() throws IOException {
        current.close();
        fillCurrent();
    }

    protected void fillCurrent() throws IOException {
        if (!strmit.hasNext()) current = null;
        else try { current = strmit.next(); } catch (UncheckedIOException e) { e.throwCause(); }
    }


    /*
     * Closeable
     */

    @Override
    public void close() throws IOException {
        // The iterator is closed in finally, so it is closed even when the current stream's close
        // throws.
        try { if (current != null) current.close(); }
        finally { if (strmit instanceof Closeable) ((Closeable)strmit).close(); }
    }
}
