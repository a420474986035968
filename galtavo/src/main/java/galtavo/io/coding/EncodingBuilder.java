/*
 * Collects encoded output either into a byte array starting at a given offset or as chars appended
 * to a StringBuilder. In both forms, length() counts only what this builder has added since it was
 * constructed.
 */
package galtavo.io.coding;

import galtavo.lang.Bits;

public interface EncodingBuilder {
  
  int length();
  void add(byte b);
  void add(byte[] src, int off, int len);
  
  final class ByteArray implements EncodingBuilder {

    protected final byte[] bs;
    /**
     * The start offset is kept so that length() counts only bytes written here. The caller must
     * size bs for everything added, because writing past its end throws from the array access.
     */
    protected final int    init;
    protected int          off;

    public ByteArray(byte[] bs, int off) {
      this.bs = bs;
      this.off = off;
      this.init = off;
    }

    @Override
    public int length() {
      return off - init;
    }

    @Override
    public void add(byte b) {
      bs[off++] = b;
    }

    @Override
    public void add(byte[] as, int aoff, int alen) {
      for (int i = 0; i < alen; i++) {
        bs[off + i] = as[aoff + i];
      }
      off += alen;
    }

  }

  final class ToString implements EncodingBuilder {

    protected final StringBuilder sb;
    protected final int           init;

    public ToString(StringBuilder sb) {
      this.sb = sb;
      this.init = sb.length();
    }

    @Override
    public int length() {
      return sb.length() - init;
    }

    @Override
    public void add(byte b) {
      // Each byte is converted through Bits.ubyte before the char cast, so one byte appends
      // exactly one char and length() stays a byte count.
      sb.append((char) Bits.ubyte(b));
    }

    @Override
    public void add(byte[] as, int off, int len) {
      for (int i = 0; i < len; i++) {
        this.add(as[off + i]);
      }
    }
  }
}
