/*
 * Presents a range of a byte array as a CharSequence, each byte turned into a char through
 * Bits.ubyte. The factories differ only in bounds handling: of checks the range with
 * Bounds.checkRange, clipped narrows it with Bounds.clip, and uff takes it as given.
 */
package galtavo.lang;

public class Latin1CharSequence
  extends UncheckedLatin1CharSequence
  implements CharSequence
{

  protected Latin1CharSequence(byte[] bs, int from, int to)
  {
    super(bs, from, to);
  }

  public static Latin1CharSequence of(byte[] bs)
    { return uff(bs, 0, bs.length); }

  public static Latin1CharSequence of(byte[] bs, int init, int end)
  {
    Bounds.checkRange(0, init, end, bs.length);
    return uff(bs, init, end);
  }

  public static Latin1CharSequence clipped(byte[] bs, int init, int end)
  {
    int effinit = Bounds.clip(0, init, bs.length);
    int effend  = Bounds.clip(effinit, end, bs.length);
    return uff(bs, effinit, effend);
  }

  public static Latin1CharSequence uff(byte[] bs, int init, int end)
    { return new Latin1CharSequence(bs, init, end); }


  ////////////////////////////////////////////////////////////////


  @Override
  public char charAt(int i)
  {
    Bounds.checkIndex(0, i, to - from);
    return (char) Bits.ubyte(bs[from + i]);
  }

  @Override
  public CharSequence subSequence(int init, int end)
  {
    Bounds.checkRange(0, init, end, to - from);
    // Indexes are relative to this view, so both are shifted by from; e.g. with from 3,
    // subSequence(1, 4) covers bytes 4 to 6 of bs.
    return uff(bs, from + init, from + end);
  }

}
