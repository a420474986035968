/*
 * Percent-style escaping with a configurable escape byte and hex-digit case. A byte is escaped
 * when it is below 0x20, at or above 0x7f, equal to the escape byte, or listed in toEscape. to()
 * writes each escaped byte as the escape byte plus two hex digits. from() is strict: a raw byte
 * that should have been escaped, a malformed sequence, or an escape of a byte that needs none all
 * throw ByteScanException.
 */
package galtavo.io.coding;

import java.util.Arrays;

import galtavo.io.Charsets;
import galtavo.lang.Bits;
import galtavo.lang.ByteScanException;
import galtavo.lang.Hex;

public class URLCoding extends Coding.UnoptimizedString {

  public static final byte PERCENT = '%';

  protected final byte escChar;
  protected final boolean lowerCase;

  protected final byte[] escapedBytes;
  protected final boolean[] escaped;

  protected static final int OPTIONAL_RANGE_INIT = 0x20;
  protected static final int OPTIONAL_RANGE_END = 0x7f;

  public URLCoding(byte escChar, boolean lowerCase, String toEscape) {
    this(escChar, lowerCase, Charsets.ascii(toEscape));
  }

  public URLCoding(boolean lowerCase, String toEscape) {
    this(PERCENT, lowerCase, toEscape);
  }

  public URLCoding(byte escChar, boolean lowerCase, byte[] toEscape) {
    this.escChar = escChar;
    this.lowerCase = lowerCase;
    this.escapedBytes = toEscape;
    // The table has 0x5f slots, one per byte from 0x20 to 0x7e. setEscaped drops indices outside
    // it, so listing a control byte or a high byte changes nothing, since those are always
    // escaped.
    this.escaped = new boolean[OPTIONAL_RANGE_END - OPTIONAL_RANGE_INIT];
    setEscaped(escaped, index(escChar));
    for (byte b : toEscape) {
      setEscaped(escaped, index(b));
    }
  }

  public byte getEscChar() {
    return escChar;
  }

  public boolean isLowerCase() {
    return lowerCase;
  }

  public byte[] getEscapedBytes() {
    return escapedBytes;
  }

  @Override
  public int to(byte[] src, int soff, int slen, byte[] trg, int toff) {
    int ti = toff;
    for (int si = soff, bAsInt; si < soff + slen; si++) {
      byte b = src[si];
      bAsInt = Bits.ubyte(b);
      if (escaped(bAsInt)) {
        trg[ti++] = escChar;
        // The shift leaves the high nibble, and hexdigit masks with 0xf. For example, a space
        // (0x20) with '%' becomes '%', '2', '0'.
        trg[ti++] = hexdigit(bAsInt >>> 4);
        trg[ti++] = hexdigit(bAsInt);
      } else {
        trg[ti++] = b;
      }
    }
    return ti - toff;
  }

  @Override
  public int from(byte[] src, int soff, int slen, byte[] trg, int toff) {
    int si = soff;
    int ti = toff;
    byte b;
    while (si < soff + slen) {
      b = src[si];
      // Checked before escaped(b), because the escape byte is itself marked as escaped and would
      // otherwise be rejected as a raw byte.
      if (b == escChar) {
        trg[ti++] = unescape(si, src, soff, slen);
        si += 3;
        continue;
      } else if (escaped(b)) {
        throw ByteScanException.fast("Invalid char for strict url coding", src, soff, si,
            soff + slen);
      } else {
        trg[ti++] = b;
        si++;
        continue;
      }
    }
    return ti - toff;
  }

  @Override
  public int toSize(byte[] src, int soff, int slen) {
    // Starts from slen and adds 2 for each escaped byte, since each one becomes three.
    int s = slen;
    final int end = soff + slen;
    for (int i = soff; i < end; i++) {
      byte b = src[i];
      if (escaped(b)) {
        s += 2;
      }
    }
    return s;
  }

  @Override
  public int fromSize(byte[] src, int soff, int slen) {
    int len = slen;
    int end = soff + slen;
    int i = soff;
    // Stops once fewer than three bytes remain, so an escape byte in the last two positions counts
    // as a plain byte. Example: 'a%41' gives 4 - 2 = 2.
    while (i < end - 2) {
      if (src[i] == escChar) {
        i += 3;
        len -= 2;
      } else {
        i++;
      }
    }
    return len;
  }

  @Override
  public int fromSize(String src, int soff, int slen) {
    // soff and slen index chars of the String, and the measured bytes come from its ASCII
    // conversion.
    return fromSize(Charsets.ascii(src.substring(soff, soff + slen)));
  }

  protected byte unescape(int i, byte[] src, int soff, int slen) {
    if (i + 2 >= soff + slen) {
      throw ByteScanException.fast("Invalid url encoding", src, soff, i, soff + slen);
    }
    int b = hexvalue(src[i + 1], src[i + 2]);
    if (b < 0) {
      throw ByteScanException.fast("Invalid url encoding", src, soff, i, soff + slen);
    }
    // Rejects escapes of bytes that to() would write raw. For example, '%41' throws unless 'A' is
    // in toEscape.
    if (!escaped(b)) {
      throw ByteScanException.fast("Invalid escape sequence in strict mode", src, soff, i,
          soff + slen);
    }
    return (byte) b;
  }

  protected boolean escaped(int b) {
    // Values below 0x20 or from 0x7f up never reach the table, so index(b) stays within its
    // bounds.
    return (b < OPTIONAL_RANGE_INIT) || (b >= OPTIONAL_RANGE_END) || escaped[index(b)];
  }

  protected boolean escaped(byte b) {
    return escaped(Bits.ubyte(b));
  }

  protected int hexvalue(byte b1, byte b2) {
    return lowerCase ? Hex.lvalue(b1, b2) : Hex.uvalue(b1, b2);
  }

  protected byte hexdigit(int bAsInt) {
    int v = bAsInt & 0xf;
    return (byte) (lowerCase ? Hex.ldigit(v) : Hex.udigit(v));
  }

  protected static int index(byte b) {
    return index(Bits.ubyte(b));
  }

  protected static int index(int b) {
    return b - OPTIONAL_RANGE_INIT;
  }

  protected static void setEscaped(boolean[] escaped, int index) {
    if (index >= 0 && index < escaped.length) {
      escaped[index] = true;
    }
  }

  @Override
  public int toSize(int n) {
    // Worst case: every byte is escaped into three.
    return 3 * n;
  }

  @Override
  public int fromSize(int n) {
    return n;
  }

  @Override
  public String toString() {
    return "URLCoding[escChar=" + escChar + ", lowerCase=" + lowerCase + ", escapedBytes="
        + Arrays.toString(escapedBytes) + "]";
  }
}
