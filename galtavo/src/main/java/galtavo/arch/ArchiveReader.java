package galtavo.arch;

import java.io.IOException;

/**
 * Reads the entries of an archive one after another.
 */
public interface ArchiveReader {

    /**
     * Returns null once the archive holds no further entries.
     */
    public ArchiveEntry next () throws IOException;

    public void close () throws IOException;

}
