/*
 * Pairs one parsed header with a length-limited stream over that entry's data, read from the
 * reader's shared stream. Before the next header is read, skip moves the shared stream past this
 * entry's padded data.
 */
package galtavo.arch.tar;

import java.io.IOException;
import java.io.InputStream;

import galtavo.arch.ArchiveEntry;

/**
 * Reads and allow the user to deal with a tar entry.
 */
public class TarEntry implements ArchiveEntry {

    protected final TarReader reader;
    protected final TarEntryMeta meta;
    protected final TarEntryInputStream is;


    public TarEntry (TarReader reader, TarEntryMeta meta) {
        this.reader = reader;
        this.meta = meta;

        // Built right after the header block is read, so the stream starts at the first data byte.
        this.is = new TarEntryInputStream (reader.getStream (), meta.getSize ());
    }


    public TarReader getArchive () {
        return this.reader;
    }

    public TarEntryMeta getMeta () {
        return this.meta;
    }

    public InputStream getData () {
        return this.is;
    }


    protected void skip () throws IOException {
        this.is.skipToNextHeader ();
    }


    public String toString () {
        return "TarEntry[" + meta + "]";
    }

}
