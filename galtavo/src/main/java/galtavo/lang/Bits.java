/*
 * Static helpers for unsigned widening and for packing 16-, 24-, 32- and 64-bit integers to and
 * from byte, short, char and int pieces in little- or big-endian order. Readers mask each piece
 * through ubyte, ushort or ulint before shifting so sign bits do not leak. Array and string forms
 * delegate to the per-piece forms, and allocating writers fill a fresh array through the offset
 * writers. The `t' forms move only the low len bytes by switch fall-through. All static fields are
 * final constants.
 */
package galtavo.lang;

import java.nio.ByteOrder;

/// Note:
// Marked `unpacked' those utilities that operate on sequences of
// individual truth values.

public class Bits {

  /**
   * Masks that keep the low 8, 16 and 32 bits. INT is a long so that masking an int with it widens
   * without sign extension, e.g. -1 becomes 0xFFFFFFFF rather than -1L.
   */
  public static final int BYTE    =       0xff;
  public static final int SHORT   =     0xffff;
  public static final long INT    = 0xffff_ffffL;

  /**
   * Sign-bit masks for int and long, used by usign to flip the top bit.
   */
  public static final int  INT_SIGN  = 0x80000000;
  public static final long LONG_SIGN = 0x80000000_00000000L;

  // Unsigned data casting:

  // `byte' to unsigned `int'
  public static int  ubyte (final byte  n) { return BYTE &  n; }
  // `short' to unsigned `int'
  public static int ushort (final short n) { return SHORT & n; }
  // `int' to unsigned `long'
  public static long uint  (final int   n) { return ulint(n); }

  // `byte' to unsigned `long'
  public static long ulbyte  (final byte  n) { return (long)ubyte(n); }
  // `short' to unsigned `long'
  public static long ulshort (final short n) { return (long)ushort(n); }
  // `int' to unsigned `long'
  public static long ulint   (final int   n) { return INT & n; }

  /**
   * For byte and short, usign only widens to the unsigned value, e.g. (byte)0x80 gives 128.
   */
  public static int usign (final byte  n) { return ubyte(n); }
  public static int usign (final short n) { return ushort(n); }
  /**
   * For int and long, flipping the sign bit makes signed comparison of results match unsigned
   * comparison of inputs. usign(0) is Integer.MIN_VALUE and usign(-1) is Integer.MAX_VALUE, so 0
   * still sorts below 0xFFFFFFFF.
   */
  public static int usign (final int   n) { return n ^ INT_SIGN; }
  public static long usign (final long n) { return n ^ LONG_SIGN; }

  //  | Byte-reverse methods
  public static final ByteOrder NATIVE_BYTE_ORDER = ByteOrder.nativeOrder();
  /**
   * Fixed once at class load from the platform's native order; ISBE is its negation, so any order
   * other than little-endian counts as big.
   */
  public static final boolean ISLE = NATIVE_BYTE_ORDER == ByteOrder.LITTLE_ENDIAN;
  public static final boolean ISBE = !ISLE;

  public static short reverseBytes (final short n) { return Short.reverseBytes(n); }
  public static int reverseBytes (final int n) { return Integer.reverseBytes(n); }
  public static long reverseBytes (final long n) { return Long.reverseBytes(n); }

  /**
   * Swaps only when reverse holds, e.g. (true, 0x11223344) gives 0x44332211 and (false, n) gives n
   * unchanged.
   */
  public static short reverseBytes (final boolean reverse,final short n) {
    return reverse ? reverseBytes(n) : n;
  }
  public static int reverseBytes (final boolean reverse,final int n) {
    return reverse ? reverseBytes(n) : n;
  }
  public static long reverseBytes (final boolean reverse,final long n) {
    return reverse ? reverseBytes(n) : n;
  }

  // Bitfield thing:

    // Returns 1 if `b' is true, 0 if `b' is false.
    public static int code (final boolean b) { return b ? 1 : 0; }
    // Returns true if `code' is non-zero, false if `code' is 0.
    public static boolean bool (final int code) { return code != 0; }

    // Packs each truth value as the low bit of one byte, little-endian:
    //   byte0 holds `b0', byte1 holds `b1', byte2 holds `b2', byte3 holds `b3'.
    public static int le32Unpacked (final boolean b0,final boolean b1,
                                    final boolean b2,final boolean b3) {
        // E.g. b0 and b2 true with b1 and b3 false gives 0x00010001.
        return code(b0) |
               (code(b1) << 8)  |
               (code(b2) << 16) |
               (code(b3) << 24);
    }

    // Convenience method for `le32Unpacked': reads the four truth values
    // of `bs' starting at `off'.
    public static int le32Unpacked (final boolean[] bs,final int off) {
        // Reads bs[off] through bs[off+3], so the array needs four elements from off.
        return le32Unpacked(bs[off],bs[off+1],bs[off+2],bs[off+3]);
    }

    // Plain byte accessors:
    public static byte at (final byte[] bs,final int off) {
        // Plain indexed get and set, with no masking and no bounds check beyond the array's own.
        return bs[off];
    }
    public static void at (final byte[] bs,final int off,final byte v) {
        bs[off] = v;
    }

    public static int le16 (final byte byte0,final byte byte1) {
            // Bytes 0x34,0x12 give 0x1234. The ubyte masks matter: unmasked, byte 0x80 would widen
            // to 0xFFFFFF80 and set every high bit of the result.
            return ubyte(byte0) | (ubyte(byte1) << 8);
    }
    /**
     * Same bytes as le16 taken in the opposite order: 0x12,0x34 give 0x1234.
     */
    public static int be16 (final byte byte0,final byte byte1) {
            return (ubyte(byte0) << 8) | ubyte(byte1);
    }
    public static int le16 (final byte[] bs,final int off) {
            return le16(bs[off],bs[off+1]);
    }
    public static int be16 (final byte[] bs,final int off) {
            return be16(bs[off],bs[off+1]);
    }
    /**
     * Writes the low 16 bits of destin, low byte first; higher bits are dropped.
     */
    public static void le16 (final byte[] bs,final int off,final int destin) {
            bs[off + 0] = (byte)(destin);
            bs[off + 1] = (byte)(destin >>> 8);
    }
    public static void be16 (final byte[] bs,final int off,final int destin) {
            bs[off + 0] = (byte)(destin >>> 8);
            bs[off + 1] = (byte)(destin);
    }

    public static int le24 (final byte b0,final byte b1,
                            final byte b2) {
            // Result lies in 0..0xFFFFFF and is never negative, since bit 31 stays clear.
            return ubyte(b0) | (ubyte(b1) << 8) | (ubyte(b2) << 16);
    }
    public static int be24 (final byte b0,final byte b1,
                            final byte b2) {
            return (ubyte(b0) << 16) | (ubyte(b1) << 8) | ubyte(b2);
    }
    public static int le24 (final byte[] bs,final int off) {
            return le24(bs[off],bs[off+1],bs[off+2]);
    }
    public static int be24 (final byte[] bs,final int off) {
            return be24(bs[off],bs[off+1],bs[off+2]);
    }
    public static void le24 (final byte[] bs,final int off,final int destin) {
            bs[off + 0] = (byte)(destin);
            bs[off + 1] = (byte)(destin >>>  8);
            bs[off + 2] = (byte)(destin >>> 16);
    }
    public static void be24 (final byte[] bs,final int off,final int destin) {
            bs[off + 0] = (byte)(destin >>> 16);
            bs[off + 1] = (byte)(destin >>>  8);
            bs[off + 2] = (byte)(destin);
    }
    /**
     * Reads only len bytes by falling from the highest present case down to case 1. Len 2 over
     * 0x34,0x12 gives 0x1234, while len 0, negative or above 3 hits default and returns 0.
     */
    public static int le24t (final byte[] bs,final int off,final int len) {
            int destin = 0;
            switch (len) {
                    case 3:
                            destin |= ubyte(bs[off + 2]) << 16;
                    case 2:
                            destin |= ubyte(bs[off + 1]) << 8;
                    case 1:
                            destin |= ubyte(bs[off + 0]);
                    default:
            }
            return destin;
    }
    /**
     * Walks from the last byte backward, raising shift by 8 each step, so bs[off+len-1] is least
     * significant: len 2 over 0x12,0x34 gives 0x1234.
     */
    public static int be24t (final byte[] bs,final int off,final int len) {
            int destin = 0;
            int shift  = 0;
            switch (len) {
                    case 3:
                            destin |= ubyte(bs[off + 2]);
                        shift += 8;
                    case 2:
                            destin |= (ubyte(bs[off + 1]) << shift);
                        shift += 8;
                    case 1:
                            destin |= (ubyte(bs[off + 0]) << shift);
                    default:
            }
            return destin;
    }
    /**
     * Writes the low len bytes of origin, lowest at off; len outside 1..3 writes nothing.
     */
    public static void le24t (final byte[] bs,final int off,final int len,final int origin) {
            switch (len) {
                    case 3:
                            bs[off + 2] = (byte)(origin >>> 16);
                    case 2:
                            bs[off + 1] = (byte)(origin >>> 8);
                    case 1:
                            bs[off + 0] = (byte)origin;
                    default:
            }
    }
    /**
     * Writes origin's low byte at off+len-1 and moves left, e.g. len 2 with 0x1234 stores
     * 0x12,0x34.
     */
    public static void be24t (final byte[] bs,final int off,final int len,final int origin) {
            int shift = 0;
            switch (len) {
                    case 3:
                            bs[off + 2] = (byte)(origin);
                        shift += 8;
                    case 2:
                            bs[off + 1] = (byte)(origin >>> shift);
                        shift += 8;
                    case 1:
                            bs[off + 0] = (byte)(origin >>> shift);
                    default:
            }
    }

    public static int le32 (final byte byte0,final byte byte1,
                            final byte byte2,final byte byte3) {
        // When byte3 is 0x80 or above the int comes out negative, e.g. 0,0,0,0x80 gives
        // Integer.MIN_VALUE.
        return ubyte(byte0) | (ubyte(byte1) << 8) |
               (ubyte(byte2) << 16) | (ubyte(byte3) << 24);
    }
    /**
     * short0 supplies the low half; ushort keeps a negative short0 from filling the high half with
     * ones.
     */
    public static int le32 (final short short0,final short short1) {
        return ushort(short0) | (ushort(short1) << 16);
    }
    public static int le32 (final char char0,final char char1) {
        // chars are unsigned, so they need no mask: 0x0041,0x0042 give 0x00420041.
        return char0 | (char1 << 16);
    }
    public static int be32 (final byte byte0,final byte byte1,
                            final byte byte2,final byte byte3) {
        return (ubyte(byte0) << 24) | (ubyte(byte1) << 16) |
                     (ubyte(byte2) << 8) | ubyte(byte3);
    }
    public static int be32 (final short short0,final short short1) {
        return (ushort(short0) << 16) | ushort(short1);
    }
    public static int be32 (final char char0,final char char1) {
        return (char0 << 16) | char1;
    }
    public static int le32 (final byte[] bs,final int off) {
            return le32(bs[off],bs[off+1],bs[off+2],bs[off+3]);
    }
    public static int be32 (final byte[] bs,final int off) {
            return be32(bs[off],bs[off+1],bs[off+2],bs[off+3]);
    }
    /**
     * Truncated read of up to four bytes, low byte first; len outside 1..4 gives 0.
     */
    public static int le32t (final byte[] bs,final int off,final int len) {
        int destin = 0;
        switch (len) {
            case 4:
                destin |= ubyte(bs[off + 3]) << 24;
            case 3:
                destin |= ubyte(bs[off + 2]) << 16;
            case 2:
                destin |= ubyte(bs[off + 1]) << 8;
            case 1:
                destin |= ubyte(bs[off + 0]);
            default:
        }
        return destin;
    }
    /**
     * Like be24t with one more step: len 3 over 0x01,0x02,0x03 gives 0x010203.
     */
    public static int be32t (final byte[] bs,final int off,final int len) {
        int destin = 0;
        int shift  = 0;
        switch (len) {
            case 4:
                destin |= ubyte(bs[off + 3]);
                shift += 8;
            case 3:
                destin |= ubyte(bs[off + 2]) << shift;
                shift += 8;
            case 2:
                destin |= ubyte(bs[off + 1]) << shift;
                shift += 8;
            case 1:
                destin |= ubyte(bs[off + 0]) << shift;
            default:
        }
        return destin;
    }
    /**
     * Allocates a fresh four-byte array and fills it through the offset writer, e.g. 0x11223344
     * gives 0x44,0x33,0x22,0x11.
     */
    public static byte[] le32 (final int destin) {
            final byte[] bs = new byte[4];
            le32(bs,0,destin);
            return bs;
    }
    /**
     * Same for big-endian: 0x11223344 gives 0x11,0x22,0x33,0x44.
     */
    public static byte[] be32 (final int destin) {
            final byte[] bs = new byte[4];
            be32(bs,0,destin);
            return bs;
    }
    public static void le32 (final byte[] bs,final int off,final int destin) {
            bs[off + 0] = (byte)(destin);
            bs[off + 1] = (byte)(destin >>>  8);
            bs[off + 2] = (byte)(destin >>> 16);
            bs[off + 3] = (byte)(destin >>> 24);
    }
    public static void be32 (final byte[] bs,final int off,final int destin) {
            bs[off + 0] = (byte)(destin >>> 24);
            bs[off + 1] = (byte)(destin >>> 16);
            bs[off + 2] = (byte)(destin >>>  8);
            bs[off + 3] = (byte)(destin);
    }
    public static void le32t (final byte[] bs,final int off,final int len,final int origin) {
            switch (len) {
                    case 4:
                            bs[off + 3] = (byte)(origin >>> 24);
                    case 3:
                            bs[off + 2] = (byte)(origin >>> 16);
                    case 2:
                            bs[off + 1] = (byte)(origin >>> 8);
                    case 1:
                            bs[off + 0] = (byte)origin;
                    default:
            }
    }
    /**
     * Shifts a working copy right by 8 after each byte, so the lowest len bytes land with the
     * least significant at off+len-1; len outside 1..4 writes nothing.
     */
    public static void be32t (final byte[] bs,final int off,final int len,final int origin) {
            int nn = origin;
            switch (len) {
                    case 4:
                            bs[off + 3] = (byte)nn;
                        nn >>>= 8;
                    case 3:
                            bs[off + 2] = (byte)nn;
                        nn >>>= 8;
                    case 2:
                            bs[off + 1] = (byte)nn;
                        nn >>>= 8;
                    case 1:
                            bs[off + 0] = (byte)nn;
                    default:
            }
    }
    /**
     * Pairs bs[off] and bs[off+1], the first as the low half; the array and string variants below
     * all read two consecutive elements this way.
     */
    public static int le32 (final short[] bs,final int off) {
        return le32(bs[off],bs[off+1]);
    }
    public static int be32 (final short[] bs,final int off) {
        return be32(bs[off],bs[off+1]);
    }
    public static int le32 (final char[] bs,final int off) {
        return le32(bs[off],bs[off+1]);
    }
    public static int be32 (final char[] bs,final int off) {
        return be32(bs[off],bs[off+1]);
    }
    /**
     * Reads two chars from off, so `AB' at 0 gives 0x00420041 here and 0x00410042 through be32.
     */
    public static int le32 (final String bs,final int off) {
        return le32(bs.charAt(off),bs.charAt(off+1));
    }
    public static int be32 (final String bs,final int off) {
        return be32(bs.charAt(off),bs.charAt(off+1));
    }
    public static int le32 (final CharSequence bs,final int off) {
        return le32(bs.charAt(off),bs.charAt(off+1));
    }
    public static int be32 (final CharSequence bs,final int off) {
        return be32(bs.charAt(off),bs.charAt(off+1));
    }

    public static long le64 (final byte byte0,final byte byte1,
                             final byte byte2,final byte byte3,
                             final byte byte4,final byte byte5,
                             final byte byte6,final byte byte7) {
            // ulbyte returns a long, so shifts of 32 and above stay in 64 bits; an int shifted by
            // 32 would wrap to a shift of 0.
            return  ulbyte(byte0)       | (ulbyte(byte1) << 8)  |
                   (ulbyte(byte2) << 16) | (ulbyte(byte3) << 24) |
                   (ulbyte(byte4) << 32) | (ulbyte(byte5) << 40) |
                   (ulbyte(byte6) << 48) | (ulbyte(byte7) << 56);
    }
    public static long le64 (final short short0,final short short1,
                             final short short2,final short short3) {
            return  ulshort(short0)       | (ulshort(short1) << 16) |
                    (ulshort(short2) << 32) | (ulshort(short3) << 48);
    }
    public static long le64 (final char char0,final char char1,
                             final char char2,final char char3) {
            // char0 widens on its own, but the other chars are cast first: as ints, << 32 would
            // act as << 0 and << 48 as << 16.
            return  char0         | ((long)char1 << 16) |
                   ((long)char2 << 32) | ((long)char3 << 48);
    }
    public static long le64 (final int int0,final int int1) {
            // ulint keeps int0 from sign-extending: int0 -1 with int1 0 gives 0x00000000FFFFFFFF
            // rather than -1. The shift binds tighter than |, so only int1 moves to the high half.
            return  ulint(int0)              | ulint(int1) << 32;
    }
    public static long be64 (final byte byte0,final byte byte1,
                             final byte byte2,final byte byte3,
                             final byte byte4,final byte byte5,
                             final byte byte6,final byte byte7) {
            return  (ulbyte(byte0) << 56) | (ulbyte(byte1) << 48) |
                   (ulbyte(byte2) << 40) | (ulbyte(byte3) << 32) |
                   (ulbyte(byte4) << 24) | (ulbyte(byte5) << 16) |
                   (ulbyte(byte6) << 8)  | ulbyte(byte7);
    }
    public static long be64 (final short short0,final short short1,
                             final short short2,final short short3) {
            return  (ulshort(short0) << 48) | (ulshort(short1) << 32) |
                   (ulshort(short2) << 16) | ulshort(short3);
    }
    public static long be64 (final char char0,final char char1,
                             final char char2,final char char3) {
            return  ((long)char0 << 48) | ((long)char1 << 32) |
                   ((long)char2 << 16) | (long)char3;
    }
    public static long be64 (final int int0,final int int1) {
            // int0 forms the high half, e.g. 1,2 gives 0x0000000100000002.
            return  (ulint(int0) << 32) | ulint(int1);
    }
    public static long le64 (final byte[] bs,final int off) {
            return le64(bs[off],bs[off+1],bs[off+2],bs[off+3],
                bs[off+4],bs[off+5],bs[off+6],bs[off+7]);
    }
    public static long be64 (final byte[] bs,final int off) {
            return be64(bs[off],bs[off+1],bs[off+2],bs[off+3],
                bs[off+4],bs[off+5],bs[off+6],bs[off+7]);
    }
    /**
     * Truncated read of up to eight bytes, low first; len 3 over 0x01,0x02,0x03 gives 0x030201,
     * and len outside 1..8 gives 0.
     */
    public static long le64t (final byte[] bs,final int off,final int len) {
            long destin = 0L;
            switch (len) {
                    case 8:
                            destin |= ulbyte(bs[off + 7]) << 56;
                    case 7:
                            destin |= ulbyte(bs[off + 6]) << 48;
                    case 6:
                            destin |= ulbyte(bs[off + 5]) << 40;
                    case 5:
                            destin |= ulbyte(bs[off + 4]) << 32;
                    case 4:
                            destin |= ulbyte(bs[off + 3]) << 24;
                    case 3:
                            destin |= ulbyte(bs[off + 2]) << 16;
                    case 2:
                            destin |= ulbyte(bs[off + 1]) << 8;
                    case 1:
                            destin |= ulbyte(bs[off + 0]);
                    default:
            }
            return destin;
    }
    /**
     * Starts at bs[off+len-1] with shift 0 and moves left. ulbyte yields a long, so shifts up to
     * 56 keep every bit, e.g. len 2 over 0x12,0x34 gives 0x1234.
     */
    public static long be64t (final byte[] bs,final int off,final int len) {
            long destin  = 0L;
            long shift = 0L;
            switch (len) {
                    case 8:
                            destin |= ulbyte(bs[off + 7]);
                        shift += 8L;
                    case 7:
                            destin |= ulbyte(bs[off + 6]) << shift;
                        shift += 8L;
                    case 6:
                            destin |= ulbyte(bs[off + 5]) << shift;
                        shift += 8L;
                    case 5:
                            destin |= ulbyte(bs[off + 4]) << shift;
                        shift += 8L;
                    case 4:
                            destin |= ulbyte(bs[off + 3]) << shift;
                        shift += 8L;
                    case 3:
                            destin |= ulbyte(bs[off + 2]) << shift;
                        shift += 8L;
                    case 2:
                            destin |= ulbyte(bs[off + 1]) << shift;
                        shift += 8L;
                    case 1:
                            destin |= ulbyte(bs[off + 0]) << shift;
                    default:
            }
            return destin;
    }
    /**
     * Fresh eight-byte array filled low byte first through the offset writer.
     */
    public static byte[] le64 (final long destin) {
            final byte[] bs = new byte[8];
            le64(bs,0,destin);
            return bs;
    }
    public static byte[] be64 (final long destin) {
            final byte[] bs = new byte[8];
            be64(bs,0,destin);
            return bs;
    }
    /**
     * Writes all eight bytes, lowest at off; each cast keeps only the low 8 bits of the shifted
     * value.
     */
    public static void le64 (final byte[] bs,final int off,final long destin) {
            bs[off + 0] = (byte)(destin);
            bs[off + 1] = (byte)(destin >>>  8);
            bs[off + 2] = (byte)(destin >>> 16);
            bs[off + 3] = (byte)(destin >>> 24);
            bs[off + 4] = (byte)(destin >>> 32);
            bs[off + 5] = (byte)(destin >>> 40);
            bs[off + 6] = (byte)(destin >>> 48);
            bs[off + 7] = (byte)(destin >>> 56);
    }
    public static void be64 (final byte[] bs,final int off,final long destin) {
            bs[off + 0] = (byte)(destin >>> 56);
            bs[off + 1] = (byte)(destin >>> 48);
            bs[off + 2] = (byte)(destin >>> 40);
            bs[off + 3] = (byte)(destin >>> 32);
            bs[off + 4] = (byte)(destin >>> 24);
            bs[off + 5] = (byte)(destin >>> 16);
            bs[off + 6] = (byte)(destin >>> 8);
            bs[off + 7] = (byte)(destin);
    }
    /**
     * Writes the low len bytes of origin, lowest at off; len outside 1..8 leaves bs untouched.
     */
    public static void le64t (final byte[] bs,final int off,final int len,final long origin) {
            switch (len) {
                    case 8:
                            bs[off + 7] = (byte)(origin >>> 56);
                    case 7:
                            bs[off + 6] = (byte)(origin >>> 48);
                    case 6:
                            bs[off + 5] = (byte)(origin >>> 40);
                    case 5:
                            bs[off + 4] = (byte)(origin >>> 32);
                    case 4:
                            bs[off + 3] = (byte)(origin >>> 24);
                    case 3:
                            bs[off + 2] = (byte)(origin >>> 16);
                    case 2:
                            bs[off + 1] = (byte)(origin >>> 8);
                    case 1:
                            bs[off + 0] = (byte)origin;
                    default:
            }
    }
    /**
     * The working copy loses 8 bits per stored byte, so the lowest len bytes of origin end up
     * big-endian in bs[off..off+len-1]; e.g. len 3 with 0x010203 stores 0x01,0x02,0x03.
     */
    public static void be64t (final byte[] bs,final int off,final int len,final long origin) {
            long nn = origin;
            switch (len) {
                    case 8:
                            bs[off + 7] = (byte)nn;
                        nn >>>= 8;
                    case 7:
                            bs[off + 6] = (byte)nn;
                        nn >>>= 8;
                    case 6:
                            bs[off + 5] = (byte)nn;
                        nn >>>= 8;
                    case 5:
                            bs[off + 4] = (byte)nn;
                        nn >>>= 8;
                    case 4:
                            bs[off + 3] = (byte)nn;
                        nn >>>= 8;
                    case 3:
                            bs[off + 2] = (byte)nn;
                        nn >>>= 8;
                    case 2:
                            bs[off + 1] = (byte)nn;
                        nn >>>= 8;
                    case 1:
                            bs[off + 0] = (byte)nn;
                    default:
            }
    }
}
