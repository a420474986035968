package galtavo.io;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Charsets in use and shortcuts to encode and decode with them.
 */
public class Charsets {
  public static final Charset LATIN1 = StandardCharsets.ISO_8859_1;
  public static final Charset DEFAULT = Charset.defaultCharset();

  public static byte[] utf8(String str) { return str.getBytes(StandardCharsets.UTF_8); }
  public static String utf8(byte[] bs, int off, int len) { return new String(bs, off, len, StandardCharsets.UTF_8); }

  /** Chars outside ASCII become '?'. */
  public static byte[] ascii(String str) { return str.getBytes(StandardCharsets.US_ASCII); }
  public static String ascii(byte[] bs) { return ascii(bs, 0, bs.length); }
  public static String ascii(byte[] bs, int off, int len) { return new String(bs, off, len, StandardCharsets.US_ASCII); }

  /** len is a length, not an end index. */
  public static String latin1(byte[] bs, int off, int len) { return new String(bs, off, len, LATIN1); }
}
