/*
 * Tallies estimated heap use as three counters: objects, arrays and raw payload bytes in bulk.
 * Callers build a figure with the setters and inc methods, each returning this so calls chain.
 * total then multiplies each header count by its header size and adds bulk. Header and reference
 * sizes are read once at class load through Unshave, with the object header taken as the smallest
 * field offset in this class.
 */
package galtavo.lang;

import java.lang.reflect.Field;

import galtavo.misc.Unshave;

/**
 *  Memory usage structure.  Accounting for POJO types.
 */
public class MemUsage
{

  /**
   * Size of one reference slot, taken as the index scale of an Object array; incRef multiplies by
   * it.
   */
  public static final int REFERENCE_SIZE = Unshave.ARRAY_OBJECT_INDEX_SCALE;

  // smallest offset of an instance field, i.e. the object header size
  public static final int OBJECT_HEADER_SIZE;
  static {
    long min;
    try {
      // Every instance field sits at or after the header, so the smallest offset among these three
      // fields gives the header size.
      String[] fieldNames = {"objs", "arrs", "bulk"};
      min = Integer.MAX_VALUE;
      for (String name : fieldNames) {
        Field field = MemUsage.class.getDeclaredField(name);
        min = Math.min(min, Unshave.theUnsafe.objectFieldOffset(field));
      }
    } catch (Exception e) {
      // If the reflective lookup or the offset query fails, a 12-byte header is assumed.
      min = 12L;
    }
    OBJECT_HEADER_SIZE = (int) min;
  }

  /**
   * Offset of element 0 in a byte array, counted once per array by total.
   */
  public static final int ARRAY_HEADER_SIZE = Unshave.ARRAY_BYTE_BASE_OFFSET;


  ////////////////////////////////////////////////////////////////


  protected long objs;
  protected long arrs;
  protected long bulk = 0L;

  public MemUsage(){ arrs = objs = 0L; }


  ////////////////////////////////////////////////////////////////


  public static MemUsage object()
    { return new MemUsage().incObjects(1); }

  /**
   * The setters replace a count outright, while the inc methods add to it.
   */
  public MemUsage objects(int objs)
    { this.objs = objs; return this; }

  public MemUsage arrays(int arrs)
    { this.arrs = arrs; return this; }

  public MemUsage bulk(int bulk)
    { this.bulk = bulk; return this; }


  public MemUsage incObjects(int objs)
    { this.objs += objs; return this; }

  public MemUsage incArrays(int arrs)
    { this.arrs += arrs; return this; }

  public MemUsage incBulk(long bulk)
    { this.bulk += bulk; return this; }

  /**
   * E.g. 3 refs with 4-byte references add 12 bulk bytes.
   */
  public MemUsage incRef(int refs)
    { return incBulk(REFERENCE_SIZE * refs); }

  public MemUsage incByte() { return incByte(1L); }
  public MemUsage incChar() { return incChar(1L); }
  public MemUsage incShort(){ return incShort(1L); }
  public MemUsage incInt()  { return incInt(1L); }
  public MemUsage incLong() { return incLong(1L); }
  public MemUsage incFloat(){ return incFloat(1L); }
  public MemUsage incDouble(){ return incDouble(1L); }
  public MemUsage incByte(long n) { return incBulk(n); }
  /**
   * Payload widths follow the Java primitive sizes: 2 bytes for char and short, 4 for int and
   * float, 8 for long and double.
   */
  public MemUsage incChar(long n) { return incBulk(2L * n); }
  public MemUsage incShort(long n){ return incBulk(2L * n); }
  public MemUsage incInt(long n) { return incBulk(4L * n); }
  public MemUsage incLong(long n) { return incBulk(8L * n); }
  public MemUsage incFloat(long n){ return incBulk(4L * n); }
  public MemUsage incDouble(long n){ return incBulk(8L * n); }

  /**
   * A null array adds nothing; otherwise it counts one array header plus its element bytes, e.g. a
   * 10-element int array adds 1 array and 40 bulk bytes.
   */
  public MemUsage inc(byte[] bs)
    { return null == bs ? this : incArrays(1).incByte(bs.length); }
  public MemUsage inc(char[] bs)
    { return null == bs ? this : incArrays(1).incChar(bs.length); }
  public MemUsage inc(short[] bs)
    { return null == bs ? this : incArrays(1).incShort(bs.length); }
  public MemUsage inc(int[] bs)
    { return null == bs ? this : incArrays(1).incInt(bs.length); }
  public MemUsage inc(long[] bs)
    { return null == bs ? this : incArrays(1).incLong(bs.length); }
  public MemUsage inc(float[] bs)
    { return null == bs ? this : incArrays(1).incFloat(bs.length); }
  public MemUsage inc(double[] bs)
    { return null == bs ? this : incArrays(1).incDouble(bs.length); }

  /**
   * Adds the other tally field by field, so a structure's usage can be summed from its parts.
   */
  public MemUsage inc(MemUsage other)
  {
    this.objs += other.objs;
    this.arrs += other.arrs;
    this.bulk += other.bulk;
    return this;
  }


  public long objects()
    { return objs; }

  public long arrays()
    { return arrs; }

  public long bulk()
    { return bulk; }


  ////////////////////////////////////////////////////////////////


  public long total()
    { return total(OBJECT_HEADER_SIZE, ARRAY_HEADER_SIZE); }

  /**
   * E.g. objhdr 12, arrhdr 16, 2 objects, 1 array and 40 bulk bytes give 24 + 16 + 40 = 80.
   */
  public long total(int objhdr, int arrhdr)
    { return objhdr * objs + arrhdr * arrs + bulk; }


  ////////////////////////////////////////////////////////////////


  @Override
  public String toString()
    { return "MemUsage[objects: " + objs + ", arrays: " + arrs + ", bulk bytes: " + bulk + ", total: " + total() + "]"; }

}
