/*
 * Describes the 512-byte tar header block and decodes its fields. Each header field has an offset
 * and a length constant, and the helpers take the header array plus those two numbers. Text fields
 * are read as NUL-ended Latin-1, numbers as octal, and times as seconds. Entry-type bytes map to
 * ArchiveType constants, and a zero byte counts as a normal file.
 */
package galtavo.arch.tar;

import java.util.Date;

import galtavo.arch.ArchiveType;
import galtavo.io.Charsets;
import galtavo.lang.CharTrait;
import galtavo.util.ArrayTrait;

/**
 * More or less a specification of the TAR archive: header field
 * offsets and lengths, entry types and field decoding helpers.
 */
public class Tar {

    /**
     * Headers and the padded entry data both come in blocks of this size, and every field below
     * fits inside one block; the last field ends at 345 + 155 = 500.
     */
    public static final int BLOCK_SIZE = 512;

    // 100 X 0
    public static final int OFF_FILE_NAME = 0;
    public static final int LEN_FILE_NAME = 100;
    // 008 x 100
    public static final int OFF_MODE = 100;
    public static final int LEN_MODE = 8;
    // 008 x 108
    public static final int OFF_OWNER_ID = 108;
    public static final int LEN_OWNER_ID = 8;
    // 008 x 116
    public static final int OFF_GROUP_ID = 116;
    public static final int LEN_GROUP_ID = 8;
    // 012 x 124
    public static final int OFF_SIZE = 124;
    public static final int LEN_SIZE = 12;
    // 012 x 136
    public static final int OFF_LAST_MODIFICATION = 136;
    public static final int LEN_LAST_MODIFICATION = 12;
    // 008 x 148
    public static final int OFF_CHECKSUM = 148;
    public static final int LEN_CHECKSUM = 8;
    // 001 x 156
    public static final int OFF_TYPE = 156;
    public static final int LEN_TYPE = 1;
    // 100 X 157
    public static final int OFF_LINKED = 157;
    public static final int LEN_LINKED = 100;

    // 006 X 257
    public static final int OFF_USTAR = 257;
    /**
     * Compared with USTAR by isUstar. The sixth byte can hold a NUL or space after the five
     * letters, and asciiz drops it.
     */
    public static final int LEN_USTAR = 6;
    // 002 X 263
    public static final int OFF_USTAR_VERSION = 263;
    public static final int LEN_USTAR_VERSION = 2;
    // 032 x 265
    public static final int OFF_OWNER_NAME = 265;
    public static final int LEN_OWNER_NAME = 32;
    // 032 x 297
    public static final int OFF_GROUP_NAME = 297;
    public static final int LEN_GROUP_NAME = 32;
    // 008 x 329
    public static final int OFF_DEVICE_MAJOR = 329;
    public static final int LEN_DEVICE_MAJOR = 8;
    // 008 x 337
    public static final int OFF_DEVICE_MINOR = 337;
    public static final int LEN_DEVICE_MINOR = 8;
    // 155 X 345
    public static final int OFF_FILENAME_PREFIX = 345;
    public static final int LEN_FILENAME_PREFIX = 155;


    public static final int TYPE_NORMAL = 0x30;
    public static final int TYPE_HARD_LINK = 0x31;
    public static final int TYPE_SYM_LINK = 0x32;
    public static final int TYPE_CHARACTER= 0x33;
    public static final int TYPE_BLOCK = 0x34;
    public static final int TYPE_DIRECTORY = 0x35;
    public static final int TYPE_FIFO = 0x36;
    public static final int TYPE_CONTIGUOUS_FILE = 0x37;

    // extension header types
    public static final int TYPE_EXT_GLOBAL = 0x67;
    /**
     * The type bytes above are the ASCII digits '0' to '7'; 0x67 is 'g' and 0x78 is 'x'.
     * completedHeader rejects both, so their data is skipped instead of becoming an entry.
     */
    public static final int TYPE_EXT_NEXT = 0x78;

    public static final String USTAR = "ustar";



    public static int type (byte[] header) {
        return type (header, OFF_TYPE);
    }

    /**
     * The 0xff mask keeps a byte above 127 in the range 128..255, instead of a negative int that
     * would match no constant.
     */
    public static int type (byte[] header, int off) {
        return (header[off] & 0xff);
    }

    public static boolean isLink (int type) {
        return type == TYPE_HARD_LINK
            || type == TYPE_SYM_LINK;
    }

    /**
     * True for a zero byte or any digit type; archiveType maps these to a known kind, and each is
     * turned into an entry.
     */
    public static boolean completedHeader (int type) {
        return type == 0
            || (TYPE_NORMAL <= type
                    && type <= TYPE_CONTIGUOUS_FILE);
    }


    public static ArchiveType archiveType (int type) {
        switch (type) {
            case TYPE_NORMAL:
            case 0:
                return ArchiveType.NORMAL;
            case TYPE_HARD_LINK:
                return ArchiveType.HARD_LINK;
            case TYPE_SYM_LINK:
                return ArchiveType.SYM_LINK;
            case TYPE_DIRECTORY:
                return ArchiveType.DIRECTORY;
            case TYPE_CHARACTER:
                return ArchiveType.CHARACTER;
            case TYPE_BLOCK:
                return ArchiveType.BLOCK;
            case TYPE_FIFO:
                return ArchiveType.FIFO;
            case TYPE_CONTIGUOUS_FILE:
                return ArchiveType.CONTIGUOUS;
            default:
                return ArchiveType.UNKNOWN;
        }
    }

    public static boolean isUstar (byte[] header, int off) {
        return USTAR.equals (asciiz (header, off, LEN_USTAR));
    }

    public static boolean isEmptyBlock (byte[] block) {
        return isEmptyBlock (block, 0, block.length);
    }

    public static boolean isEmptyBlock (byte[] block, int off, int len) {
        return ArrayTrait.isAll ((byte) 0, block, off, len);
    }

    /**
     * Stops at the first NUL or after maxLen bytes, decodes one char per byte and trims
     * whitespace; "root" plus NULs in a 32-byte field gives "root", and a field with no NUL is
     * read whole.
     */
    public static String asciiz (byte[] b, int off, int maxLen) {
        int i = 0;

        while (i < maxLen && b[off + i] != '\0')
            i += 1;

        return new String (b, off, i, Charsets.LATIN1).trim ();
    }

    /**
     * The cast wraps values above Integer.MAX_VALUE; an 8-byte octal field holds at most 16777215,
     * which fits.
     */
    public static int intz (byte[] b, int off, int len) {
        return (int) longz (b, off, len);
    }


    public static long longz (byte[] b, int off, int len) {
        // a set high bit on the first byte marks the base-256 encoding
        return (b[off] & 0x80) == 0
            ? octalz (b, off, len)
            : base256 (b, off, len);
    }

    /**
     * Stops at the first byte CharTrait.is8 rejects, so a leading space or NUL gives 0; "0000644 "
     * gives 420 and "00000001750" gives 1000.
     */
    public static long octalz (byte[] b, int off, int len) {
        long n = 0;

        for (int i = 0; i < len && CharTrait.is8 (b[off + i]); i++)
            n = (n * 8) + CharTrait.value8 (b[off + i]);

        return n;
    }


    public static long base256 (byte[] b, int off, int len) {
        throw new UnsupportedOperationException ("TODO: base256 number encoding");
    }


    /**
     * Converts an epoch absolute time (in seconds) read in octal on the tar file to a millisecond based one.
     *
     * @param b The value.
     * @param off
     * @param len
     *
     * @return The Date encoding the timestamp.
     */
    public static Date epochz (byte[] b, int off, int len) {
        // Converts seconds to milliseconds; octal 12 is 10 s, giving a Date 10000 ms after the
        // epoch.
        return new Date (longz (b, off, len) * 1000);
    }

}
