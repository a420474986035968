package galtavo.arch;

/**
 * Possible types of an entry on an archive.
 */
public class ArchiveType {

    /**
     * Id -1 keeps UNKNOWN apart from the known ids 0 to 7.
     */
    public static final ArchiveType UNKNOWN = new ArchiveType(-1, "unknown");
    public static final ArchiveType NORMAL = new ArchiveType(0, "file");
    public static final ArchiveType HARD_LINK = new ArchiveType(1, "hard-link");
    public static final ArchiveType SYM_LINK = new ArchiveType(2, "symbolic-link");
    public static final ArchiveType CHARACTER = new ArchiveType(3, "character-device");
    public static final ArchiveType BLOCK = new ArchiveType(4, "block-device");
    public static final ArchiveType DIRECTORY = new ArchiveType(5, "directory");
    public static final ArchiveType FIFO = new ArchiveType(6, "fifo");
    public static final ArchiveType CONTIGUOUS = new ArchiveType(7, "contiguous-file");

    public final int id;
    public final String name;

	/**
	 * Creates a new archive type.
	 *
	 * @param id A simple number that identifies the archive entry type.
	 * @param name The name of the archive entry type.
	 */
	public ArchiveType (int id, String name) {
		this.id = id;
		this.name = name;
	}

    /**
     * Retrievies the id part of this archive type.
     *
     * @return The id part of this archive type.
     */
	public int id () {
		return id;
	}

    /**
     * Retrievies the name part of this archive type.
     *
     * @return The name part of this archive type.
     */
	public String name () {
		return name;
	}

    /**
     * Equality looks at the id only, so a type built with id 0 and any name equals NORMAL.
     */
    public boolean equals (Object other) {
        return other instanceof ArchiveType
            && equals ((ArchiveType) other);
    }

    /**
     * Typed overload; null is never equal.
     */
    public boolean equals (ArchiveType other) {
        return other != null
            && id == other.id;
    }

    /**
     * Consistent with equals, which also uses only the id.
     */
    public int hashCode () {
        return id;
    }

    /**
     * Returns the name, e.g. "symbolic-link" for SYM_LINK.
     */
    public String toString () {
        return name;
    }

}
