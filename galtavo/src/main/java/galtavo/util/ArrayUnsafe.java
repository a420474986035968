/*
 * Reads and writes byte, short, char, int and long values at a given offset inside a byte array.
 * It uses the Unshave.theUnsafe object rather than array indexing. Each accessor first turns the
 * offset into a raw position with bytePosition, then passes that position and the array to the
 * matching get or put call.
 */
package galtavo.util;

import galtavo.misc.Unshave;

public class ArrayUnsafe {
    public static final int BYTE_OFF = Unshave.ARRAY_BYTE_BASE_OFFSET;
    public static final int BYTE_SCALE = Unshave.ARRAY_BYTE_INDEX_SCALE;
	
    /**
     * Raw position of byte index off: the base offset of byte arrays plus off times the element
     * scale. For example, off 3 gives BYTE_OFF + 3 * BYTE_SCALE. Wider accessors start at this
     * same position.
     */
    public static long bytePosition(int off) {
        return BYTE_OFF + BYTE_SCALE * off;
    }

    public static byte getByte(byte[] src, int off) {
        return Unshave.theUnsafe.getByte(src, bytePosition(off));
    }

    public static void putByte(byte[] src, int off, byte v) {
        Unshave.theUnsafe.putByte(src, bytePosition(off), v);
    }

    public static short getShort(byte[] src, int off) {
        return Unshave.theUnsafe.getShort(src, bytePosition(off));
    }

    public static void putShort(byte[] src, int off, short v) {
        Unshave.theUnsafe.putShort(src, bytePosition(off), v);
    }

    public static char getChar(byte[] src, int off) {
        return Unshave.theUnsafe.getChar(src, bytePosition(off));
    }

    public static void putChar(byte[] src, int off, char v) {
        Unshave.theUnsafe.putChar(src, bytePosition(off), v);
    }

    public static int getInt(byte[] src, int off) {
        return Unshave.theUnsafe.getInt(src, bytePosition(off));
    }

    public static void putInt(byte[] src, int off, int v) {
        Unshave.theUnsafe.putInt(src, bytePosition(off), v);
    }

    public static long getLong(byte[] src, int off) {
        return Unshave.theUnsafe.getLong(src, bytePosition(off));
    }

    public static void putLong(byte[] src, int off, long v) {
        Unshave.theUnsafe.putLong(src, bytePosition(off), v);
    }
}
