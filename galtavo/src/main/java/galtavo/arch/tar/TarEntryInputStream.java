package galtavo.arch.tar;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import galtavo.io.StreamTrait;
import galtavo.lang.MathTrait;

/**
 * An input stream dedicated to read a single tar entry data.
 * <p>
 * All the direct input operations will be delegated to the base
 * stream. The only thing this class does is to limit the read
 * operations, its ''position'', to the reported size for the
 * entry.
 * <p>
 * The next header (in case the entry was not fully read) can be
 * skipped using the <code>skipToNextHeader</code> method.
 */
public class TarEntryInputStream extends FilterInputStream {

    protected final long size;
    /**
     * Data bytes handed out so far; the read paths keep it at most size.
     */
    protected long consumed;
    protected long marked;


    public TarEntryInputStream (InputStream is, long size) {
        super (is);

        this.size = size;
        this.consumed = 0;
    }


    public int read () throws IOException {
        // At the limit, -1 is returned without touching the base stream.
        if (size <= consumed) {
            return -1;
        }

        int r = this.in.read ();

        if (r < 0) {
            // Throws, so consumed never counts an end-of-stream marker.
            prematureDataEnd ();
        }

        consumed += 1;

        return r;
    }

    public int read (byte[] buffer) throws IOException {
        return read (buffer, 0, buffer.length);
    }

    public int read (byte[] buffer, int off, int len) throws IOException {
        if (len <= 0) {
            return 0;
        }

        long remain = unread ();

        if (remain <= 0) {
            return -1;
        }

        // Fits an int because len is an int; the base stream may still return fewer bytes.
        int toRead = (int) Math.min (len, remain);

        int read = this.in.read (buffer, off, toRead);

        if (read < 0) {
            prematureDataEnd ();
        }

        this.consumed += read;

        return read;
    }


    public long skip (long n) throws IOException {
        if (n <= 0) {
            return 0;
        }

        long remain = unread ();

        if (remain <= 0) {
            return 0;
        }

        // the skipping never passes the entry data limit
        long toSkip = Math.min (n, remain);

        long skipped = this.in.skip (toSkip);

        if (skipped < 0) {
            prematureDataEnd ();
        }

        // Counts only what the base stream really skipped, possibly less than toSkip.
        this.consumed += skipped;

        return skipped;
    }

    public int available () throws IOException {
        // The cast is lossless, since the smaller value is never above the int from available.
        return (int) Math.min (this.in.available (), unread0 ());
    }

    public void close () throws IOException {
        // the base stream belongs to the reader, so it is left open
    }


    public void mark (int readlimit) {
        // The base mark limit never exceeds the data left in this entry.
        this.in.mark ((int) Math.min (readlimit, unread0 ()));
        this.marked = this.consumed;
    }

    public void reset () throws IOException {
        this.in.reset ();
        this.consumed = this.marked;
    }

    public boolean markSupported () {
        return this.in.markSupported ();
    }


    protected long unread () {
        return size - consumed;
    }

    protected long unread0 () {
        return Math.max (0, unread ());
    }


    /**
     * Get the entry size with padding up to a full block.
     *
     * @return The entry size rounded up to the block size.
     */
    protected long sizeWithPadding () {
        // E.g. size 1000 gives 1024, 512 stays 512, and 0 stays 0.
        return MathTrait.ceil (size, Tar.BLOCK_SIZE);
    }

    protected long unreadWithPadding () {
        return sizeWithPadding () - consumed;
    }


    /**
     * Skips to the next header position.
     */
    protected void skipToNextHeader () throws IOException {
        // Counted from consumed, so partly read data is accounted for: size 1000 with 300 consumed
        // skips 724.
        long toSkip = unreadWithPadding ();
        long skipped = StreamTrait.skip (in, toSkip);

        if (skipped < toSkip) {
            prematureEntryEnd ();
        }
    }


    protected void prematureDataEnd () throws IOException {
        throw new EOFException ("Premature end of entry data; readed "+ consumed +" out of expected "+ size);
    }

    protected void prematureEntryEnd () throws IOException {
        throw new EOFException ("Premature end of entry; readed "+ consumed +" out of expected (with padding) "+ sizeWithPadding ());
    }

}
