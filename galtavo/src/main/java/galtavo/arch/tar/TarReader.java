package galtavo.arch.tar;

import java.io.IOException;
import java.io.InputStream;

import galtavo.arch.ArchiveReader;

/**
 * A tar archive entry reader.
 * <p>
 * Only reading is supported. Decompression or stream-based
 * encoding translation can be done by the underlying InputStream.
 */
public class TarReader implements ArchiveReader {

    protected final InputStream is;

    protected TarEntry lastEntry;


    public TarReader (InputStream is) {
        this.is = is;

        lastEntry = null;
    }

    /**
     * Reads the next entry, skipping what remains of the previous one.
     *
     * @return The next entry, or <code>null</code> at the end of the tar.
     */
    public TarEntry next () throws IOException {
        // Skipping the rest of the previous entry leaves the stream at a header boundary; that
        // entry's data stream must not be read after this.
        if (lastEntry != null) {
            lastEntry.skip ();

            lastEntry = null;
        }

        TarHeaderParser hparser = new TarHeaderParser (this);

        do {
            // Null is returned both at stream end and after the end-of-archive blocks.
            if (!hparser.loadHeader ()) {
                return null;
            }

            hparser.considerHeader ();

            if (hparser.eotar ()) {
                return null;
            }
        } while (!hparser.foundEntry ());

        lastEntry = hparser.buildEntry ();

        return lastEntry;
    }

    public void close () throws IOException {
        // Closes the shared base stream, which entry streams leave open.
        is.close ();
    }


    protected InputStream getStream () {
        return this.is;
    }

}
