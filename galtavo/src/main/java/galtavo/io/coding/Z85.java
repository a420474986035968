/*
 * Base-85 coding of arbitrary bytes using the alphabet in CODESTR. Each full 4-byte group, read
 * big-endian, becomes five digits with the most significant first. A final group of r bytes (1 to
 * 3) becomes r + 1 digits, and decoding maps leftover digits back to bytes. The CODES and VALUES
 * tables are filled once in the static block and shared by the static methods, and the instance
 * methods delegate to those.
 */
package galtavo.io.coding;

import galtavo.io.Charsets;
import galtavo.lang.Bits;

public class Z85 extends Coding.UnoptimizedString {

  public static final int B1 = 85;
  public static final int B2 = B1 * B1;
  public static final int B3 = B2 * B1;
  public static final int B4 = B3 * B1;

  public static final String CODESTR =
      "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ.-:+=^!/*?&<>()[]{}@%$#";

  public static final byte[] CODES = new byte[CODESTR.length()];
  /**
   * Maps a byte value to its digit index, or to -1 for bytes not in the alphabet.
   */
  public static final byte[] VALUES = new byte[256];
  /**
   * Created last in the static block, after both tables are filled.
   */
  public static final Z85 THE;

  static {
    for (int i = 0; i < 256; i++) {
      VALUES[i] = -1;
    }
    for (int i = 0, c; i < CODESTR.length(); i++) {
      c = CODESTR.charAt(i);
      CODES[i] = (byte) c;
      VALUES[c] = (byte) i;
    }
    THE = new Z85();
  }

  public static int encodingSize(int n) {
    int b = n / 4, r = n % 4;
    // Example: 10 bytes are two full groups with a remainder of 2, so 5 * 2 + 3 = 13 digits.
    return 5 * b + (r == 0 ? 0 : (1 + r));
  }

  public static int decodingSize(int n) {
    int b = n / 5, r = n % 5;
    // Inverse of encodingSize: 13 digits give 4 * 2 + 2 = 10 bytes. A single leftover digit (r =
    // 1) counts as one byte.
    return 4 * b + (r <= 1 ? r : r - 1);
  }

  public static byte[] encode(byte[] src) {
    return encode(src, 0, src.length);
  }

  public static String encodeStr(byte[] src) {
    return encodeStr(src, 0, src.length);
  }

  public static byte[] decode(byte[] src) {
    return decode(src, 0, src.length);
  }

  public static byte[] decode(String src) {
    return decode(Charsets.ascii(src));
  }

  public static byte[] encode(byte[] src, int soff, int slen) {
    int tlen = encodingSize(slen);
    byte[] trg = new byte[tlen];
    encode(src, soff, slen, trg, 0);
    return trg;
  }

  public static String encodeStr(byte[] src, int soff, int slen) {
    return Charsets.ascii(encode(src, soff, slen));
  }

  public static byte[] decode(byte[] src, int soff, int slen) {
    int tlen = decodingSize(slen);
    byte[] trg = new byte[tlen];
    decode(src, soff, slen, trg, 0);
    return trg;
  }

  public static byte[] decode(String src, int soff, int slen) {
    return decode(src.substring(soff, soff + slen));
  }

  public static int encode(byte[] src, int soff, int slen, byte[] trg, int toff) {
    final int b = slen / 4, r = slen % 4;
    final int end = soff + 4 * b;
    int s;
    int i = soff, j = toff;
    while (i < end) {
      // The group is widened to a long by Bits.uint before dividing. Each digit is then the
      // quotient by a power of 85, taken mod 85.
      long v = Bits.uint(Bits.be32(src, i));
      trg[j + 0] = CODES[mod85(v / B4)];
      trg[j + 1] = CODES[mod85(v / B3)];
      trg[j + 2] = CODES[mod85(v / B2)];
      trg[j + 3] = CODES[mod85(v / B1)];
      trg[j + 4] = CODES[mod85(v)];
      i += 4;
      j += 5;
    }
    if (r > 0) {
      int v = Bits.be32t(src, i, r);
      s = 1;
      // The cases fall through. Digit r is written with divisor 1, then each lower digit with the
      // divisor multiplied by 85. So r = 2 fills positions 2, 1 and 0 with v, v / 85 and v / 85^2,
      // each taken mod 85.
      switch (r) {
        case 3:
          trg[j + 3] = CODES[mod85(v)];
          s *= B1;
        case 2:
          trg[j + 2] = CODES[mod85(v / s)];
          s *= B1;
        case 1:
          trg[j + 1] = CODES[mod85(v / s)];
          trg[j + 0] = CODES[mod85(v / (s * B1))];
      }
      j += (r + 1);
    }
    return j - toff;
  }

  public static int decode(byte[] src, int soff, int slen, byte[] trg, int toff) {
    final int b = slen / 5, r = slen % 5;
    final int end = soff + 5 * b;
    int v, s, w;
    int i = soff, j = toff;
    while (i < end) {
      v = B4 * VALUES[Bits.ubyte(src[i])];
      v += B3 * VALUES[Bits.ubyte(src[i + 1])];
      v += B2 * VALUES[Bits.ubyte(src[i + 2])];
      v += B1 * VALUES[Bits.ubyte(src[i + 3])];
      v += VALUES[Bits.ubyte(src[i + 4])];
      Bits.be32(trg, j, v);
      i += 5;
      j += 4;
    }
    if (r > 0) {
      v = 0;
      s = 1;
      // The cases fall through, adding digits from the last one back to src[i] with rising powers
      // of 85. For example, r = 3 gives v = d2 + 85 * d1 + 85^2 * d0.
      switch (r) {
        case 4:
          v += VALUES[Bits.ubyte(src[i + 3])];
          s *= B1;
        case 3:
          v += VALUES[Bits.ubyte(src[i + 2])] * s;
          s *= B1;
        case 2:
          v += VALUES[Bits.ubyte(src[i + 1])] * s;
          s *= B1;
        case 1:
          v += VALUES[Bits.ubyte(src[i])] * s;
      }
      // w is r - 1 but at least 1, which matches decodingSize for each remainder.
      w = Math.max(1, r - 1);
      Bits.be32t(trg, j, w, v);
      j += w;
    }
    return j - toff;
  }

  protected static int mod85(int n) {
    return n % B1;
  }

  protected static int mod85(long n) {
    return (int) (n % B1);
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
    return encode(src, soff, slen, trg, toff);
  }

  @Override
  public int from(byte[] src, int soff, int slen, byte[] trg, int toff) {
    return decode(src, soff, slen, trg, toff);
  }
}
