/*
 * Escapes raw bytes into the body of a JSON string and unescapes them again. Encoding passes each
 * byte through escape(): quote and backslash become backslash pairs, bytes 0x00 to 0x1f take their
 * sequence from controlSeqs, and any other byte is copied as it is. toSize sums escapedSize()
 * under the same rules, so a target can be sized before calling to(). Decoding reverses the
 * two-byte and six-byte backslash forms. In strict mode it rejects any byte whose encoded width
 * differs from what escape() would have produced. The factories differ only in which control bytes
 * get a sequence.
 */
package galtavo.io.coding;

import java.util.Arrays;

import galtavo.io.Charsets;
import galtavo.lang.Bits;
import galtavo.lang.ByteScanException;
import galtavo.lang.Hex;
import galtavo.util.ArrayTrait;

public class JSONStrCoding extends Coding.UnoptimizedString {

  protected static final byte ESC = 0x5c, U = 0x75, ZERO = 0x30;
  /**
   * Indexed by control byte 0x00 to 0x1f. A null entry means that byte is written unescaped.
   */
  protected static final byte[][] DEFAULT_CONTROL_SEQS;

  static {
    // Five control bytes get the short letter forms. Every other byte below 0x20 falls back to the
    // six-byte backslash-u form, so the default table has no null entry.
    final byte[][] cs = new byte[0x20][];
    cs[0x08] = shortEscapeSeq('b');
    cs[0x09] = shortEscapeSeq('t');
    cs[0x0a] = shortEscapeSeq('n');
    cs[0x0c] = shortEscapeSeq('f');
    cs[0x0d] = shortEscapeSeq('r');
    for (byte b = 0; b < 0x20; b++) {
      if (cs[b] == null) {
        cs[b] = longEscapeSeq(b);
      }
    }
    DEFAULT_CONTROL_SEQS = cs;
  }

  public static JSONStrCoding standard(boolean strict) {
    return new JSONStrCoding(strict, DEFAULT_CONTROL_SEQS);
  }

  /**
   * Starts from an all-null table and copies default sequences only for the listed bytes. Bytes
   * outside 0x00 to 0x1f are ignored, so escaping(false, (byte) 0x0a) escapes newline and no other
   * control byte.
   */
  public static JSONStrCoding escaping(boolean strict, byte... ctrlchars) {
    final byte[][] ctrlseqs = new byte[0x20][];
    for (byte b : ctrlchars) {
      if (b >= 0 && b < 0x20) {
        ctrlseqs[b] = DEFAULT_CONTROL_SEQS[b];
      }
    }
    return new JSONStrCoding(strict, ctrlseqs);
  }

  /**
   * With no arguments this returns the standard coding, which shares DEFAULT_CONTROL_SEQS.
   * Otherwise it clears the listed entries in the table returned by ArrayTrait.copyOf, so those
   * control bytes pass through raw.
   */
  public static JSONStrCoding notEscaping(boolean strict, byte... ctrlchars) {
    if (ctrlchars.length == 0) {
      return standard(strict);
    }
    final byte[][] ctrlseqs = ArrayTrait.copyOf(DEFAULT_CONTROL_SEQS);
    for (byte b : ctrlchars) {
      if (b >= 0 && b < 0x20) {
        ctrlseqs[b] = null;
      }
    }
    return new JSONStrCoding(strict, ctrlseqs);
  }

  protected final boolean strict;
  protected final byte[][] controlSeqs;

  protected JSONStrCoding(boolean strict, byte[][] controlSeqs) {
    this.strict = strict;
    this.controlSeqs = controlSeqs;
  }

  @Override
  public int to(byte[] src, int soff, int slen, byte[] trg, int toff) {
    int send = soff + slen;
    int ti = toff;
    for (int si = soff; si < send; si++) {
      ti += escape(src[si], trg, ti);
    }
    return ti - toff;
  }

  @Override
  public int toSize(byte[] src, int soff, int slen) {
    final int send = soff + slen;
    int s = 0;
    for (int i = soff; i < send; i++) {
      s += escapedSize(src[i]);
    }
    return s;
  }

  @Override
  public int from(byte[] src, int soff, int slen, byte[] trg, int toff) {
    final int send = soff + slen;
    int escsize;
    byte b0, b1, unesc;
    int ti = toff;
    // si advances by the width of the escape just read, while ti advances by one, since every
    // escape decodes to exactly one byte. A lone backslash in the last position is copied as a
    // plain byte.
    for (int si = soff; si < send; si += escsize, ti++) {
      b0 = src[si];
      if (b0 == ESC && si < send - 1) {
        b1 = src[si + 1];
        if (b1 == JSONStrCoding.U) {
          unesc = hexunescape(si, src, soff, slen);
          escsize = 6;
        } else {
          unesc = shortunescape(si, src, soff, slen);
          escsize = 2;
        }
      } else {
        unesc = b0;
        escsize = 1;
      }
      // Example: a backslash followed by '/' decodes to '/' with escsize 2, but escapedSize('/')
      // is 1, so strict mode throws. The same applies to a raw control byte that the table
      // escapes, and to a trailing lone backslash.
      if (strict && escapedSize(unesc) != escsize) {
        throw ByteScanException.fast("Invalid json in strict mode", src, soff, si, soff + slen);
      }
      trg[ti] = unesc;
    }
    return ti - toff;
  }

  @Override
  public int fromSize(byte[] src, int soff, int slen) {
    int len = slen;
    final int end = soff + slen;
    // Subtracts the extra width of each escape: a six-byte form removes 5 and a two-byte form
    // removes 1. Math.min caps the width at the bytes left, so a truncated escape at the end is
    // not over-subtracted. Example: 'a', backslash, 'n' gives 3 - 1 = 2.
    for (int i = soff, escsize; i < end - 1; i += escsize) {
      escsize = (src[i] == ESC) ? ((src[i + 1] == U) ? 6 : 2) : 1;
      len -= Math.min(escsize, end - i) - 1;
    }
    return len;
  }

  @Override
  public int fromSize(String src, int soff, int slen) {
    // soff and slen are char positions in the String, while the measured bytes are its UTF-8
    // encoding.
    return fromSize(Charsets.utf8(src.substring(soff, soff + slen)));
  }

  @Override
  public int toSize(int n) {
    // Worst case: every byte needs a six-byte escape.
    return 6 * n;
  }

  @Override
  public int fromSize(int n) {
    // Every escape decodes to a single byte, so the decoded length never exceeds the input length.
    return n;
  }

  protected int escape(byte b, byte[] trg, int toff) {
    return isControl(b) ? escapeControl(b, trg, toff) : escapeNonControl(b, trg, toff);
  }

  protected int escapedSize(byte b) {
    return isControl(b) ? escapedControlSize(b) : escapedNonControlSize(b);
  }

  /**
   * Bytes 0x80 and up are negative in Java, so they are not control bytes and escapeNonControl
   * copies them unchanged.
   */
  protected static boolean isControl(byte b) {
    return (b >= 0) && (b < 0x20);
  }

  protected static int escapeNonControl(byte b, byte[] trg, int toff) {
    return b == '"' ? addShortEscape('"', trg, toff)
        : (b == ESC ? addShortEscape('\\', trg, toff) : add(b, trg, toff));
  }

  protected static int escapedNonControlSize(byte b) {
    return (b == '"' || b == ESC) ? 2 : 1;
  }

  protected int escapeControl(byte b, byte[] trg, int toff) {
    byte[] esc = controlSeqs[b];
    if (esc == null) {
      return add(b, trg, toff);
    }
    System.arraycopy(esc, 0, trg, toff, esc.length);
    return esc.length;
  }

  protected int escapedControlSize(byte b) {
    byte[] esc = controlSeqs[b];
    return esc == null ? 1 : esc.length;
  }

  /**
   * Accepts only two '0' digits followed by two hex digits, so values stay within 0x00 to 0xff. A
   * negative result from Hex.value counts as invalid.
   */
  protected byte hexunescape(int i, byte[] src, int soff, int slen) {
    if (i + 5 >= soff + slen) {
      throw ByteScanException.fast("Invalid json escaping", src, soff, i, soff + slen);
    }
    if (src[i + 2] != ZERO || src[i + 3] != ZERO) {
      throw ByteScanException.fast("Invalid json escaping", src, soff, i, soff + slen);
    }
    int b = Hex.value(src[i + 4], src[i + 5]);
    if (b < 0) {
      throw ByteScanException.fast("Invalid json encoding", src, soff, i, soff + slen);
    }
    return (byte) b;
  }

  /**
   * Maps the five letter escapes back to their control bytes. Any other following byte, such as a
   * quote or backslash, decodes to itself.
   */
  protected byte shortunescape(int i, byte[] src, int soff, int slen) {
    if (i + 1 >= soff + slen) {
      throw ByteScanException.fast("Invalid json escaping", src, soff, i, soff + slen);
    }
    byte b = src[i + 1];
    return 'n' == b ? (byte) 0x0a : 'r' == b ? (byte) 0x0d : 't' == b ? (byte) 0x09
        : 'b' == b ? (byte) 0x08 : 'f' == b ? (byte) 0x0c : b;
  }

  public boolean isStrict() {
    return strict;
  }

  /**
   * Returns the control bytes that have a sequence, in ascending order. The first pass counts them
   * to size the result.
   */
  public byte[] escaping() {
    int l = 0;
    for (byte[] b : controlSeqs) {
      if (b != null) {
        l++;
      }
    }
    final byte[] escaping = new byte[l];
    for (byte b = 0, i = 0; b < controlSeqs.length; b++) {
      if (controlSeqs[b] != null) {
        escaping[i++] = b;
      }
    }
    return escaping;
  }

  @Override
  public String toString() {
    return "JSONStrCoding[strict=" + strict + ", escaping=" + Arrays.toString(escaping()) + "]";
  }

  protected static byte[] shortEscapeSeq(char c) {
    byte[] seq = new byte[2];
    addShortEscape(c, seq, 0);
    return seq;
  }

  protected static byte[] longEscapeSeq(byte b) {
    byte[] seq = new byte[6];
    addLongEscape(b, seq, 0);
    return seq;
  }

  protected static int add(byte b, byte[] target, int offset) {
    target[offset] = b;
    return 1;
  }

  protected static int addShortEscape(char c, byte[] target, int offset) {
    target[offset] = ESC;
    target[offset + 1] = (byte) c;
    return 2;
  }

  /**
   * Writes a backslash and 'u', then two '0' digits, then the high and low nibbles through
   * Hex.ldigit. For example, byte 0x1b yields the digits 1 and b.
   */
  protected static int addLongEscape(byte b, byte[] target, int offset) {
    int ub = Bits.ubyte(b);
    addShortEscape('u', target, offset);
    target[offset + 2] = ZERO;
    target[offset + 3] = ZERO;
    target[offset + 4] = (byte) Hex.ldigit((ub >>> 4) & 0x0f);
    target[offset + 5] = (byte) Hex.ldigit(ub & 0x0f);
    return 6;
  }
}
