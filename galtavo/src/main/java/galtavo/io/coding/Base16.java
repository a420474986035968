/*
 * Converts bytes to hexadecimal text and back, two digits per byte with the high nibble first. The
 * static methods do the work on arrays and strings at given offsets. The LOWER and UPPER instances
 * run the same routines through Coding with a fixed digit table, so the inherited allocating and
 * String methods reach them through toSize, fromSize, to and from. Decoding ORs every decoded
 * value together and checks that the result is not negative only after the whole input is written,
 * so a bad digit throws once the target has already been filled.
 */
package galtavo.io.coding;

import galtavo.io.Charsets;
import galtavo.lang.Bits;
import galtavo.lang.Hex;
import galtavo.lang.MathTrait;

public class Base16 extends Coding.UnoptimizedString {
    public static final byte[] LCODES = Hex.LDIGITS;
    public static final byte[] UCODES = Hex.UDIGITS;
    
    public static int decode1(byte[] src, int i) {
        return Hex.value(src[i], src[i+1]);
    }
    
    public static int decode1(String str, int i) {
        return Hex.value(str.charAt(i), str.charAt(i + 1));
    }
    
    /**
     * Callers OR every Hex.value result into all, so one negative value anywhere leaves all
     * negative and this throws, naming the slice as ASCII text.
     */
    protected static void checkOnlyHex(int all, byte[] src, int off, int len) {
        if (all < 0) someNonHex(Charsets.ascii(src, off, len));
    }
    
    protected static void checkOnlyHex(int all, String src) {
        if (all < 0) someNonHex(src);
    }
    
    protected static void someNonHex(String src) {
        throw new IllegalArgumentException("Some non hex digit in " + src);
    }
    
    /**
     * Default table for the static overloads that take none; it is the same table UPPER uses.
     */
    public static final byte[] CODES = UCODES;
    
    /**
     * Only the low four bits select the digit, so a whole byte or the byte shifted right by 4
     * needs no further mask.
     */
    public static byte code(byte[] CODES, int c) {
        return CODES[c&0x0f];
    }
    
    public static void encode1(byte[] trg, int i, int c) {
        encode1(trg, i, CODES, c);
    }
    
    /**
     * For c = 0xAB this writes CODES[10] at i and CODES[11] at i+1.
     */
    public static void encode1(byte[] trg, int i, byte[] CODES, int c) {
        trg[i]   = code(CODES, c >>> 4);
        trg[i+1] = code(CODES, c);
    }
    
    public static int encodingSize(int n) {
        return n * 2;
    }
    
    /**
     * Decoding writes one byte per digit pair plus one for a lone last digit, so 5 digits need 3
     * bytes.
     */
    public static int decodingSize(int n) {
        return MathTrait.cdiv(n, 2);
    }
    
    public static byte[] encode(byte[] src) {
        return encode(CODES, src);
    }
    
    public static String encodeStr(byte[] src) {
        return encodeStr(CODES, src);
    }
    
    public static byte[] encode(byte[] CODES, byte[] src) {
        return encode(CODES, src, 0, src.length);
    }
    
    public static String encodeStr(byte[] CODES, byte[] src) {
        return encodeStr(CODES, src, 0, src.length);
    }
    
    public static byte[] encode(byte[] src, int soff, int slen) {
        return encode(CODES, src, soff, slen);
    }
    
    public static String encodeStr(byte[] src, int soff, int slen) {
        return encodeStr(CODES, src, soff, slen);
    }
    
    public static byte[] encode(byte[] CODES, byte[] src, int soff, int slen) {
        int tlen = encodingSize(slen);
        byte[] trg = new byte[tlen];
        encode(CODES, trg, 0, src, soff, slen);
        return trg;
    }
    
    public static String encodeStr(byte[] CODES, byte[] src, int soff, int slen) {
        return Charsets.ascii(encode(CODES, src, soff, slen));
    }
    
    /**
     * Writes 2*slen digits from toff and returns that count; trg must have room for all of them.
     */
    public static int encode(byte[] CODES,
            byte[] trg, int toff,
            byte[] src, int soff, int slen) {
        int end = soff + slen;
        int i, j;
        for (i = soff, j = toff; i < end; ++i, j += 2) {
            encode1(trg, j, CODES, Bits.ubyte(src[i]));
        }
        return j - toff;
    }

    public static byte[] decode(String src) {
        byte[] trg = new byte[decodingSize(src.length())];
        decode(trg, 0, src);
        return trg;
    }
    
    public static int decode(byte[] trg, int off, String src) {
        int len1 = src.length() - 1;
        int all = 0;
        int i, j;
        for (i = 0, j = off; i < len1; i += 2, ++j) {
            int v = decode1(src, i);
            all |= v;
            trg[j] = (byte) v;
        }
        // len1 is even exactly when the length is odd. The empty string gives -1 and skips this.
        // The lone last digit is decoded with '0' as its partner.
        if ((len1 & 1) == 0) {
            int v = Hex.value('0', src.charAt(i));
            all |= v;
            trg[j++] = (byte) v;
        }
        checkOnlyHex(all, src);
        return j - off;
    }
    
    public static byte[] decode(byte[] src) {
        return decode(src, 0, src.length);
    }
    
    public static byte[] decode(byte[] src, int off, int len) {
        byte[] trg = new byte[decodingSize(len)];
        decode(trg, 0, src, off, len);
        return trg;
    }
    
    /**
     * Same scheme as the String decode: tlen whole pairs, then an odd last digit paired with '0',
     * so slen 5 writes 3 bytes. Returns the bytes written, and the non-hex check runs only after
     * trg is filled.
     */
    public static int decode(byte[] trg, int toff,
            byte[] src, int soff, int slen) {
        int tlen = slen >>> 1;
        int all = 0;
        int i = 0;
        for (; i < tlen; ++i) {
            int v = decode1(src, soff + (i << 1));
            all |= v;
            trg[toff + i] = (byte) v;
        }
        if ((slen & 1) != 0) {
            int v = Hex.value((byte) '0', src[soff + (i << 1)]);
            all |= v;
            trg[toff + i] = (byte) v;
            ++i;
        }
        checkOnlyHex(all, src, soff, slen);
        return i;
    }
    
    /**
     * These need LCODES and UCODES to be set already, which holds because static fields initialize
     * in declaration order.
     */
    public static final Base16 LOWER = new Base16(LCODES);
    public static final Base16 UPPER = new Base16(UCODES);
    
    /**
     * Table this instance encodes with; the constructor stores it as passed, not copied.
     */
    protected final byte[] codes;
    
    public Base16(byte[] codes) {
        this.codes = codes;
    }
    
    @Override
    public int toSize(int n) {
        return encodingSize(n);
    }
    
    @Override
    public int fromSize(int n) {
        return decodingSize(n);
    }

    @Override
    public int to(byte[] src, int soff, int slen, byte[] trg, int toff) {
        return encode(codes, trg, toff, src, soff, slen);
    }
    
    @Override
    public int from(byte[] src, int soff, int slen, byte[] trg, int toff) {
        return decode(trg, toff, src, soff, slen);
    }
    
}
