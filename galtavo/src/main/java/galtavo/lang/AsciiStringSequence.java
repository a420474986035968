/*
 * Presents a String as a byte sequence by taking each char's low eight bits, so one char maps to
 * one byte and lengths and indices match the string's.
 */
package galtavo.lang;

import java.nio.charset.Charset;

public class AsciiStringSequence
implements ByteSequence {

  protected final String str;

  public AsciiStringSequence (final String str) {
    this.str = str;
  }

  public static AsciiStringSequence of (final String str) {
    return new AsciiStringSequence(str);
  }

  @Override
  public int length () { return str.length(); }
  /**
   * The cast drops the high byte: 'A' (0x41) gives 65, char 0xE9 gives -23, and char 0x141 gives
   * 0x41 just like 'A'.
   */
  @Override
  public byte at (final int i) { return (byte)str.charAt(i); }
  @Override
  public ByteSequence subseq (final int init,final int end) {
    return new AsciiStringSequence(str.substring(init,end));
  }
  @Override
  public boolean isTight () { return true; }
  @Override
  public ByteSequence tight () { return this; }

  /**
   * The charset is ignored and the stored string comes back as is, so chars are not converted
   * through cs.
   */
  @Override
  public String asString (final Charset cs) { return str; }
  @Override
  public String asString (final Charset cs,final int init,final int end) {
    return str.substring(init,end);
  }

  @Override
  public String toString () { return str; }

}
