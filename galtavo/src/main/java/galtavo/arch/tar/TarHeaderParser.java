package galtavo.arch.tar;

import java.io.IOException;
import java.io.InputStream;

import galtavo.io.StreamTrait;
import galtavo.lang.MathTrait;

/**
 * A tar header parser to be used by the <code>TarReader</code>.
 */
public class TarHeaderParser {

    protected final TarReader reader;
    protected final InputStream is;

    /**
     * One block buffer, overwritten on each loadHeader.
     */
    protected final byte[] header;

    /**
     * Counts consecutive all-zero blocks; any non-empty block resets it.
     */
    protected int emptyBlocks;

    protected TarEntryMeta meta;
    protected TarEntry entry;


    public TarHeaderParser (TarReader reader) {
        this.reader = reader;
        this.is = reader.getStream ();

        this.header = new byte[Tar.BLOCK_SIZE];
        this.emptyBlocks = 0;

        // A fresh parser is made per TarReader.next call, so meta and entry belong to one entry.
        this.meta = new TarEntryMeta ();
        this.entry = null;
    }


    /**
     *
     * Ensures the header block is loaded.
     * <p>
     * A <code>false</code> is returned in the case that no even a
     * single byte was available for reading on the base stream.
     * <p>
     * If there are some bytes on the base stream and the block is
     * not fully loaded an exception is thrown.
     * <p>
     * If the block is now fully read, true is returned.
     *
     * @return <code>true</code> if the block was fully read.
     */
    public boolean loadHeader () throws IOException {
        int r = StreamTrait.read (is, header);

        if (r == header.length) {
            return true;
        }

        // Zero bytes means a clean end of the stream between entries.
        if (r == 0) {
            return false;
        }

        throw new IOException ("Partial header ("+ r +" out of "+ header.length +" bytes");
    }


    /**
     * Informs if this tar ended (two consecutive empty blocks has been
     * found, so it does not have more entries).
     *
     * @return <code>true</code> if the end of the tar was found.
     */
    public boolean eotar () {
        // Two zero blocks in a row end the archive; a lone zero block is passed over.
        return emptyBlocks >= 2;
    }


    public boolean foundEntry () {
        return this.entry != null;
    }

    public TarEntry buildEntry () {
        return this.entry;
    }


    /**
     * Considers the currently loaded header on this object.
     * <p>
     * After a call to that method it is know if this
     * object finished with some found entry or not.
     * If is the case of a found entry, it can be
     * queried with the <code>buildEntry</code> method.
     *
     * @see #loadHeader
     * @see #buildEntry
     */
    public void considerHeader () throws IOException {
        checkChecksum ();

        // An empty block produces no entry, so the caller loads the next block.
        if (Tar.isEmptyBlock (header)) {
            emptyBlocks++;

            return;
        } else {
            emptyBlocks = 0;
        }

        int type = Tar.type (header);

        // An entry is built only for file, link, device, directory, fifo and contiguous headers;
        // others leave foundEntry false.
        if (Tar.completedHeader (type)) {
            this.meta.fromNormalPosixHeader (header, 0, header.length);
            this.entry = new TarEntry (reader, meta);

            return;
        }

        // extension and unknown headers are ignored for now, their data blocks skipped
        StreamTrait.skip (is, MathTrait.ceil (Tar.longz (header, Tar.OFF_SIZE, Tar.LEN_SIZE), Tar.BLOCK_SIZE));
        switch (type) {
            case Tar.TYPE_EXT_GLOBAL:
                break;
            case Tar.TYPE_EXT_NEXT:
                break;
            default:
                break;
        }
    }

    protected void checkChecksum () throws IOException {
        // the checksum is not verified
    }


}
