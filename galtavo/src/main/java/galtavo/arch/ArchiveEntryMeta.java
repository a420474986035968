/*
 * Read-only view of one archive entry's metadata: its kind, name, permission bits, owner and
 * group, size, modification time, device and link target.
 */
package galtavo.arch;

import java.util.Date;

/**
 * The metadata of an archive entry.
 */
public interface ArchiveEntryMeta {

    public ArchiveType getType ();

    public String getName ();
    public int getMode ();
    public int getOwnerId ();
    public int getGroupId ();
    public String getOwnerName ();
    public String getGroupName ();
    public long getSize ();
    public Date getLastModification ();
    public int getDevice ();

    public String getLinked ();

}
