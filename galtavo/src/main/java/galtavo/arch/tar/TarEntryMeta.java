package galtavo.arch.tar;

import java.util.Date;

import galtavo.arch.ArchiveEntryMeta;
import galtavo.arch.ArchiveType;

/**
 * All the metadata information that can be obtained from
 * a tar entry.
 * <p>
 * So, this class mostly just holds the header info.
 */
public class TarEntryMeta implements ArchiveEntryMeta {

    /**
     * -1 and null mark fields the header did not provide; ustar-only fields stay so for plain
     * POSIX headers.
     */
    protected int type = -1;
    protected String name = null;
    protected int mode = -1;
    protected int ownerId = -1;
    protected int groupId = -1;
    protected String ownerName = null;
    protected String groupName = null;
    protected long size = -1;
    protected Date lastModification = null;
    protected int deviceMajor = -1;
    protected int deviceMinor = -1;

    protected String linked = null;


    /**
     * Parses and fills this <code>TarEntryMeta</code> from a normal
     * POSIX header (a 512 bytes block).
     * <p>
     * The two last arguments are redundant, but its practical to
     * keep the common usage approach on the galtavo code line. It
     * will be checked that the given array has the correct header
     * length.
     *
     * @param header The array where the entry tar header is in.
     * @param off The offset where the header effectively starts.
     * @param len The length was considered for the header.
     *
     * @return This object.
     */
    public TarEntryMeta fromNormalPosixHeader (byte[] header, int off, int len) {
        // Only len is checked; off plus 512 must still lie within header.
        if (len < Tar.BLOCK_SIZE) {
            String msg = "Header too short (given size " + len +", but expected "+ Tar.BLOCK_SIZE;
            throw new IllegalArgumentException (msg);
        }

        // Read first, since the link check below depends on it.
        this.type = Tar.type (header, off + Tar.OFF_TYPE);
        this.name = Tar.asciiz (header, off + Tar.OFF_FILE_NAME, Tar.LEN_FILE_NAME);
        this.mode = Tar.intz (header, off + Tar.OFF_MODE, Tar.LEN_MODE);
        this.ownerId = Tar.intz (header, off + Tar.OFF_OWNER_ID, Tar.LEN_OWNER_ID);
        this.groupId = Tar.intz (header, off + Tar.OFF_GROUP_ID, Tar.LEN_GROUP_ID);
        // A long, since the 12-byte field can hold 12 octal digits, up to 68719476735.
        this.size = Tar.longz (header, off + Tar.OFF_SIZE, Tar.LEN_SIZE);
        this.lastModification = Tar.epochz (header, off + Tar.OFF_LAST_MODIFICATION, Tar.LEN_LAST_MODIFICATION);


        // Fields are only set, never cleared, so reusing this object keeps linked and ustar values
        // from an earlier header.
        if (Tar.isLink (type)) {
            this.linked = Tar.asciiz (header, off + Tar.OFF_LINKED, Tar.LEN_LINKED);
        }

        // Owner and group names and device numbers exist only in ustar headers.
        if (Tar.isUstar (header, off + Tar.OFF_USTAR)) {
            this.ownerName = Tar.asciiz (header, off + Tar.OFF_OWNER_NAME, Tar.LEN_OWNER_NAME);
            this.groupName = Tar.asciiz (header, off + Tar.OFF_GROUP_NAME, Tar.LEN_GROUP_NAME);

            this.deviceMajor = Tar.intz (header, off + Tar.OFF_DEVICE_MAJOR, Tar.LEN_DEVICE_MAJOR);
            this.deviceMinor = Tar.intz (header, off + Tar.OFF_DEVICE_MINOR, Tar.LEN_DEVICE_MINOR);
        }

        return this; // For optional chains
    }


    public ArchiveType getType () {
        // Mapped on each call; unlisted type bytes give UNKNOWN.
        return Tar.archiveType (type);
    }

    public String getName () {
        return this.name;
    }

    public int getMode () {
        return this.mode;
    }

    public int getOwnerId () {
        return this.ownerId;
    }

    public int getGroupId () {
        return this.groupId;
    }

    public String getOwnerName () {
        return this.ownerName;
    }

    public String getGroupName () {
        return this.groupName;
    }

    public long getSize () {
        return this.size;
    }

    public Date getLastModification () {
        return this.lastModification;
    }

    public int getDevice () {
        // Major goes in the high bits: major 8 and minor 1 give 524289; minors above 0xffff
        // overlap the major.
        return (deviceMajor != -1 && deviceMinor != -1)
            ? (deviceMajor << 16 | deviceMinor)
            : -1;
    }

    public String getLinked () {
        return this.linked;
    }


    public String toString () {
        StringBuilder sb = new StringBuilder ();

        sb.append ("TarEntryMeta[");

        // Prints the raw type byte value, e.g. 48 for a normal file, not the ArchiveType name.
        sb
            .append ("type: ").append (this.type)
            .append (", name: ").append (this.name)
            .append (", mode: ").append (this.mode)
            .append (", owner: ").append (this.ownerId);

        if (this.ownerName != null) {
            sb.append ('/').append (this.ownerName);
        }

        sb.append (", group id: ").append (this.groupId);

        if (this.groupName != null) {
            sb.append ('/').append (this.groupName);
        }

        sb
            .append (", size: ").append (this.size)
            .append (", last modification: ").append (this.lastModification)
            .append (", device: ").append (this.deviceMajor).append ('/').append (this.deviceMinor);

        if (this.linked != null) {
            sb.append (", linked: ").append (this.linked);
        }

        return sb
            .append (']')
            .toString ();
    }

}
