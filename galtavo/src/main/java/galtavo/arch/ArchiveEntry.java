package galtavo.arch;

import java.io.IOException;
import java.io.InputStream;

/**
 * An entry of an archive, with its metadata and its data.
 */
public interface ArchiveEntry {

    public ArchiveReader getArchive ();

    public ArchiveEntryMeta getMeta () throws IOException;

    /**
     * Data of this entry only; for tar it ends at the entry size.
     */
    public InputStream getData () throws IOException;

}
