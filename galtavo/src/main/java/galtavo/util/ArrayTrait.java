/*
 * Static helpers for Java arrays, with each operation written once per primitive element type and
 * once for object arrays. The helpers cover range checks, allocation, copying, edits that build a
 * new array, filling, in-place swaps, predicates, equality, orderings, and Comparator types. The
 * typed range checks pass only the array's length to the int-based core. Copies go through
 * Arrays.copyOf and Arrays.copyOfRange. Edits allocate with spine and fill the result with
 * System.arraycopy, so the input is left unchanged, except that adjust and remove can hand back
 * the input array itself. Element equality and ordering are delegated to Comparisons, and the
 * nested comparator classes forward to the compareBySize, lex and rlex methods.
 */
package galtavo.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Comparator;

import galtavo.lang.Comparisons;

/**
 * Declares no fields of its own. All members are static methods or nested comparator types, so a
 * result depends only on the arguments and on what Comparisons reports.
 */
public class ArrayTrait {
  /*
   * Checking ranges
   */
  public static String initMessage(int len, int init) { 
    // Builds the text for a start index outside [0, len]. For len 10 and init -1 it gives "Init
    // index (-1) should be in the range [0,10]". The upper bound is inclusive, matching the check,
    // so init may equal len.
    return "Init index (" + init + ") should be in the range [0," + len + "]";
  }

  public static String endMessage(int len, int end) { 
    // Builds the same text for the end index. Both bounds are inclusive, so an end equal to len is
    // accepted, which lets a range reach the last element of the array.
    return "End index (" + end + ") should be in the range [0," + len + "]";
  }

  /**
   * Returns normally when both indices lie in [0, len]. checkInitEnd calls it only after a failed
   * test, and it tests each index again so that the message names exactly the indices that are out
   * of range.
   */
  public static void throwRangeInitEnd(int len, int init, int end) {
    // Each message stays null while its index is in range, and the combining step relies on null
    // meaning that index had no problem.
    String msg1 = null;
    String msg2 = null;

    if (init < 0 || len < init) { msg1 = initMessage(len, init); }
    if (end  < 0 || len < end ) { msg2 = endMessage (len, end ); }
    
    // Picks whichever message exists, or joins both with "; " when both indices are bad. For len
    // 4, init 5 and end -1 this gives the init text, "; ", then the end text. With neither message
    // set, msg stays null.
    String msg = (msg1 == null) ? msg2
               : (msg2 == null) ? msg1
               : msg1 + "; "    + msg2;

    // An IndexOutOfBoundsException is raised only when at least one message was built.
    if (msg != null) {
      throw new IndexOutOfBoundsException(msg);
    }
  }
  /**
   * Core range check that every typed overload reaches. init and end are each tested on their own
   * against the closed range [0, len]. The condition repeats the tests in throwRangeInitEnd so
   * that message strings are built only on failure.
   */
  public static void checkInitEnd(int len, int init, int end) {
    if (init < 0 || len < init ||
        end  < 0 || len < end ) {
      throwRangeInitEnd(len, init, end);
    }
  }
  /**
   * Turns an offset and a count into an end index. For t 10 and off 3, len 5 checks end 8 and
   * passes, while len 8 checks end 11 and throws with the end message. If off + len overflows int,
   * it wraps to a negative value and is rejected as an end below 0.
   */
  public static void checkOffLen(int t, int off, int len) {
    checkInitEnd(t, off, off + len);
  }
  /**
   * The typed overloads read only xs.length, so a null array throws NullPointerException before
   * any range test, and the element type plays no part in the check.
   */
  public static void checkInitEnd(boolean[] xs, int init, int end) {
    checkInitEnd(xs.length, init, end);
  }
  /**
   * Offset-and-count form for a boolean array. The check reads no elements.
   */
  public static void checkOffLen(boolean[] xs, int off, int len) {
    checkOffLen(xs.length, off, len);
  }
  /**
   * Byte form. Like every typed overload here, it passes only the length to the int core.
   */
  public static void checkInitEnd(byte[] xs, int init, int end) {
    checkInitEnd(xs.length, init, end);
  }
  public static void checkOffLen(byte[] xs, int off, int len) {
    checkOffLen(xs.length, off, len);
  }

  /**
   * Char form, identical in behaviour to the byte form.
   */
  public static void checkInitEnd(char[] xs, int init, int end) {
    checkInitEnd(xs.length, init, end);
  }
  public static void checkOffLen(char[] xs, int off, int len) {
    checkOffLen(xs.length, off, len);
  }
  
  public static void checkInitEnd(short[] xs, int init, int end) {
    checkInitEnd(xs.length, init, end);
  }
  public static void checkOffLen(short[] xs, int off, int len) {
    checkOffLen(xs.length, off, len);
  }

  /**
   * Int form. For an int[] of length 5, an init of 5 is allowed, while an init of 6 throws with
   * the init message.
   */
  public static void checkInitEnd(int[] xs, int init, int end) {
    checkInitEnd(xs.length, init, end);
  }
  public static void checkOffLen(int[] xs, int off, int len) {
    checkOffLen(xs.length, off, len);
  }

  public static void checkInitEnd(long[] xs, int init, int end) {
    checkInitEnd(xs.length, init, end);
  }
  public static void checkOffLen(long[] xs, int off, int len) {
    checkOffLen(xs.length, off, len);
  }

  public static void checkInitEnd(float[] xs, int init, int end) {
    checkInitEnd(xs.length, init, end);
  }
  public static void checkOffLen(float[] xs, int off, int len) {
    checkOffLen(xs.length, off, len);
  }

  public static void checkInitEnd(double[] xs, int init, int end) {
    checkInitEnd(xs.length, init, end);
  }
  public static void checkOffLen(double[] xs, int off, int len) {
    checkOffLen(xs.length, off, len);
  }

  /**
   * Takes Object[] rather than a generic T[]. Java arrays are covariant, so this overload covers
   * any reference array, while primitive arrays need the typed overloads.
   */
  public static void checkInitEnd(Object[] xs, int init, int end) {
    checkInitEnd(xs.length, init, end);
  }
  /**
   * Offset-and-count form for any reference array, with the same overflow behaviour as the int
   * core.
   */
  public static void checkOffLen(Object[] xs, int off, int len) {
    checkOffLen(xs.length, off, len);
  }
  

  /* Allocating arrays */
  public static <T> T[] array(int len) {
    // The runtime class of the result is Object[] whatever T is, because only the erased type
    // exists at run time. The Class overload below produces an array whose runtime class has the
    // named component type.
    return (T[]) new Object[len];
  }
  public static <T> T[] array(Class<T> klass, int len) { 
    // Array.newInstance creates an array whose component type is klass, so array(String.class, 3)
    // gives a String[] of three nulls. A negative len throws NegativeArraySizeException.
    return (T[]) Array.newInstance(klass, len); 
  }   

  /**
   * A spine is a fresh array of the same element type, filled with the default value (false, 0,
   * 0.0 or null) rather than the argument's contents. The one-argument form takes its length from
   * the argument.
   */
  public static boolean[] spine(boolean[] bs) { return spine(bs, bs.length); }
  /**
   * bs only selects this overload by element type and is otherwise unused. len may differ from
   * bs.length, which is how insert and remove get arrays one longer or one shorter.
   */
  public static boolean[] spine(boolean[] bs, int len) { return new boolean[len]; }
  public static byte[] spine(byte[] bs) { return spine(bs, bs.length); }
  public static byte[] spine(byte[] bs, int len) { return new byte[len]; }

  public static char[] spine(char[] bs) { return spine(bs, bs.length); }
  public static char[] spine(char[] bs, int len) { return new char[len]; }

  public static short[] spine(short[] bs) { return spine(bs, bs.length); }
  public static short[] spine(short[] bs, int len) { return new short[len]; }

  /**
   * Int form: spine(new int[]{4,5}) gives {0,0}, and spine(xs, 3) gives {0,0,0} whatever xs holds.
   */
  public static int[] spine(int[] bs) { return spine(bs, bs.length); }
  public static int[] spine(int[] bs, int len) { return new int[len]; }

  public static long[] spine(long[] bs) { return spine(bs, bs.length); }
  public static long[] spine(long[] bs, int len) { return new long[len]; }
  public static float[] spine(float[] bs) { return spine(bs, bs.length); }
  public static float[] spine(float[] bs, int len) { return new float[len]; }
  public static double[] spine(double[] bs) { return spine(bs, bs.length); }
  public static double[] spine(double[] bs, int len) { return new double[len]; }
  
  /**
   * Generic one-argument form. It keeps the argument's length and runtime element class.
   */
  public static <T> T[] spine(T[] xs) { return spine(xs, xs.length);  }
  /**
   * Takes the component type from the argument's runtime class rather than from T, so a String[]
   * passed as an Object[] still yields a String[]. This is why results of concat, insert, with and
   * remove share the runtime class of their input.
   */
  public static <T> T[] spine(T[] xs, int len) { return (T[]) Array.newInstance(xs.getClass().getComponentType(), len); }
  
  /*
   * Array copying
   */
  public static boolean[] copyOf(boolean[] bs) {
    // Full copy through copyOf(bs, len). The result is always a new array, even when it could
    // equal the input, unlike adjust.
    return copyOf(bs, bs.length);
  }
  public static boolean[] copyOf(boolean[] bs, int len) {
    // Arrays.copyOf truncates when len is shorter and pads with false when it is longer, so {true}
    // with len 3 gives {true,false,false}. A negative len throws NegativeArraySizeException.
    return Arrays.copyOf(bs, len);
  }
  public static boolean[] copyOf(boolean[] bs, int off, int len) {
    // Copies len elements from off by calling copyOfRange(off, off + len). off must lie in [0,
    // bs.length], but the end may run past the array, in which case the tail is padded with
    // defaults. A negative len makes from greater than to, and copyOfRange throws
    // IllegalArgumentException. concat depends on this padding.
    return Arrays.copyOfRange(bs, off, off + len);
  }
  public static byte[] copyOf(byte[] bs) {
    return copyOf(bs, bs.length);
  }
  public static byte[] copyOf(byte[] bs, int len) {
    // Byte form: {1,2,3} with len 2 gives {1,2}.
    return Arrays.copyOf(bs, len);
  }
  public static byte[] copyOf(byte[] bs, int off, int len) {
    // Byte form: {1,2,3} with off 1 and len 3 gives {2,3,0}, with the last slot padded with zero.
    return Arrays.copyOfRange(bs, off, off + len);
  }
  public static char[] copyOf(char[] bs) {
    return copyOf(bs, bs.length);
  }
  public static char[] copyOf(char[] bs, int len) {
    return Arrays.copyOf(bs, len);
  }
  public static char[] copyOf(char[] bs, int off, int len) {
    return Arrays.copyOfRange(bs, off, off + len);
  }
  public static short[] copyOf(short[] bs) {
    return copyOf(bs, bs.length);
  }
  public static short[] copyOf(short[] bs, int len) {
    return Arrays.copyOf(bs, len);
  }
  public static short[] copyOf(short[] bs, int off, int len) {
    return Arrays.copyOfRange(bs, off, off + len);
  }
  public static int[] copyOf(int[] bs) {
    return copyOf(bs, bs.length);
  }
  public static int[] copyOf(int[] bs, int len) {
    return Arrays.copyOf(bs, len);
  }
  public static int[] copyOf(int[] bs, int off, int len) {
    // Int form: {5,6,7,8} with off 2 and len 2 gives {7,8}, while off 5 throws because it lies
    // beyond the length.
    return Arrays.copyOfRange(bs, off, off + len);
  }
  public static long[] copyOf(long[] bs) {
    return copyOf(bs, bs.length);
  }
  public static long[] copyOf(long[] bs, int len) {
    return Arrays.copyOf(bs, len);
  }
  public static long[] copyOf(long[] bs, int off, int len) {
    return Arrays.copyOfRange(bs, off, off + len);
  }

  public static float[] copyOf(float[] bs) {
    return copyOf(bs, bs.length);
  }
  public static float[] copyOf(float[] bs, int len) {
    return Arrays.copyOf(bs, len);
  }
  public static float[] copyOf(float[] bs, int off, int len) {
    // Float form. Padding slots hold 0.0f.
    return Arrays.copyOfRange(bs, off, off +  len);
  }
  public static double[] copyOf(double[] bs) {
    return copyOf(bs, bs.length);
  }
  public static double[] copyOf(double[] bs, int len) {
    return Arrays.copyOf(bs, len);
  }
  public static double[] copyOf(double[] bs, int off, int len) {
    return Arrays.copyOfRange(bs, off, off + len);
  }

  /**
   * The copy keeps the runtime class of bs, because Arrays.copyOf without a type argument reuses
   * bs.getClass().
   */
  public static <T> T[] copyOf(T[] bs) {
    return copyOf(bs, bs.length);
  }

  public static <T, U> T[] copyOf(Class<? extends T[]> newType, U[] bs) {
    // Copies into an array of the class newType, such as String[].class, while bs may be declared
    // with another element type U. Every element must be storable in the new array, or
    // Arrays.copyOf throws ArrayStoreException.
    return copyOf(newType, bs, bs.length);
  }
  
  public static <T> T[] copyOf(T[] bs, int len) {
    // Generic truncate-or-pad copy. Padding slots are null, and only references are copied, not
    // the objects they point to.
    return Arrays.copyOf(bs, len);
  }
  public static <T, U> T[] copyOf(Class<? extends T[]> newType, U[] bs, int len) {
    // Three-argument Arrays.copyOf: the result has class newType, and any slots beyond bs are
    // null.
    return Arrays.copyOf(bs, len, newType);
  }
  public static <T> T[] copyOf(T[] bs, int off, int len) {
    // Generic range copy. The result has the runtime class of bs, and slots past the end of bs are
    // null.
    return Arrays.copyOfRange(bs, off, off + len);
  }
  public static <T, U> T[] copyOf(Class<? extends T[]> newType, U[] bs, int off, int len) {
    // Range copy into an array of class newType, under the same off and off + len rules as the
    // untyped range copy.
    return Arrays.copyOfRange(bs, off, off + len, newType);
  }


  public static boolean[] adjust(boolean[] bs, int len) {
    // Shorthand for adjust(bs, 0, len), giving an array of exactly len elements taken from the
    // front of bs.
    return adjust(bs, 0, len);
  }
  public static boolean[] adjust(boolean[] bs, int off, int len) {
    // Returns bs itself, not a copy, when the requested window is the whole array. Otherwise it
    // returns a new array of len elements from off, padded with false if the window runs past the
    // end. Callers cannot assume the result is independent of bs, because writing to it may change
    // bs. For a 4-element bs, len 4 returns the same object, while len 3 returns a new 3-element
    // copy.
    return (off == 0 && bs.length == len) ? bs : copyOf(bs, off, len);
  }

  public static byte[] adjust(byte[] bs, int len) {
    return adjust(bs, 0, len);
  }
  public static byte[] adjust(byte[] bs, int off, int len) {
    // Same rule for bytes: {1,2,3,4} with off 1 and len 2 gives a new {2,3}, while off 0 and len 4
    // give back the input itself.
    return (off == 0 && bs.length == len) ? bs : copyOf(bs, off, len);
  }

  public static char[] adjust(char[] bs, int len) {
    return adjust(bs, 0, len);
  }
  public static char[] adjust(char[] bs, int off, int len) {
    // Char form. A nonzero off always forces a copy, even if len equals bs.length.
    return (off == 0 && bs.length == len) ? bs : copyOf(bs, off, len);
  }

  public static short[] adjust(short[] bs, int len) {
    return adjust(bs, 0, len);
  }
  public static short[] adjust(short[] bs, int off, int len) {
    return (off == 0 && bs.length == len) ? bs : copyOf(bs, off, len);
  }

  public static int[] adjust(int[] bs, int len) {
    return adjust(bs, 0, len);
  }
  public static int[] adjust(int[] bs, int off, int len) {
    // Int form: {1,2} with len 4 gives a new {1,2,0,0}, because the length differs.
    return (off == 0 && bs.length == len) ? bs : copyOf(bs, off, len);
  }

  public static long[] adjust(long[] bs, int len) {
    return adjust(bs, 0, len);
  }
  public static long[] adjust(long[] bs, int off, int len) {
    return (off == 0 && bs.length == len) ? bs : copyOf(bs, off, len);
  }

  public static float[] adjust(float[] bs, int len) {
    return adjust(bs, 0, len);
  }
  public static float[] adjust(float[] bs, int off, int len) {
    return (off == 0 && bs.length == len) ? bs : copyOf(bs, off, len);
  }

  public static double[] adjust(double[] bs, int len) {
    return adjust(bs, 0, len);
  }
  public static double[] adjust(double[] bs, int off, int len) {
    return (off == 0 && bs.length == len) ? bs : copyOf(bs, off, len);
  }

  public static <T> T[] adjust(T[] bs, int len) {
    return adjust(bs, 0, len);
  }
  public static <T> T[] adjust(T[] bs, int off, int len) {
    // For object arrays, returning the same array also shares the elements, and the copy case
    // copies references only.
    return (off == 0 && bs.length == len) ? bs : copyOf(bs, off, len);
  }

  
  /*
   * Concat
   */
  static public boolean[] concat(boolean[] xs, boolean[] ys) {
    // Joins two whole arrays. The result length is xs.length + ys.length.
    return concat(xs, 0, xs.length, ys, 0, ys.length);
  }
  /**
   * Joins xs[xoff .. xoff+xlen) with ys[yoff .. yoff+ylen) into one new array.
   */
  static public boolean[] concat(boolean[] xs, int xoff, int xlen, boolean[] ys, int yoff, int ylen) {
    int tlen = xlen + ylen;
    // Copies tlen elements of xs starting at xoff, not just xlen. The extra part, whether real
    // elements of xs or padding past its end, is then overwritten by ys, so one allocation serves
    // both pieces. For xs {true,false,true}, xoff 1, xlen 1 and ys {true,true}, the copy is
    // {false,true,false}, and writing ys at index 1 gives {false,true,true}.
    boolean[] ts = copyOf(xs, xoff, tlen);
    // ys is written at index xlen, which is the end of the xs part in the new array, not at xoff +
    // xlen.
    System.arraycopy(ys, yoff, ts, xlen, ylen);
    return ts;
  }
  /**
   * Sums all lengths first so the result is allocated once, then copies xs followed by each array
   * of yss in order. With no extra arrays it returns a fresh copy of xs. A null entry in yss
   * throws NullPointerException while the lengths are summed.
   */
  static public boolean[] concat(boolean[] xs, boolean[]... yss) {
    int len = xs.length;
    for (boolean[] ys : yss) {
      len += ys.length;
    }
    boolean[] ts = spine(xs, len);
    System.arraycopy(xs, 0, ts, 0, xs.length);

    // i is the write position. Each piece's length is added to it so the pieces sit end to end.
    int i = xs.length;
    for (boolean[] ys : yss) {
      System.arraycopy(ys, 0, ts, i, ys.length);
      i += ys.length;
    }

    return ts;
  }
  static public boolean[] append(boolean[] xs, boolean y) {
    // Builds a new array one element longer, with y at the end, by calling insert at xs.length. xs
    // itself is not changed.
    return insert(xs, xs.length, y);
  }
  static public boolean[] prepend(boolean x, boolean[] ys) {
    // The element comes first in the argument list and goes to index 0 of a new array.
    return insert(ys, 0, x);
  }
  /**
   * Creates an array one element longer and copies around the gap, so {true,true} with off 1 and y
   * false gives {true,false,true}. off must be in [0, xs.length]. Outside that range, arraycopy or
   * the store at ts[off] throws an index exception.
   */
  static public boolean[] insert(boolean[] xs, int off, boolean y) {
    boolean[] ts = spine(xs, xs.length + 1);
    // The guards skip zero-length copies at the ends: there is nothing before off when off is 0,
    // and nothing after it when off is xs.length, which is the append case.
    if (off > 0) {
      System.arraycopy(xs, 0, ts, 0, off);
    } 
    ts[off] = y;
    if (off < xs.length) {
      System.arraycopy(xs, off, ts, off + 1, xs.length - off);
    }
    return ts;
  }
  static public boolean[] insert(boolean[] ts, int pos, boolean[] rs) {
    // Inserts all of rs before position pos and deletes nothing.
    return insert(ts, pos, 0, rs);
  }
  static public boolean[] insert(boolean[] ts, int pos, int del, boolean[] rs) {
    // Replaces del elements starting at pos with the whole of rs, working over the whole of ts.
    return insert(ts, 0, ts.length, pos, del, rs, 0, rs.length);
  }
  /**
   * Splices over the window ts[toff .. toff+tlen). It keeps the window's part before pos, places
   * rs[roff .. roff+rlen) next, skips del elements at pos, and then keeps the rest of the window.
   * Elements of ts outside the window are left out of the result. Requires toff <= pos and pos +
   * del <= toff + tlen.
   */
  static public boolean[] insert(boolean[] ts, int toff, int tlen,
                                   int pos, int del,
                                   boolean[] rs, int roff, int rlen) {
    // pl is the number of window elements before pos, and so the index where the inserted run
    // starts in the result.
    int pl = pos - toff;
    // The result length is the window length minus the deleted count plus the inserted count.
    boolean[] zs = spine(ts, tlen - del + rlen);
    System.arraycopy(ts, toff, zs, 0, pl);
    System.arraycopy(rs, roff, zs, pl, rlen);
    // Copies the window's tail after the deleted run. Its length, tlen - (pl + del), equals (toff
    // + tlen) - (pos + del). For ts {T,F,F,T} over the whole window, with pos 1, del 2 and rs {T}:
    // pl is 1, the result has length 3, and the result is {T,T,T}.
    System.arraycopy(ts, pos + del, zs, pl + rlen, tlen - (pl + del));
    return zs;
  }
  
  /**
   * Returns a copy of xs with index off set to y, leaving xs unchanged. off must be in [0,
   * xs.length), because ts[off] is written directly.
   */
  static public boolean[] with(boolean[] xs, int off, boolean y) {
    boolean[] ts = spine(xs, xs.length);
    if (off > 0) {
      System.arraycopy(xs, 0, ts, 0, off);
    }
    ts[off] = y;
    // noff is the first index after the replaced slot. The guard skips the tail copy when off is
    // the last index.
    int noff = off + 1;
    if (noff < xs.length) {
      System.arraycopy(xs, noff, ts, noff, xs.length - noff);
    }
    return ts;
  }
  /**
   * Returns a new array without element i. An index outside [0, xs.length) is not an error here:
   * the input array itself comes back, so comparing lengths or identity shows whether an element
   * was dropped.
   */
  static public boolean[] remove(boolean[] xs, int i) {
    if (i < 0 || xs.length <= i ) { return xs; }
    boolean[] ts = spine(xs, xs.length - 1);
    if (0 < i) {
      System.arraycopy(xs, 0, ts, 0, i);
    }
    // i < ts.length is false only when i was the last index, where there is no tail to move.
    // Removing index 1 of a 3-element array copies one element before the gap and one after it.
    if (i < ts.length) {
      System.arraycopy(xs, i+1, ts, i, ts.length - i);
    }
    return ts;
  }
  static public byte[] concat(byte[] xs, byte[] ys) {
    // Byte form of the whole-array join. For example, {1} and {2,3} give {1,2,3}.
    return concat(xs, 0, xs.length, ys, 0, ys.length);
  }
  static public byte[] concat(byte[] xs, int xoff, int xlen, byte[] ys, int yoff, int ylen) {
    int tlen = xlen + ylen;
    // For xs {1,2,3,4}, xoff 1, xlen 2 and ys {9,8}: tlen is 4, the copy is {2,3,4,0}, and ys then
    // overwrites from index 2, giving {2,3,9,8}.
    byte[] ts = copyOf(xs, xoff, tlen);
    System.arraycopy(ys, yoff, ts, xlen, ylen);
    return ts;
  }
  /**
   * Byte form of the multi-way join: {1} with {2,3} and {} gives {1,2,3}, since an empty array
   * adds nothing.
   */
  static public byte[] concat(byte[] xs, byte[]... yss) {
    int len = xs.length;
    for (byte[] ys : yss) {
      len += ys.length;
    }
    byte[] ts = spine(xs, len);
    System.arraycopy(xs, 0, ts, 0, xs.length);

    int i = xs.length;
    for (byte[] ys : yss) {
      System.arraycopy(ys, 0, ts, i, ys.length);
      i += ys.length;
    }

    return ts;
  }
  static public byte[] append(byte[] xs, byte y) {
    // Byte form: append({1,2}, 3) gives {1,2,3}.
    return insert(xs, xs.length, y);
  }
  static public byte[] prepend(byte x, byte[] ys) {
    return insert(ys, 0, x);
  }
  /**
   * For {1,2,3} with off 3 and y 4, which is the append case, the prefix copy takes all three
   * elements, the tail copy is skipped, and the result is {1,2,3,4}.
   */
  static public byte[] insert(byte[] xs, int off, byte y) {
    byte[] ts = spine(xs, xs.length + 1);
    if (off > 0) {
      System.arraycopy(xs, 0, ts, 0, off);
    } 
    ts[off] = y;
    if (off < xs.length) {
      System.arraycopy(xs, off, ts, off + 1, xs.length - off);
    }
    return ts;
  }
  static public byte[] insert(byte[] ts, int pos, byte[] rs) {
    return insert(ts, pos, 0, rs);
  }
  static public byte[] insert(byte[] ts, int pos, int del, byte[] rs) {
    return insert(ts, 0, ts.length, pos, del, rs, 0, rs.length);
  }
  /**
   * For ts {1,2,3,4,5}, toff 1, tlen 3 (the window {2,3,4}), pos 2, del 1 and rs {7,8}: pl is 1,
   * the length is 4, and the result is {2,7,8,4}. The 1 and the 5 lie outside the window and are
   * dropped.
   */
  static public byte[] insert(byte[] ts, int toff, int tlen,
                                   int pos, int del,
                                   byte[] rs, int roff, int rlen) {
    int pl = pos - toff;
    byte[] zs = spine(ts, tlen - del + rlen);
    System.arraycopy(ts, toff, zs, 0, pl);
    System.arraycopy(rs, roff, zs, pl, rlen);
    System.arraycopy(ts, pos + del, zs, pl + rlen, tlen - (pl + del));
    return zs;
  }
  
  /**
   * Byte form: {5,6,7} with off 1 and y 0 gives {5,0,7}, and the input still holds 6 at index 1.
   */
  static public byte[] with(byte[] xs, int off, byte y) {
    byte[] ts = spine(xs, xs.length);
    if (off > 0) {
      System.arraycopy(xs, 0, ts, 0, off);
    }
    ts[off] = y;
    int noff = off + 1;
    if (noff < xs.length) {
      System.arraycopy(xs, noff, ts, noff, xs.length - noff);
    }
    return ts;
  }
  /**
   * Byte form: removing index 0 from {5,6,7} gives {6,7}, while index 3 or -1 returns the same
   * {5,6,7} object.
   */
  static public byte[] remove(byte[] xs, int i) {
    if (i < 0 || xs.length <= i ) { return xs; }
    byte[] ts = spine(xs, xs.length - 1);
    if (0 < i) {
      System.arraycopy(xs, 0, ts, 0, i);
    }
    if (i < ts.length) {
      System.arraycopy(xs, i+1, ts, i, ts.length - i);
    }
    return ts;
  }

  static public char[] concat(char[] xs, char[] ys) {
    // Char form of the join: {'a','b'} and {'c'} give {'a','b','c'}.
    return concat(xs, 0, xs.length, ys, 0, ys.length);
  }
  static public char[] concat(char[] xs, int xoff, int xlen, char[] ys, int yoff, int ylen) {
    int tlen = xlen + ylen;
    char[] ts = copyOf(xs, xoff, tlen);
    System.arraycopy(ys, yoff, ts, xlen, ylen);
    return ts;
  }
  /**
   * Char form of the multi-way join. It allocates once for the total length and copies the pieces
   * in argument order.
   */
  static public char[] concat(char[] xs, char[]... yss) {
    int len = xs.length;
    for (char[] ys : yss) {
      len += ys.length;
    }
    char[] ts = spine(xs, len);
    System.arraycopy(xs, 0, ts, 0, xs.length);

    int i = xs.length;
    for (char[] ys : yss) {
      System.arraycopy(ys, 0, ts, i, ys.length);
      i += ys.length;
    }

    return ts;
  }
  static public char[] append(char[] xs, char y) {
    return insert(xs, xs.length, y);
  }
  static public char[] prepend(char x, char[] ys) {
    return insert(ys, 0, x);
  }
  /**
   * Char form: {'a','c'} with off 1 and y 'b' gives {'a','b','c'}.
   */
  static public char[] insert(char[] xs, int off, char y) {
    char[] ts = spine(xs, xs.length + 1);
    if (off > 0) {
      System.arraycopy(xs, 0, ts, 0, off);
    } 
    ts[off] = y;
    if (off < xs.length) {
      System.arraycopy(xs, off, ts, off + 1, xs.length - off);
    }
    return ts;
  }
  static public char[] insert(char[] ts, int pos, char[] rs) {
    return insert(ts, pos, 0, rs);
  }
  static public char[] insert(char[] ts, int pos, int del, char[] rs) {
    return insert(ts, 0, ts.length, pos, del, rs, 0, rs.length);
  }
  /**
   * For ts "abcd" as chars over the whole window, with pos 1, del 2 and rs "XY": pl is 1, the
   * length is 4, and the result is "aXYd".
   */
  static public char[] insert(char[] ts, int toff, int tlen,
                                   int pos, int del,
                                   char[] rs, int roff, int rlen) {
    int pl = pos - toff;
    char[] zs = spine(ts, tlen - del + rlen);
    System.arraycopy(ts, toff, zs, 0, pl);
    System.arraycopy(rs, roff, zs, pl, rlen);
    System.arraycopy(ts, pos + del, zs, pl + rlen, tlen - (pl + del));
    return zs;
  }
  
  /**
   * Char form: "cat" with off 0 and y 'b' gives "bat", while xs still holds "cat".
   */
  static public char[] with(char[] xs, int off, char y) {
    char[] ts = spine(xs, xs.length);
    if (off > 0) {
      System.arraycopy(xs, 0, ts, 0, off);
    }
    ts[off] = y;
    int noff = off + 1;
    if (noff < xs.length) {
      System.arraycopy(xs, noff, ts, noff, xs.length - noff);
    }
    return ts;
  }
  /**
   * Char form: removing index 3 from "abc" is out of range and returns the input itself, while
   * index 2 gives "ab" with no tail copy.
   */
  static public char[] remove(char[] xs, int i) {
    if (i < 0 || xs.length <= i ) { return xs; }
    char[] ts = spine(xs, xs.length - 1);
    if (0 < i) {
      System.arraycopy(xs, 0, ts, 0, i);
    }
    if (i < ts.length) {
      System.arraycopy(xs, i+1, ts, i, ts.length - i);
    }
    return ts;
  }

  static public short[] concat(short[] xs, short[] ys) {
    return concat(xs, 0, xs.length, ys, 0, ys.length);
  }
  /**
   * Short form. The range rules of copyOf apply to xs, and ys must hold ylen elements from yoff or
   * arraycopy throws.
   */
  static public short[] concat(short[] xs, int xoff, int xlen, short[] ys, int yoff, int ylen) {
    int tlen = xlen + ylen;
    short[] ts = copyOf(xs, xoff, tlen);
    System.arraycopy(ys, yoff, ts, xlen, ylen);
    return ts;
  }
  static public short[] concat(short[] xs, short[]... yss) {
    int len = xs.length;
    for (short[] ys : yss) {
      len += ys.length;
    }
    short[] ts = spine(xs, len);
    System.arraycopy(xs, 0, ts, 0, xs.length);

    int i = xs.length;
    for (short[] ys : yss) {
      System.arraycopy(ys, 0, ts, i, ys.length);
      i += ys.length;
    }

    return ts;
  }
  static public short[] append(short[] xs, short y) {
    return insert(xs, xs.length, y);
  }
  static public short[] prepend(short x, short[] ys) {
    return insert(ys, 0, x);
  }
  /**
   * Short form. A negative off fails either at the store ts[off] or earlier, and nothing is
   * returned.
   */
  static public short[] insert(short[] xs, int off, short y) {
    short[] ts = spine(xs, xs.length + 1);
    if (off > 0) {
      System.arraycopy(xs, 0, ts, 0, off);
    } 
    ts[off] = y;
    if (off < xs.length) {
      System.arraycopy(xs, off, ts, off + 1, xs.length - off);
    }
    return ts;
  }
  static public short[] insert(short[] ts, int pos, short[] rs) {
    return insert(ts, pos, 0, rs);
  }
  static public short[] insert(short[] ts, int pos, int del, short[] rs) {
    return insert(ts, 0, ts.length, pos, del, rs, 0, rs.length);
  }
  /**
   * Short splice. With del 0 and rlen 0 it returns a copy of the window ts[toff .. toff+tlen).
   */
  static public short[] insert(short[] ts, int toff, int tlen,
                                   int pos, int del,
                                   short[] rs, int roff, int rlen) {
    int pl = pos - toff;
    short[] zs = spine(ts, tlen - del + rlen);
    System.arraycopy(ts, toff, zs, 0, pl);
    System.arraycopy(rs, roff, zs, pl, rlen);
    System.arraycopy(ts, pos + del, zs, pl + rlen, tlen - (pl + del));
    return zs;
  }
  
  /**
   * Short form of the single-slot replacement. Applied to an empty array, it throws at the store
   * for any off.
   */
  static public short[] with(short[] xs, int off, short y) {
    short[] ts = spine(xs, xs.length);
    if (off > 0) {
      System.arraycopy(xs, 0, ts, 0, off);
    }
    ts[off] = y;
    int noff = off + 1;
    if (noff < xs.length) {
      System.arraycopy(xs, noff, ts, noff, xs.length - noff);
    }
    return ts;
  }
  /**
   * Short form. Removing the only element of a 1-element array gives an empty array.
   */
  static public short[] remove(short[] xs, int i) {
    if (i < 0 || xs.length <= i ) { return xs; }
    short[] ts = spine(xs, xs.length - 1);
    if (0 < i) {
      System.arraycopy(xs, 0, ts, 0, i);
    }
    if (i < ts.length) {
      System.arraycopy(xs, i+1, ts, i, ts.length - i);
    }
    return ts;
  }

  static public int[] concat(int[] xs, int[] ys) {
    return concat(xs, 0, xs.length, ys, 0, ys.length);
  }
  /**
   * Int form: xs {1,2,3}, xoff 0, xlen 3 and ys {4,5,6}, yoff 1, ylen 2 give {1,2,3,5,6}.
   */
  static public int[] concat(int[] xs, int xoff, int xlen, int[] ys, int yoff, int ylen) {
    int tlen = xlen + ylen;
    int[] ts = copyOf(xs, xoff, tlen);
    System.arraycopy(ys, yoff, ts, xlen, ylen);
    return ts;
  }
  /**
   * Int form of the multi-way join: {1,2} with {3} and {4,5} totals 5 elements and gives
   * {1,2,3,4,5}.
   */
  static public int[] concat(int[] xs, int[]... yss) {
    int len = xs.length;
    for (int[] ys : yss) {
      len += ys.length;
    }
    int[] ts = spine(xs, len);
    System.arraycopy(xs, 0, ts, 0, xs.length);

    int i = xs.length;
    for (int[] ys : yss) {
      System.arraycopy(ys, 0, ts, i, ys.length);
      i += ys.length;
    }

    return ts;
  }
  static public int[] append(int[] xs, int y) {
    return insert(xs, xs.length, y);
  }
  static public int[] prepend(int x, int[] ys) {
    // Int form: prepend(0, {1,2}) gives {0,1,2}.
    return insert(ys, 0, x);
  }
  /**
   * Int form: {10,30} with off 1 and y 20 copies {10} in front, stores 20, and then moves {30} up
   * one slot, giving {10,20,30}.
   */
  static public int[] insert(int[] xs, int off, int y) {
    int[] ts = spine(xs, xs.length + 1);
    if (off > 0) {
      System.arraycopy(xs, 0, ts, 0, off);
    } 
    ts[off] = y;
    if (off < xs.length) {
      System.arraycopy(xs, off, ts, off + 1, xs.length - off);
    }
    return ts;
  }
  static public int[] insert(int[] ts, int pos, int[] rs) {
    return insert(ts, pos, 0, rs);
  }
  static public int[] insert(int[] ts, int pos, int del, int[] rs) {
    // With rs empty, this deletes del elements at pos. For example, {1,2,3,4} with pos 1, del 2
    // and {} gives {1,4}.
    return insert(ts, 0, ts.length, pos, del, rs, 0, rs.length);
  }
  /**
   * Int splice. When toff is nonzero, pos is still an absolute index into ts, not one relative to
   * the window.
   */
  static public int[] insert(int[] ts, int toff, int tlen,
                                   int pos, int del,
                                   int[] rs, int roff, int rlen) {
    int pl = pos - toff;
    int[] zs = spine(ts, tlen - del + rlen);
    System.arraycopy(ts, toff, zs, 0, pl);
    System.arraycopy(rs, roff, zs, pl, rlen);
    System.arraycopy(ts, pos + del, zs, pl + rlen, tlen - (pl + del));
    return zs;
  }
  
  /**
   * Int form: {1,2,3} with off 2 and y 9 gives {1,2,9}. noff is 3, so the tail copy is skipped.
   */
  static public int[] with(int[] xs, int off, int y) {
    int[] ts = spine(xs, xs.length);
    if (off > 0) {
      System.arraycopy(xs, 0, ts, 0, off);
    }
    ts[off] = y;
    int noff = off + 1;
    if (noff < xs.length) {
      System.arraycopy(xs, noff, ts, noff, xs.length - noff);
    }
    return ts;
  }
  /**
   * Int form: {4,5,6} without index 1 gives {4,6}, because both the prefix and the tail copies
   * run.
   */
  static public int[] remove(int[] xs, int i) {
    if (i < 0 || xs.length <= i ) { return xs; }
    int[] ts = spine(xs, xs.length - 1);
    if (0 < i) {
      System.arraycopy(xs, 0, ts, 0, i);
    }
    if (i < ts.length) {
      System.arraycopy(xs, i+1, ts, i, ts.length - i);
    }
    return ts;
  }

  static public long[] concat(long[] xs, long[] ys) {
    return concat(xs, 0, xs.length, ys, 0, ys.length);
  }
  /**
   * Long form of the range join. The padding slots are 0L and are overwritten by ys.
   */
  static public long[] concat(long[] xs, int xoff, int xlen, long[] ys, int yoff, int ylen) {
    int tlen = xlen + ylen;
    long[] ts = copyOf(xs, xoff, tlen);
    System.arraycopy(ys, yoff, ts, xlen, ylen);
    return ts;
  }
  /**
   * Long form of the multi-way join. The total length is an int sum of the piece lengths.
   */
  static public long[] concat(long[] xs, long[]... yss) {
    int len = xs.length;
    for (long[] ys : yss) {
      len += ys.length;
    }
    long[] ts = spine(xs, len);
    System.arraycopy(xs, 0, ts, 0, xs.length);

    int i = xs.length;
    for (long[] ys : yss) {
      System.arraycopy(ys, 0, ts, i, ys.length);
      i += ys.length;
    }

    return ts;
  }
  static public long[] append(long[] xs, long y) {
    return insert(xs, xs.length, y);
  }
  static public long[] prepend(long x, long[] ys) {
    return insert(ys, 0, x);
  }
  /**
   * Long form of the single-element insert.
   */
  static public long[] insert(long[] xs, int off, long y) {
    long[] ts = spine(xs, xs.length + 1);
    if (off > 0) {
      System.arraycopy(xs, 0, ts, 0, off);
    } 
    ts[off] = y;
    if (off < xs.length) {
      System.arraycopy(xs, off, ts, off + 1, xs.length - off);
    }
    return ts;
  }
  static public long[] insert(long[] ts, int pos, long[] rs) {
    return insert(ts, pos, 0, rs);
  }
  static public long[] insert(long[] ts, int pos, int del, long[] rs) {
    return insert(ts, 0, ts.length, pos, del, rs, 0, rs.length);
  }
  /**
   * Long splice. The third arraycopy reads ts from pos + del, so the deleted run is never copied.
   */
  static public long[] insert(long[] ts, int toff, int tlen,
                                   int pos, int del,
                                   long[] rs, int roff, int rlen) {
    int pl = pos - toff;
    long[] zs = spine(ts, tlen - del + rlen);
    System.arraycopy(ts, toff, zs, 0, pl);
    System.arraycopy(rs, roff, zs, pl, rlen);
    System.arraycopy(ts, pos + del, zs, pl + rlen, tlen - (pl + del));
    return zs;
  }
  
  /**
   * Long form of the single-slot replacement.
   */
  static public long[] with(long[] xs, int off, long y) {
    long[] ts = spine(xs, xs.length);
    if (off > 0) {
      System.arraycopy(xs, 0, ts, 0, off);
    }
    ts[off] = y;
    int noff = off + 1;
    if (noff < xs.length) {
      System.arraycopy(xs, noff, ts, noff, xs.length - noff);
    }
    return ts;
  }
  /**
   * Long form of remove. The input comes back unchanged for a bad index.
   */
  static public long[] remove(long[] xs, int i) {
    if (i < 0 || xs.length <= i ) { return xs; }
    long[] ts = spine(xs, xs.length - 1);
    if (0 < i) {
      System.arraycopy(xs, 0, ts, 0, i);
    }
    if (i < ts.length) {
      System.arraycopy(xs, i+1, ts, i, ts.length - i);
    }
    return ts;
  }

  static public float[] concat(float[] xs, float[] ys) {
    return concat(xs, 0, xs.length, ys, 0, ys.length);
  }
  /**
   * Float form of the range join. Slots padded with 0.0f are overwritten by ys.
   */
  static public float[] concat(float[] xs, int xoff, int xlen, float[] ys, int yoff, int ylen) {
    int tlen = xlen + ylen;
    float[] ts = copyOf(xs, xoff, tlen);
    System.arraycopy(ys, yoff, ts, xlen, ylen);
    return ts;
  }
  /**
   * Float form of the multi-way join.
   */
  static public float[] concat(float[] xs, float[]... yss) {
    int len = xs.length;
    for (float[] ys : yss) {
      len += ys.length;
    }
    float[] ts = spine(xs, len);
    System.arraycopy(xs, 0, ts, 0, xs.length);

    int i = xs.length;
    for (float[] ys : yss) {
      System.arraycopy(ys, 0, ts, i, ys.length);
      i += ys.length;
    }

    return ts;
  }
  static public float[] append(float[] xs, float y) {
    return insert(xs, xs.length, y);
  }
  static public float[] prepend(float x, float[] ys) {
    return insert(ys, 0, x);
  }
  /**
   * Float form of the single-element insert. y is stored bit for bit, including NaN.
   */
  static public float[] insert(float[] xs, int off, float y) {
    float[] ts = spine(xs, xs.length + 1);
    if (off > 0) {
      System.arraycopy(xs, 0, ts, 0, off);
    } 
    ts[off] = y;
    if (off < xs.length) {
      System.arraycopy(xs, off, ts, off + 1, xs.length - off);
    }
    return ts;
  }
  static public float[] insert(float[] ts, int pos, float[] rs) {
    return insert(ts, pos, 0, rs);
  }
  static public float[] insert(float[] ts, int pos, int del, float[] rs) {
    return insert(ts, 0, ts.length, pos, del, rs, 0, rs.length);
  }
  /**
   * Float splice, with the same window rules as the other element types.
   */
  static public float[] insert(float[] ts, int toff, int tlen,
                                   int pos, int del,
                                   float[] rs, int roff, int rlen) {
    int pl = pos - toff;
    float[] zs = spine(ts, tlen - del + rlen);
    System.arraycopy(ts, toff, zs, 0, pl);
    System.arraycopy(rs, roff, zs, pl, rlen);
    System.arraycopy(ts, pos + del, zs, pl + rlen, tlen - (pl + del));
    return zs;
  }
  
  /**
   * Float form of the single-slot replacement.
   */
  static public float[] with(float[] xs, int off, float y) {
    float[] ts = spine(xs, xs.length);
    if (off > 0) {
      System.arraycopy(xs, 0, ts, 0, off);
    }
    ts[off] = y;
    int noff = off + 1;
    if (noff < xs.length) {
      System.arraycopy(xs, noff, ts, noff, xs.length - noff);
    }
    return ts;
  }
  /**
   * Float form of remove.
   */
  static public float[] remove(float[] xs, int i) {
    if (i < 0 || xs.length <= i ) { return xs; }
    float[] ts = spine(xs, xs.length - 1);
    if (0 < i) {
      System.arraycopy(xs, 0, ts, 0, i);
    }
    if (i < ts.length) {
      System.arraycopy(xs, i+1, ts, i, ts.length - i);
    }
    return ts;
  }

  static public double[] concat(double[] xs, double[] ys) {
    return concat(xs, 0, xs.length, ys, 0, ys.length);
  }
  /**
   * Double form of the range join. Slots padded with 0.0 are overwritten by ys.
   */
  static public double[] concat(double[] xs, int xoff, int xlen, double[] ys, int yoff, int ylen) {
    int tlen = xlen + ylen;
    double[] ts = copyOf(xs, xoff, tlen);
    System.arraycopy(ys, yoff, ts, xlen, ylen);
    return ts;
  }
  /**
   * Double form of the multi-way join.
   */
  static public double[] concat(double[] xs, double[]... yss) {
    int len = xs.length;
    for (double[] ys : yss) {
      len += ys.length;
    }
    double[] ts = spine(xs, len);
    System.arraycopy(xs, 0, ts, 0, xs.length);

    int i = xs.length;
    for (double[] ys : yss) {
      System.arraycopy(ys, 0, ts, i, ys.length);
      i += ys.length;
    }

    return ts;
  }
  static public double[] append(double[] xs, double y) {
    return insert(xs, xs.length, y);
  }
  static public double[] prepend(double x, double[] ys) {
    return insert(ys, 0, x);
  }
  /**
   * Double form of the single-element insert.
   */
  static public double[] insert(double[] xs, int off, double y) {
    double[] ts = spine(xs, xs.length + 1);
    if (off > 0) {
      System.arraycopy(xs, 0, ts, 0, off);
    } 
    ts[off] = y;
    if (off < xs.length) {
      System.arraycopy(xs, off, ts, off + 1, xs.length - off);
    }
    return ts;
  }
  static public double[] insert(double[] ts, int pos, double[] rs) {
    return insert(ts, pos, 0, rs);
  }
  static public double[] insert(double[] ts, int pos, int del, double[] rs) {
    return insert(ts, 0, ts.length, pos, del, rs, 0, rs.length);
  }
  /**
   * Double splice, with the same window rules as the other element types.
   */
  static public double[] insert(double[] ts, int toff, int tlen,
                                   int pos, int del,
                                   double[] rs, int roff, int rlen) {
    int pl = pos - toff;
    double[] zs = spine(ts, tlen - del + rlen);
    System.arraycopy(ts, toff, zs, 0, pl);
    System.arraycopy(rs, roff, zs, pl, rlen);
    System.arraycopy(ts, pos + del, zs, pl + rlen, tlen - (pl + del));
    return zs;
  }
  
  /**
   * Double form of the single-slot replacement.
   */
  static public double[] with(double[] xs, int off, double y) {
    double[] ts = spine(xs, xs.length);
    if (off > 0) {
      System.arraycopy(xs, 0, ts, 0, off);
    }
    ts[off] = y;
    int noff = off + 1;
    if (noff < xs.length) {
      System.arraycopy(xs, noff, ts, noff, xs.length - noff);
    }
    return ts;
  }
  /**
   * Double form of remove.
   */
  static public double[] remove(double[] xs, int i) {
    if (i < 0 || xs.length <= i ) { return xs; }
    double[] ts = spine(xs, xs.length - 1);
    if (0 < i) {
      System.arraycopy(xs, 0, ts, 0, i);
    }
    if (i < ts.length) {
      System.arraycopy(xs, i+1, ts, i, ts.length - i);
    }
    return ts;
  }

  static public <T> T[] concat(T[] xs, T[] ys) {
    return concat(xs, 0, xs.length, ys, 0, ys.length);
  }
  /**
   * Object form. The result keeps the runtime class of xs, because copyOf reuses it, so
   * System.arraycopy throws ArrayStoreException if an element of ys cannot be stored there, such
   * as an Integer into a String[].
   */
  static public <T> T[] concat(T[] xs, int xoff, int xlen, T[] ys, int yoff, int ylen) {
    int tlen = xlen + ylen;
    T[] ts = copyOf(xs, xoff, tlen);
    System.arraycopy(ys, yoff, ts, xlen, ylen);
    return ts;
  }
  /**
   * Allocates through spine, so the result has the runtime class of xs and every element of yss
   * must fit that class.
   */
  static public <T> T[] concat(T[] xs, T[]... yss) {
    int len = xs.length;
    for (T[] ys : yss) {
      len += ys.length;
    }
    T[] ts = spine(xs, len);
    System.arraycopy(xs, 0, ts, 0, xs.length);

    int i = xs.length;
    for (T[] ys : yss) {
      System.arraycopy(ys, 0, ts, i, ys.length);
      i += ys.length;
    }

    return ts;
  }
  static public <T> T[] append(T[] xs, T y) {
    // Object form. A null y is appended as an ordinary element.
    return insert(xs, xs.length, y);
  }
  static public <T> T[] prepend(T x, T[] ys) {
    return insert(ys, 0, x);
  }
  /**
   * The new array has the runtime class of xs, so y must be storable in it or the store throws
   * ArrayStoreException.
   */
  static public <T> T[] insert(T[] xs, int off, T y) {
    T[] ts = spine(xs, xs.length + 1);
    if (off > 0) {
      System.arraycopy(xs, 0, ts, 0, off);
    } 
    ts[off] = y;
    if (off < xs.length) {
      System.arraycopy(xs, off, ts, off + 1, xs.length - off);
    }
    return ts;
  }
  static public <T> T[] insert(T[] ts, int pos, T[] rs) {
    return insert(ts, pos, 0, rs);
  }
  static public <T> T[] insert(T[] ts, int pos, int del, T[] rs) {
    return insert(ts, 0, ts.length, pos, del, rs, 0, rs.length);
  }
  /**
   * Moves references only, so the result shares its element objects with ts and rs.
   */
  static public <T> T[] insert(T[] ts, int toff, int tlen,
                                   int pos, int del,
                                   T[] rs, int roff, int rlen) {
    int pl = pos - toff;
    T[] zs = spine(ts, tlen - del + rlen);
    System.arraycopy(ts, toff, zs, 0, pl);
    System.arraycopy(rs, roff, zs, pl, rlen);
    System.arraycopy(ts, pos + del, zs, pl + rlen, tlen - (pl + del));
    return zs;
  }
  
  /**
   * Object form: {"a","b"} with off 1 and y "c" gives a new {"a","c"}.
   */
  static public <T> T[] with(T[] xs, int off, T y) {
    T[] ts = spine(xs, xs.length);
    if (off > 0) {
      System.arraycopy(xs, 0, ts, 0, off);
    }
    ts[off] = y;
    int noff = off + 1;
    if (noff < xs.length) {
      System.arraycopy(xs, noff, ts, noff, xs.length - noff);
    }
    return ts;
  }
  /**
   * Object form. Dropped references are simply not copied, and the input array still holds them.
   */
  static public <T> T[] remove(T[] xs, int i) {
    if (i < 0 || xs.length <= i ) { return xs; }
    T[] ts = spine(xs, xs.length - 1);
    if (0 < i) {
      System.arraycopy(xs, 0, ts, 0, i);
    }
    if (i < ts.length) {
      System.arraycopy(xs, i+1, ts, i, ts.length - i);
    }
    return ts;
  }

  /**
   * Fills every slot explicitly. For false this repeats the default, so the result equals new
   * boolean[n]. A negative n throws NegativeArraySizeException at allocation, and n 0 gives an
   * empty array.
   */
  static public boolean[] repeat(boolean value, int n) {
    boolean[] xs = new boolean[n];

    for (int i = 0; i < n; i++) {
      xs[i] = value;
    }
    
    return xs;
  }

  /**
   * Byte form: repeat((byte) 7, 3) gives {7,7,7}.
   */
  static public byte[] repeat(byte value, int n) {
    byte[] xs = new byte[n];

    for (int i = 0; i < n; i++) {
      xs[i] = value;
    }
    
    return xs;
  }

  /**
   * Char form: repeat('-', 4) gives "----" as chars.
   */
  static public char[] repeat(char value, int n) {
    char[] xs = new char[n];

    for (int i = 0; i < n; i++) {
      xs[i] = value;
    }
    
    return xs;
  }

  /**
   * Short form of the filled array.
   */
  static public short[] repeat(short value, int n) {
    short[] xs = new short[n];

    for (int i = 0; i < n; i++) {
      xs[i] = value;
    }
    
    return xs;
  }

  /**
   * Int form. A value of 0 gives the same contents as new int[n].
   */
  static public int[] repeat(int value, int n) {
    int[] xs = new int[n];

    for (int i = 0; i < n; i++) {
      xs[i] = value;
    }
    
    return xs;
  }

  /**
   * Long form of the filled array.
   */
  static public long[] repeat(long value, int n) {
    long[] xs = new long[n];

    for (int i = 0; i < n; i++) {
      xs[i] = value;
    }
    
    return xs;
  }

  /**
   * Float form. NaN is copied into each slot as given.
   */
  static public float[] repeat(float value, int n) {
    float[] xs = new float[n];
    for (int i = 0; i < n; i++) {
      xs[i] = value;
    }
    
    return xs;
  }

  /**
   * Double form of the filled array.
   */
  static public double[] repeat(double value, int n) {
    double[] xs = new double[n];

    for (int i = 0; i < n; i++) {
      xs[i] = value;
    }
    
    return xs;
  }

  static public <T> T[] repeat(T value, int n) {
    // The array class is taken from value.getClass(), the exact runtime class, so
    // repeat(Integer.valueOf(1), 2) gives an Integer[] even when T is inferred as Number. Storing
    // a Double into that array later throws ArrayStoreException. A null value throws
    // NullPointerException from getClass.
    Class<T> klass = (Class<T>) value.getClass();
    return repeat(klass, value, n);
  }

  /**
   * Every slot holds the same reference, not a copy, so a change to a mutable value through one
   * slot is seen through all of them. E extends T lets a value of a subtype fill an array of the
   * wider class klass.
   */
  static public <T, E extends T> T[] repeat(Class<T> klass, E value, int n) {
    T[] xs = array(klass, n);

    for (int i = 0; i < n; i++) {
      xs[i] = (T) value;
    }

    return xs;
  }

  /*
   * swap
   */
  public static void exch(boolean[] xs, int i, int j) {
    // Exchanges through tmp. When i equals j the array is unchanged. An index outside [0,
    // xs.length) throws before any slot is written, because each read happens before the matching
    // store.
    boolean tmp = xs[i];
    xs[i] = xs[j]; 
    xs[j] = tmp; 
  }
  public static void swap(boolean[] xs, int i, int j) {
    // swap is another name for exch. Both change xs in place, unlike the copying edits.
    exch(xs, i, j);
  }

  public static void exch(byte[] xs, int i, int j) {
    // Byte form of the in-place exchange.
    byte tmp = xs[i];
    xs[i] = xs[j]; 
    xs[j] = tmp; 
  }
  public static void swap(byte[] xs, int i, int j) {
    exch(xs, i, j);
  }
  
  public static void exch(char[] xs, int i, int j) {
    // Char form of the in-place exchange.
    char tmp = xs[i];
    xs[i] = xs[j]; 
    xs[j] = tmp; 
  }
  public static void swap(char[] xs, int i, int j) {
    exch(xs, i, j);
  }

  public static void exch(short[] xs, int i, int j) {
    // Short form of the in-place exchange.
    short tmp = xs[i];
    xs[i] = xs[j]; 
    xs[j] = tmp; 
  }
  public static void swap(short[] xs, int i, int j) {
    exch(xs, i, j);
  }
  
  public static void exch(int[] xs, int i, int j) {
    // Int form: {1,2,3} with i 0 and j 2 becomes {3,2,1}.
    int tmp = xs[i];
    xs[i] = xs[j]; 
    xs[j] = tmp; 
  }
  public static void swap(int[] xs, int i, int j) {
    exch(xs, i, j);
  }

  public static void exch(long[] xs, int i, int j) {
    // Long form of the in-place exchange.
    long tmp = xs[i];
    xs[i] = xs[j]; 
    xs[j] = tmp; 
  }
  public static void swap(long[] xs, int i, int j) {
    exch(xs, i, j);
  }

  public static void exch(float[] xs, int i, int j) {
    // Float form of the in-place exchange.
    float tmp = xs[i];
    xs[i] = xs[j]; 
    xs[j] = tmp; 
  }
  public static void swap(float[] xs, int i, int j) {
    exch(xs, i, j);
  }

  public static void exch(double[] xs, int i, int j) {
    // Double form of the in-place exchange.
    double tmp = xs[i];
    xs[i] = xs[j]; 
    xs[j] = tmp; 
  }
  public static void swap(double[] xs, int i, int j) {
    exch(xs, i, j);
  }

  public static void exch(Object[] xs, int i, int j) {
    // Object[] covers every reference array. No ArrayStoreException can arise, because both values
    // were read from this same array.
    Object tmp = xs[i];
    xs[i] = xs[j]; 
    xs[j] = tmp; 
  }
  public static void swap(Object[] xs, int i, int j) {
    exch(xs, i, j);
  }

  /*
   * predicates
   */
  static public boolean isEmpty(boolean[] bs) {
    // Null counts as empty here, and length reports 0 for null. isRun, isAll and the comparisons
    // read bs.length or elements directly and throw NullPointerException on null.
    return bs == null || bs.length == 0;
  }
  static public int length(boolean[] bs) {
    return bs == null ? 0 : bs.length;
  }
  static public boolean isRun(boolean[] bs) {
    // Whole-array form. An empty array counts as a run.
    return isRun(bs, 0, bs.length);
  }
  static public boolean isRun(boolean[] bs, int off, int len) {
    // True when all len elements from off equal bs[off]. A len of 0 or 1 gives true without
    // reading bs[off], so an empty range at the end of the array is safe. For {T,T,F}, a len of 2
    // is true and a len of 3 is false.
    return len <= 1 || isAll(bs[off], bs, off + 1, len - 1);
  }
    
  static public boolean isAll(boolean v, boolean[] bs) {
    return isAll(v, bs, 0, bs.length);
  }
  /**
   * Scans [off, off + len) and stops at the first element that Comparisons.equals reports as
   * different from v. An empty range returns true.
   */
  static public boolean isAll(boolean v, boolean[] bs, int off, int len) {
    int end = off + len;
    for (int i = off; i < end; i++) {
      if (! Comparisons.equals(v, bs[i])) {
        return false;
      }
    }
    return true;
  }
  static public boolean isEmpty(byte[] bs) {
    return bs == null || bs.length == 0;
  }
  static public int length(byte[] bs) {
    return bs == null ? 0 : bs.length;
  }
  static public boolean isRun(byte[] bs) {
    return isRun(bs, 0, bs.length);
  }
  static public boolean isRun(byte[] bs, int off, int len) {
    // Byte form: {4,4,4} is a run, while {4,4,5} fails when index 2 is compared with bs[0].
    return len <= 1 || isAll(bs[off], bs, off + 1, len - 1);
  }
    
  static public boolean isAll(byte v, byte[] bs) {
    return isAll(v, bs, 0, bs.length);
  }
  /**
   * Byte form. v is compared against each element in turn with v as the first argument.
   */
  static public boolean isAll(byte v, byte[] bs, int off, int len) {
    int end = off + len;
    for (int i = off; i < end; i++) {
      if (! Comparisons.equals(v, bs[i])) {
        return false;
      }
    }
    return true;
  }
  static public boolean isEmpty(char[] bs) {
    return bs == null || bs.length == 0;
  }
  static public int length(char[] bs) {
    return bs == null ? 0 : bs.length;
  }
  static public boolean isRun(char[] bs) {
    return isRun(bs, 0, bs.length);
  }
  static public boolean isRun(char[] bs, int off, int len) {
    return len <= 1 || isAll(bs[off], bs, off + 1, len - 1);
  }
    
  static public boolean isAll(char v, char[] bs) {
    return isAll(v, bs, 0, bs.length);
  }
  /**
   * Char form: isAll(' ', the chars of "  ", 0, 2) is true, while a range that contains any other
   * char is false.
   */
  static public boolean isAll(char v, char[] bs, int off, int len) {
    int end = off + len;
    for (int i = off; i < end; i++) {
      if (! Comparisons.equals(v, bs[i])) {
        return false;
      }
    }
    return true;
  }
  static public boolean isEmpty(short[] bs) {
    return bs == null || bs.length == 0;
  }
  static public int length(short[] bs) {
    return bs == null ? 0 : bs.length;
  }
  static public boolean isRun(short[] bs) {
    return isRun(bs, 0, bs.length);
  }
  static public boolean isRun(short[] bs, int off, int len) {
    return len <= 1 || isAll(bs[off], bs, off + 1, len - 1);
  }
    
  static public boolean isAll(short v, short[] bs) {
    return isAll(v, bs, 0, bs.length);
  }
  static public boolean isAll(short v, short[] bs, int off, int len) {
    int end = off + len;
    for (int i = off; i < end; i++) {
      if (! Comparisons.equals(v, bs[i])) {
        return false;
      }
    }
    return true;
  }
  static public boolean isEmpty(int[] bs) {
    return bs == null || bs.length == 0;
  }
  static public int length(int[] bs) {
    return bs == null ? 0 : bs.length;
  }
  static public boolean isRun(int[] bs) {
    return isRun(bs, 0, bs.length);
  }
  static public boolean isRun(int[] bs, int off, int len) {
    // Int form: a range with len 1 is always a run, whatever its single value.
    return len <= 1 || isAll(bs[off], bs, off + 1, len - 1);
  }
    
  static public boolean isAll(int v, int[] bs) {
    return isAll(v, bs, 0, bs.length);
  }
  /**
   * Int form of the all-equal scan.
   */
  static public boolean isAll(int v, int[] bs, int off, int len) {
    int end = off + len;
    for (int i = off; i < end; i++) {
      if (! Comparisons.equals(v, bs[i])) {
        return false;
      }
    }
    return true;
  }
  static public boolean isEmpty(long[] bs) {
    return bs == null || bs.length == 0;
  }
  static public int length(long[] bs) {
    return bs == null ? 0 : bs.length;
  }
  static public boolean isRun(long[] bs) {
    return isRun(bs, 0, bs.length);
  }
  static public boolean isRun(long[] bs, int off, int len) {
    return len <= 1 || isAll(bs[off], bs, off + 1, len - 1);
  }
    
  static public boolean isAll(long v, long[] bs) {
    return isAll(v, bs, 0, bs.length);
  }
  /**
   * Long form of the all-equal scan.
   */
  static public boolean isAll(long v, long[] bs, int off, int len) {
    int end = off + len;
    for (int i = off; i < end; i++) {
      if (! Comparisons.equals(v, bs[i])) {
        return false;
      }
    }
    return true;
  }
  static public boolean isEmpty(float[] bs) {
    return bs == null || bs.length == 0;
  }
  static public int length(float[] bs) {
    return bs == null ? 0 : bs.length;
  }
  static public boolean isRun(float[] bs) {
    return isRun(bs, 0, bs.length);
  }
  static public boolean isRun(float[] bs, int off, int len) {
    return len <= 1 || isAll(bs[off], bs, off + 1, len - 1);
  }
    
  static public boolean isAll(float v, float[] bs) {
    return isAll(v, bs, 0, bs.length);
  }
  /**
   * Whether NaN, or 0.0f against -0.0f, counts as equal is decided by Comparisons.equals, not
   * here.
   */
  static public boolean isAll(float v, float[] bs, int off, int len) {
    int end = off + len;
    for (int i = off; i < end; i++) {
      if (! Comparisons.equals(v, bs[i])) {
        return false;
      }
    }
    return true;
  }
  static public boolean isEmpty(double[] bs) {
    return bs == null || bs.length == 0;
  }
  static public int length(double[] bs) {
    return bs == null ? 0 : bs.length;
  }
  static public boolean isRun(double[] bs) {
    return isRun(bs, 0, bs.length);
  }
  static public boolean isRun(double[] bs, int off, int len) {
    return len <= 1 || isAll(bs[off], bs, off + 1, len - 1);
  }
    
  static public boolean isAll(double v, double[] bs) {
    return isAll(v, bs, 0, bs.length);
  }
  /**
   * Double form. Equality rules for special values come from Comparisons.equals.
   */
  static public boolean isAll(double v, double[] bs, int off, int len) {
    int end = off + len;
    for (int i = off; i < end; i++) {
      if (! Comparisons.equals(v, bs[i])) {
        return false;
      }
    }
    return true;
  }
  static public boolean isEmpty(Object[] bs) {
    return bs == null || bs.length == 0;
  }
  static public int length(Object[] bs) {
    return bs == null ? 0 : bs.length;
  }
  static public boolean isRun(Object[] bs) {
    return isRun(bs, 0, bs.length);
  }
  static public boolean isRun(Object[] bs, int off, int len) {
    // Object form. bs[off] serves as the reference value, and the remaining elements are compared
    // against it.
    return len <= 1 || isAll(bs[off], bs, off + 1, len - 1);
  }
    
  static public boolean isAll(Object v, Object[] bs) {
    return isAll(v, bs, 0, bs.length);
  }
  /**
   * Each comparison goes through Comparisons.equals with v first, so null elements and a null v
   * are handled however that method handles them. No identity test is made here.
   */
  static public boolean isAll(Object v, Object[] bs, int off, int len) {
    int end = off + len;
    for (int i = off; i < end; i++) {
      if (! Comparisons.equals(v, bs[i])) {
        return false;
      }
    }
    return true;
  }
  /*
   * comparisons 
   */
  static public boolean equals(boolean[] as, boolean[] bs) {
    // Whole-array equality: the lengths must match, and then every element pair must pass
    // Comparisons.equals.
    return equals(as, 0, as.length, bs, 0, bs.length);
  }
  static public boolean equals(boolean[] as, int aoff, boolean[] bs, int boff, int len) {
    // Compares len pairs, as[aoff+i] against bs[boff+i], without checking the lengths of the two
    // ranges, so the caller chooses len. Returns false at the first unequal pair.
    for (int i = 0; i < len; i++) {
      if (! Comparisons.equals(as[aoff + i], bs[boff + i])) {
        return false;
      }
    }
    return true;
  }
  static public boolean equals(boolean[] as, int aoff, int alen, boolean[] bs, int boff, int blen) {
    // The length check comes first, so ranges of different lengths are unequal without any element
    // being read.
    return alen == blen && equals(as, aoff, bs, boff, alen);
  }
  static public boolean isPrefix(boolean[] as, int aoff, int alen, boolean[] bs, int boff, int blen) {
    // For example, {T,F} over all of {T,F,T} is a prefix, and an equal range of the same length
    // also counts.
    return alen <= blen && equals(as, aoff, bs, boff, alen);
  }
  static public boolean isStrictPrefix(boolean[] as, int aoff, int alen, boolean[] bs, int boff, int blen) {
    // Like isPrefix, but the range of as must also be strictly shorter, so {T,F} against {T,F} is
    // false here but true for isPrefix.
    return alen < blen && equals(as, aoff, bs, boff, alen);
  }
  static public int firstDiff(boolean[] as, boolean[] bs) {
    // Whole-array form. The result lies in [0, min(as.length, bs.length)].
    return firstDiff(as, 0, as.length, bs, 0, bs.length);
  }
  static public int firstDiff(boolean[] as, int aoff, boolean[] bs, int boff, int len) {
    // Counts the leading pairs that are equal. The result is the index, relative to the offsets,
    // of the first unequal pair, or len if there is none.
    int i = 0;
    while (i < len && Comparisons.equals(as[aoff + i], bs[boff + i])) {
      i += 1;
    }
    return i;
  }
  static public int firstDiff(boolean[] as, int aoff, int alen, boolean[] bs, int boff, int blen) {
    // Scans only up to the shorter range, so {T,F} against {T,F,T} returns 2, the same as two
    // equal 2-element arrays. A result below min(alen, blen) marks a real mismatch.
    return firstDiff(as, aoff, bs, boff, Math.min(alen, blen));
  }
  static public boolean equals(byte[] as, byte[] bs) {
    // Byte form of whole-array equality.
    return equals(as, 0, as.length, bs, 0, bs.length);
  }
  static public boolean equals(byte[] as, int aoff, byte[] bs, int boff, int len) {
    for (int i = 0; i < len; i++) {
      if (! Comparisons.equals(as[aoff + i], bs[boff + i])) {
        return false;
      }
    }
    return true;
  }
  static public boolean equals(byte[] as, int aoff, int alen, byte[] bs, int boff, int blen) {
    // Byte form: {1,2} against {1,2,0} is false because the lengths differ.
    return alen == blen && equals(as, aoff, bs, boff, alen);
  }
  static public boolean isPrefix(byte[] as, int aoff, int alen, byte[] bs, int boff, int blen) {
    // Byte form: {1} over {1,2} is a prefix, while {2} over {1,2} is not.
    return alen <= blen && equals(as, aoff, bs, boff, alen);
  }
  static public boolean isStrictPrefix(byte[] as, int aoff, int alen, byte[] bs, int boff, int blen) {
    return alen < blen && equals(as, aoff, bs, boff, alen);
  }
  static public int firstDiff(byte[] as, byte[] bs) {
    return firstDiff(as, 0, as.length, bs, 0, bs.length);
  }
  static public int firstDiff(byte[] as, int aoff, byte[] bs, int boff, int len) {
    // Byte form: {1,2,3} against {1,2,4} gives 2, and against {9} gives 0.
    int i = 0;
    while (i < len && Comparisons.equals(as[aoff + i], bs[boff + i])) {
      i += 1;
    }
    return i;
  }
  static public int firstDiff(byte[] as, int aoff, int alen, byte[] bs, int boff, int blen) {
    return firstDiff(as, aoff, bs, boff, Math.min(alen, blen));
  }
  static public boolean equals(char[] as, char[] bs) {
    // Char form of whole-array equality.
    return equals(as, 0, as.length, bs, 0, bs.length);
  }
  static public boolean equals(char[] as, int aoff, char[] bs, int boff, int len) {
    for (int i = 0; i < len; i++) {
      if (! Comparisons.equals(as[aoff + i], bs[boff + i])) {
        return false;
      }
    }
    return true;
  }
  static public boolean equals(char[] as, int aoff, int alen, char[] bs, int boff, int blen) {
    return alen == blen && equals(as, aoff, bs, boff, alen);
  }
  static public boolean isPrefix(char[] as, int aoff, int alen, char[] bs, int boff, int blen) {
    return alen <= blen && equals(as, aoff, bs, boff, alen);
  }
  static public boolean isStrictPrefix(char[] as, int aoff, int alen, char[] bs, int boff, int blen) {
    // Char form: "ab" is a strict prefix of "abc" but not of "ab".
    return alen < blen && equals(as, aoff, bs, boff, alen);
  }
  static public int firstDiff(char[] as, char[] bs) {
    return firstDiff(as, 0, as.length, bs, 0, bs.length);
  }
  static public int firstDiff(char[] as, int aoff, char[] bs, int boff, int len) {
    // Char form: "abc" against "abd" gives 2.
    int i = 0;
    while (i < len && Comparisons.equals(as[aoff + i], bs[boff + i])) {
      i += 1;
    }
    return i;
  }
  static public int firstDiff(char[] as, int aoff, int alen, char[] bs, int boff, int blen) {
    return firstDiff(as, aoff, bs, boff, Math.min(alen, blen));
  }
  static public boolean equals(short[] as, short[] bs) {
    return equals(as, 0, as.length, bs, 0, bs.length);
  }
  static public boolean equals(short[] as, int aoff, short[] bs, int boff, int len) {
    for (int i = 0; i < len; i++) {
      if (! Comparisons.equals(as[aoff + i], bs[boff + i])) {
        return false;
      }
    }
    return true;
  }
  static public boolean equals(short[] as, int aoff, int alen, short[] bs, int boff, int blen) {
    // Short form. Lengths are compared before any element is read.
    return alen == blen && equals(as, aoff, bs, boff, alen);
  }
  static public boolean isPrefix(short[] as, int aoff, int alen, short[] bs, int boff, int blen) {
    return alen <= blen && equals(as, aoff, bs, boff, alen);
  }
  static public boolean isStrictPrefix(short[] as, int aoff, int alen, short[] bs, int boff, int blen) {
    return alen < blen && equals(as, aoff, bs, boff, alen);
  }
  static public int firstDiff(short[] as, short[] bs) {
    return firstDiff(as, 0, as.length, bs, 0, bs.length);
  }
  static public int firstDiff(short[] as, int aoff, short[] bs, int boff, int len) {
    int i = 0;
    while (i < len && Comparisons.equals(as[aoff + i], bs[boff + i])) {
      i += 1;
    }
    return i;
  }
  static public int firstDiff(short[] as, int aoff, int alen, short[] bs, int boff, int blen) {
    return firstDiff(as, aoff, bs, boff, Math.min(alen, blen));
  }
  static public boolean equals(int[] as, int[] bs) {
    return equals(as, 0, as.length, bs, 0, bs.length);
  }
  static public boolean equals(int[] as, int aoff, int[] bs, int boff, int len) {
    // Int form. The loop stops at the first unequal pair.
    for (int i = 0; i < len; i++) {
      if (! Comparisons.equals(as[aoff + i], bs[boff + i])) {
        return false;
      }
    }
    return true;
  }
  static public boolean equals(int[] as, int aoff, int alen, int[] bs, int boff, int blen) {
    return alen == blen && equals(as, aoff, bs, boff, alen);
  }
  static public boolean isPrefix(int[] as, int aoff, int alen, int[] bs, int boff, int blen) {
    return alen <= blen && equals(as, aoff, bs, boff, alen);
  }
  static public boolean isStrictPrefix(int[] as, int aoff, int alen, int[] bs, int boff, int blen) {
    return alen < blen && equals(as, aoff, bs, boff, alen);
  }
  static public int firstDiff(int[] as, int[] bs) {
    return firstDiff(as, 0, as.length, bs, 0, bs.length);
  }
  static public int firstDiff(int[] as, int aoff, int[] bs, int boff, int len) {
    int i = 0;
    while (i < len && Comparisons.equals(as[aoff + i], bs[boff + i])) {
      i += 1;
    }
    return i;
  }
  static public int firstDiff(int[] as, int aoff, int alen, int[] bs, int boff, int blen) {
    // Int form: {7,8} against {7,9,9} gives 1, the index of the first unequal pair.
    return firstDiff(as, aoff, bs, boff, Math.min(alen, blen));
  }
  static public boolean equals(long[] as, long[] bs) {
    return equals(as, 0, as.length, bs, 0, bs.length);
  }
  static public boolean equals(long[] as, int aoff, long[] bs, int boff, int len) {
    for (int i = 0; i < len; i++) {
      if (! Comparisons.equals(as[aoff + i], bs[boff + i])) {
        return false;
      }
    }
    return true;
  }
  static public boolean equals(long[] as, int aoff, int alen, long[] bs, int boff, int blen) {
    return alen == blen && equals(as, aoff, bs, boff, alen);
  }
  static public boolean isPrefix(long[] as, int aoff, int alen, long[] bs, int boff, int blen) {
    return alen <= blen && equals(as, aoff, bs, boff, alen);
  }
  static public boolean isStrictPrefix(long[] as, int aoff, int alen, long[] bs, int boff, int blen) {
    return alen < blen && equals(as, aoff, bs, boff, alen);
  }
  static public int firstDiff(long[] as, long[] bs) {
    return firstDiff(as, 0, as.length, bs, 0, bs.length);
  }
  static public int firstDiff(long[] as, int aoff, long[] bs, int boff, int len) {
    int i = 0;
    while (i < len && Comparisons.equals(as[aoff + i], bs[boff + i])) {
      i += 1;
    }
    return i;
  }
  static public int firstDiff(long[] as, int aoff, int alen, long[] bs, int boff, int blen) {
    return firstDiff(as, aoff, bs, boff, Math.min(alen, blen));
  }
  static public boolean equals(float[] as, float[] bs) {
    return equals(as, 0, as.length, bs, 0, bs.length);
  }
  static public boolean equals(float[] as, int aoff, float[] bs, int boff, int len) {
    // Float form. Element equality comes from Comparisons.equals.
    for (int i = 0; i < len; i++) {
      if (! Comparisons.equals(as[aoff + i], bs[boff + i])) {
        return false;
      }
    }
    return true;
  }
  static public boolean equals(float[] as, int aoff, int alen, float[] bs, int boff, int blen) {
    return alen == blen && equals(as, aoff, bs, boff, alen);
  }
  static public boolean isPrefix(float[] as, int aoff, int alen, float[] bs, int boff, int blen) {
    return alen <= blen && equals(as, aoff, bs, boff, alen);
  }
  static public boolean isStrictPrefix(float[] as, int aoff, int alen, float[] bs, int boff, int blen) {
    return alen < blen && equals(as, aoff, bs, boff, alen);
  }
  static public int firstDiff(float[] as, float[] bs) {
    return firstDiff(as, 0, as.length, bs, 0, bs.length);
  }
  static public int firstDiff(float[] as, int aoff, float[] bs, int boff, int len) {
    int i = 0;
    while (i < len && Comparisons.equals(as[aoff + i], bs[boff + i])) {
      i += 1;
    }
    return i;
  }
  static public int firstDiff(float[] as, int aoff, int alen, float[] bs, int boff, int blen) {
    return firstDiff(as, aoff, bs, boff, Math.min(alen, blen));
  }
  static public boolean equals(double[] as, double[] bs) {
    return equals(as, 0, as.length, bs, 0, bs.length);
  }
  static public boolean equals(double[] as, int aoff, double[] bs, int boff, int len) {
    // Double form. Element equality comes from Comparisons.equals.
    for (int i = 0; i < len; i++) {
      if (! Comparisons.equals(as[aoff + i], bs[boff + i])) {
        return false;
      }
    }
    return true;
  }
  static public boolean equals(double[] as, int aoff, int alen, double[] bs, int boff, int blen) {
    return alen == blen && equals(as, aoff, bs, boff, alen);
  }
  static public boolean isPrefix(double[] as, int aoff, int alen, double[] bs, int boff, int blen) {
    return alen <= blen && equals(as, aoff, bs, boff, alen);
  }
  static public boolean isStrictPrefix(double[] as, int aoff, int alen, double[] bs, int boff, int blen) {
    return alen < blen && equals(as, aoff, bs, boff, alen);
  }
  static public int firstDiff(double[] as, double[] bs) {
    return firstDiff(as, 0, as.length, bs, 0, bs.length);
  }
  static public int firstDiff(double[] as, int aoff, double[] bs, int boff, int len) {
    int i = 0;
    while (i < len && Comparisons.equals(as[aoff + i], bs[boff + i])) {
      i += 1;
    }
    return i;
  }
  static public int firstDiff(double[] as, int aoff, int alen, double[] bs, int boff, int blen) {
    return firstDiff(as, aoff, bs, boff, Math.min(alen, blen));
  }
  static public boolean equals(Object[] as, Object[] bs) {
    return equals(as, 0, as.length, bs, 0, bs.length);
  }
  static public boolean equals(Object[] as, int aoff, Object[] bs, int boff, int len) {
    // Object form. No reference identity test is made here, and each pair goes to
    // Comparisons.equals, including pairs with nulls.
    for (int i = 0; i < len; i++) {
      if (! Comparisons.equals(as[aoff + i], bs[boff + i])) {
        return false;
      }
    }
    return true;
  }
  static public boolean equals(Object[] as, int aoff, int alen, Object[] bs, int boff, int blen) {
    return alen == blen && equals(as, aoff, bs, boff, alen);
  }
  static public boolean isPrefix(Object[] as, int aoff, int alen, Object[] bs, int boff, int blen) {
    return alen <= blen && equals(as, aoff, bs, boff, alen);
  }
  static public boolean isStrictPrefix(Object[] as, int aoff, int alen, Object[] bs, int boff, int blen) {
    return alen < blen && equals(as, aoff, bs, boff, alen);
  }
  static public int firstDiff(Object[] as, Object[] bs) {
    return firstDiff(as, 0, as.length, bs, 0, bs.length);
  }
  static public int firstDiff(Object[] as, int aoff, Object[] bs, int boff, int len) {
    // Object form: the count of leading element pairs that Comparisons.equals accepts.
    int i = 0;
    while (i < len && Comparisons.equals(as[aoff + i], bs[boff + i])) {
      i += 1;
    }
    return i;
  }
  static public int firstDiff(Object[] as, int aoff, int alen, Object[] bs, int boff, int blen) {
    return firstDiff(as, aoff, bs, boff, Math.min(alen, blen));
  }
  /* Comparators */
  /* Size */
  static public int compareBySize(boolean[] as, boolean[] bs) {
    // Null handling is left to Comparisons.compareNull. Only when it returns 0 and as is non-null
    // does the length-then-elements comparison run.
    int cmp = Comparisons.compareNull(as, bs);
    if (cmp == 0 && as != null) {
      cmp = compareBySize(as, 0, as.length, bs, 0, bs.length);
    }
    return cmp;
  }
  static public int compareBySize(boolean[] as, int aoff, int alen, boolean[] bs, int boff, int blen) {
    // Orders by range length first, so different lengths are decided without reading any element.
    // Only equal lengths reach the element loop, which returns the first nonzero element
    // comparison. For example, {T} against {F,F} is settled by the lengths 1 and 2.
    int cmp = Comparisons.compare(alen, blen);
    if (cmp != 0) {
      return cmp;
    }
    for (int i = 0; i < alen; i++) {
      cmp = Comparisons.compare(as[aoff + i], bs[boff + i]);
      if (cmp != 0) {
        return cmp;
      }
    }
    return 0;
  }
  static public int compareBySize(byte[] as, byte[] bs) {
    // Byte form. Null arrays are ordered by Comparisons.compareNull.
    int cmp = Comparisons.compareNull(as, bs);
    if (cmp == 0 && as != null) {
      cmp = compareBySize(as, 0, as.length, bs, 0, bs.length);
    }
    return cmp;
  }
  static public int compareBySize(byte[] as, int aoff, int alen, byte[] bs, int boff, int blen) {
    // Byte form: {9} against {1,1} is decided by length, even though 9 exceeds 1, while {1,2}
    // against {1,3} reaches the elements and stops at index 1.
    int cmp = Comparisons.compare(alen, blen);
    if (cmp != 0) {
      return cmp;
    }
    for (int i = 0; i < alen; i++) {
      cmp = Comparisons.compare(as[aoff + i], bs[boff + i]);
      if (cmp != 0) {
        return cmp;
      }
    }
    return 0;
  }
  static public int compareBySize(char[] as, char[] bs) {
    // Char form. Null arrays are ordered by Comparisons.compareNull.
    int cmp = Comparisons.compareNull(as, bs);
    if (cmp == 0 && as != null) {
      cmp = compareBySize(as, 0, as.length, bs, 0, bs.length);
    }
    return cmp;
  }
  static public int compareBySize(char[] as, int aoff, int alen, char[] bs, int boff, int blen) {
    // Char form: "z" against "aa" is settled by length alone.
    int cmp = Comparisons.compare(alen, blen);
    if (cmp != 0) {
      return cmp;
    }
    for (int i = 0; i < alen; i++) {
      cmp = Comparisons.compare(as[aoff + i], bs[boff + i]);
      if (cmp != 0) {
        return cmp;
      }
    }
    return 0;
  }
  static public int compareBySize(short[] as, short[] bs) {
    int cmp = Comparisons.compareNull(as, bs);
    if (cmp == 0 && as != null) {
      cmp = compareBySize(as, 0, as.length, bs, 0, bs.length);
    }
    return cmp;
  }
  static public int compareBySize(short[] as, int aoff, int alen, short[] bs, int boff, int blen) {
    // Short form. Equal lengths fall through to the element loop.
    int cmp = Comparisons.compare(alen, blen);
    if (cmp != 0) {
      return cmp;
    }
    for (int i = 0; i < alen; i++) {
      cmp = Comparisons.compare(as[aoff + i], bs[boff + i]);
      if (cmp != 0) {
        return cmp;
      }
    }
    return 0;
  }
  static public int compareBySize(int[] as, int[] bs) {
    int cmp = Comparisons.compareNull(as, bs);
    if (cmp == 0 && as != null) {
      cmp = compareBySize(as, 0, as.length, bs, 0, bs.length);
    }
    return cmp;
  }
  static public int compareBySize(int[] as, int aoff, int alen, int[] bs, int boff, int blen) {
    // Int form: {3,4} against {3,4} passes the length test, finds no unequal pair, and returns 0.
    int cmp = Comparisons.compare(alen, blen);
    if (cmp != 0) {
      return cmp;
    }
    for (int i = 0; i < alen; i++) {
      cmp = Comparisons.compare(as[aoff + i], bs[boff + i]);
      if (cmp != 0) {
        return cmp;
      }
    }
    return 0;
  }
  static public int compareBySize(long[] as, long[] bs) {
    int cmp = Comparisons.compareNull(as, bs);
    if (cmp == 0 && as != null) {
      cmp = compareBySize(as, 0, as.length, bs, 0, bs.length);
    }
    return cmp;
  }
  static public int compareBySize(long[] as, int aoff, int alen, long[] bs, int boff, int blen) {
    // Long form. Equal lengths fall through to the element loop.
    int cmp = Comparisons.compare(alen, blen);
    if (cmp != 0) {
      return cmp;
    }
    for (int i = 0; i < alen; i++) {
      cmp = Comparisons.compare(as[aoff + i], bs[boff + i]);
      if (cmp != 0) {
        return cmp;
      }
    }
    return 0;
  }
  static public int compareBySize(float[] as, float[] bs) {
    int cmp = Comparisons.compareNull(as, bs);
    if (cmp == 0 && as != null) {
      cmp = compareBySize(as, 0, as.length, bs, 0, bs.length);
    }
    return cmp;
  }
  static public int compareBySize(float[] as, int aoff, int alen, float[] bs, int boff, int blen) {
    // Float form. The element order comes from Comparisons.compare on float values.
    int cmp = Comparisons.compare(alen, blen);
    if (cmp != 0) {
      return cmp;
    }
    for (int i = 0; i < alen; i++) {
      cmp = Comparisons.compare(as[aoff + i], bs[boff + i]);
      if (cmp != 0) {
        return cmp;
      }
    }
    return 0;
  }
  static public int compareBySize(double[] as, double[] bs) {
    int cmp = Comparisons.compareNull(as, bs);
    if (cmp == 0 && as != null) {
      cmp = compareBySize(as, 0, as.length, bs, 0, bs.length);
    }
    return cmp;
  }
  static public int compareBySize(double[] as, int aoff, int alen, double[] bs, int boff, int blen) {
    // Double form. The element order comes from Comparisons.compare on double values.
    int cmp = Comparisons.compare(alen, blen);
    if (cmp != 0) {
      return cmp;
    }
    for (int i = 0; i < alen; i++) {
      cmp = Comparisons.compare(as[aoff + i], bs[boff + i]);
      if (cmp != 0) {
        return cmp;
      }
    }
    return 0;
  }
  static public int compareBySize(Object[] as, Object[] bs) {
    int cmp = Comparisons.compareNull(as, bs);
    if (cmp == 0 && as != null) {
      cmp = compareBySize(as, 0, as.length, bs, 0, bs.length);
    }
    return cmp;
  }
  static public int compareBySize(Object[] as, int aoff, int alen, Object[] bs, int boff, int blen) {
    // Object form. Each element pair goes to Comparisons.compare as Object values.
    int cmp = Comparisons.compare(alen, blen);
    if (cmp != 0) {
      return cmp;
    }
    for (int i = 0; i < alen; i++) {
      cmp = Comparisons.compare(as[aoff + i], bs[boff + i]);
      if (cmp != 0) {
        return cmp;
      }
    }
    return 0;
  }
  static public <T extends Comparable<T>> int compareBySize(T[] as, T[] bs) {
    // Declared separately from the Object[] form so that the element calls below see T as a
    // Comparable type. Arrays whose element type is not Comparable<T> can only use the Object[]
    // form.
    int cmp = Comparisons.compareNull(as, bs);
    if (cmp == 0 && as != null) {
      cmp = compareBySize(as, 0, as.length, bs, 0, bs.length);
    }
    return cmp;
  }

  static public <T extends Comparable<T>>int compareBySize(T[] as, int aoff, int alen, T[] bs, int boff, int blen) {
    // Same length-first rule as the other forms, with elements typed as T.
    int cmp = Comparisons.compare(alen, blen);
    if (cmp != 0) {
      return cmp;
    }
    for (int i = 0; i < alen; i++) {
      cmp = Comparisons.compare(as[aoff + i], bs[boff + i]);
      if (cmp != 0) {
        return cmp;
      }
    }
    return 0;
  }
  
  
  /* Lexicographic */
  static public int lex(boolean[] as, boolean[] bs) {
    // Whole-array lexicographic comparison.
    return lex(as, 0, as.length, bs, 0, bs.length);
  }
  static public int lex(boolean[] as, int aoff, int alen, boolean[] bs, int boff, int blen) {
    // Compares element by element up to the shorter length. The first nonzero comparison c is
    // combined with its offset i by Comparisons.failedAtOffset to form the result. If no pair
    // differs, Comparisons.mayFailAtEnd decides from the two lengths alone. For example, {T,F}
    // against {T,T,F} differs at i 1.
    int limit = Math.min(alen, blen);
    for (int i = 0; i < limit; i++) {
      int c = Comparisons.compare(as[aoff + i], bs[boff + i]);
      if (c != 0) {
        return Comparisons.failedAtOffset(c, i);
      }
    }
    return Comparisons.mayFailAtEnd(alen, blen);
  }
  static public int rlex(boolean[] as, boolean[] bs) {
    // Whole-array reverse comparison.
    return rlex(as, 0, as.length, bs, 0, bs.length);
  }
  static public int rlex(boolean[] as, int aoff, int alen, boolean[] bs, int boff, int blen) {
    // Reverse lexicographic: alast and blast are the last indices of each range, and i counts back
    // from them, so the arrays are compared from their ends. For an empty range alast is aoff - 1,
    // but the loop does not run.
    int alast = aoff + alen - 1;
    int blast = boff + blen - 1;
    int limit = Math.min(alen, blen);
    for (int i = 0; i < limit; i++) {
      int c = Comparisons.compare(as[alast - i], bs[blast - i]);
      if (c != 0) {
        return Comparisons.failedAtOffset(c, i);
      }
    }
    return Comparisons.mayFailAtEnd(alen, blen);
  }
  static public int lex(byte[] as, byte[] bs) {
    return lex(as, 0, as.length, bs, 0, bs.length);
  }
  static public int lex(byte[] as, int aoff, int alen, byte[] bs, int boff, int blen) {
    // Byte form: {1,2,3} against {1,5} differs at i 1, so failedAtOffset receives that comparison
    // and 1.
    int limit = Math.min(alen, blen);
    for (int i = 0; i < limit; i++) {
      int c = Comparisons.compare(as[aoff + i], bs[boff + i]);
      if (c != 0) {
        return Comparisons.failedAtOffset(c, i);
      }
    }
    return Comparisons.mayFailAtEnd(alen, blen);
  }
  static public int rlex(byte[] as, byte[] bs) {
    return rlex(as, 0, as.length, bs, 0, bs.length);
  }
  static public int rlex(byte[] as, int aoff, int alen, byte[] bs, int boff, int blen) {
    // Byte form: {1,2,3} against {0,2,3} matches at offsets 0 and 1 from the end and differs at
    // offset 2, where 1 is compared with 0. {2,3} against {1,2,3} matches both pairs and goes to
    // mayFailAtEnd.
    int alast = aoff + alen - 1;
    int blast = boff + blen - 1;
    int limit = Math.min(alen, blen);
    for (int i = 0; i < limit; i++) {
      int c = Comparisons.compare(as[alast - i], bs[blast - i]);
      if (c != 0) {
        return Comparisons.failedAtOffset(c, i);
      }
    }
    return Comparisons.mayFailAtEnd(alen, blen);
  }
  static public int lex(char[] as, char[] bs) {
    return lex(as, 0, as.length, bs, 0, bs.length);
  }
  static public int lex(char[] as, int aoff, int alen, char[] bs, int boff, int blen) {
    // Char form: "abc" against "abd" fails at offset 2.
    int limit = Math.min(alen, blen);
    for (int i = 0; i < limit; i++) {
      int c = Comparisons.compare(as[aoff + i], bs[boff + i]);
      if (c != 0) {
        return Comparisons.failedAtOffset(c, i);
      }
    }
    return Comparisons.mayFailAtEnd(alen, blen);
  }
  static public int rlex(char[] as, char[] bs) {
    return rlex(as, 0, as.length, bs, 0, bs.length);
  }
  static public int rlex(char[] as, int aoff, int alen, char[] bs, int boff, int blen) {
    // Char form: "xa" against "ya" fails at offset 1 counted from the end.
    int alast = aoff + alen - 1;
    int blast = boff + blen - 1;
    int limit = Math.min(alen, blen);
    for (int i = 0; i < limit; i++) {
      int c = Comparisons.compare(as[alast - i], bs[blast - i]);
      if (c != 0) {
        return Comparisons.failedAtOffset(c, i);
      }
    }
    return Comparisons.mayFailAtEnd(alen, blen);
  }
  static public int lex(short[] as, short[] bs) {
    return lex(as, 0, as.length, bs, 0, bs.length);
  }
  static public int lex(short[] as, int aoff, int alen, short[] bs, int boff, int blen) {
    // Short form of lexicographic order.
    int limit = Math.min(alen, blen);
    for (int i = 0; i < limit; i++) {
      int c = Comparisons.compare(as[aoff + i], bs[boff + i]);
      if (c != 0) {
        return Comparisons.failedAtOffset(c, i);
      }
    }
    return Comparisons.mayFailAtEnd(alen, blen);
  }
  static public int rlex(short[] as, short[] bs) {
    return rlex(as, 0, as.length, bs, 0, bs.length);
  }
  static public int rlex(short[] as, int aoff, int alen, short[] bs, int boff, int blen) {
    // Short form of reverse order.
    int alast = aoff + alen - 1;
    int blast = boff + blen - 1;
    int limit = Math.min(alen, blen);
    for (int i = 0; i < limit; i++) {
      int c = Comparisons.compare(as[alast - i], bs[blast - i]);
      if (c != 0) {
        return Comparisons.failedAtOffset(c, i);
      }
    }
    return Comparisons.mayFailAtEnd(alen, blen);
  }
  static public int lex(int[] as, int[] bs) {
    return lex(as, 0, as.length, bs, 0, bs.length);
  }
  static public int lex(int[] as, int aoff, int alen, int[] bs, int boff, int blen) {
    // Int form: {} against {1} runs no pairs and is decided by mayFailAtEnd(0, 1).
    int limit = Math.min(alen, blen);
    for (int i = 0; i < limit; i++) {
      int c = Comparisons.compare(as[aoff + i], bs[boff + i]);
      if (c != 0) {
        return Comparisons.failedAtOffset(c, i);
      }
    }
    return Comparisons.mayFailAtEnd(alen, blen);
  }
  static public int rlex(int[] as, int[] bs) {
    return rlex(as, 0, as.length, bs, 0, bs.length);
  }
  static public int rlex(int[] as, int aoff, int alen, int[] bs, int boff, int blen) {
    // Int form of reverse order. The offset passed to failedAtOffset counts from the last element,
    // not from aoff.
    int alast = aoff + alen - 1;
    int blast = boff + blen - 1;
    int limit = Math.min(alen, blen);
    for (int i = 0; i < limit; i++) {
      int c = Comparisons.compare(as[alast - i], bs[blast - i]);
      if (c != 0) {
        return Comparisons.failedAtOffset(c, i);
      }
    }
    return Comparisons.mayFailAtEnd(alen, blen);
  }
  static public int lex(long[] as, long[] bs) {
    return lex(as, 0, as.length, bs, 0, bs.length);
  }
  static public int lex(long[] as, int aoff, int alen, long[] bs, int boff, int blen) {
    // Long form of lexicographic order.
    int limit = Math.min(alen, blen);
    for (int i = 0; i < limit; i++) {
      int c = Comparisons.compare(as[aoff + i], bs[boff + i]);
      if (c != 0) {
        return Comparisons.failedAtOffset(c, i);
      }
    }
    return Comparisons.mayFailAtEnd(alen, blen);
  }
  static public int rlex(long[] as, long[] bs) {
    return rlex(as, 0, as.length, bs, 0, bs.length);
  }
  static public int rlex(long[] as, int aoff, int alen, long[] bs, int boff, int blen) {
    // Long form of reverse order.
    int alast = aoff + alen - 1;
    int blast = boff + blen - 1;
    int limit = Math.min(alen, blen);
    for (int i = 0; i < limit; i++) {
      int c = Comparisons.compare(as[alast - i], bs[blast - i]);
      if (c != 0) {
        return Comparisons.failedAtOffset(c, i);
      }
    }
    return Comparisons.mayFailAtEnd(alen, blen);
  }
  static public int lex(float[] as, float[] bs) {
    return lex(as, 0, as.length, bs, 0, bs.length);
  }
  static public int lex(float[] as, int aoff, int alen, float[] bs, int boff, int blen) {
    // Float form. The element order comes from Comparisons.compare on float values.
    int limit = Math.min(alen, blen);
    for (int i = 0; i < limit; i++) {
      int c = Comparisons.compare(as[aoff + i], bs[boff + i]);
      if (c != 0) {
        return Comparisons.failedAtOffset(c, i);
      }
    }
    return Comparisons.mayFailAtEnd(alen, blen);
  }
  static public int rlex(float[] as, float[] bs) {
    return rlex(as, 0, as.length, bs, 0, bs.length);
  }
  static public int rlex(float[] as, int aoff, int alen, float[] bs, int boff, int blen) {
    // Float form of reverse order.
    int alast = aoff + alen - 1;
    int blast = boff + blen - 1;
    int limit = Math.min(alen, blen);
    for (int i = 0; i < limit; i++) {
      int c = Comparisons.compare(as[alast - i], bs[blast - i]);
      if (c != 0) {
        return Comparisons.failedAtOffset(c, i);
      }
    }
    return Comparisons.mayFailAtEnd(alen, blen);
  }
  static public int lex(double[] as, double[] bs) {
    return lex(as, 0, as.length, bs, 0, bs.length);
  }
  static public int lex(double[] as, int aoff, int alen, double[] bs, int boff, int blen) {
    // Double form of lexicographic order.
    int limit = Math.min(alen, blen);
    for (int i = 0; i < limit; i++) {
      int c = Comparisons.compare(as[aoff + i], bs[boff + i]);
      if (c != 0) {
        return Comparisons.failedAtOffset(c, i);
      }
    }
    return Comparisons.mayFailAtEnd(alen, blen);
  }
  static public int rlex(double[] as, double[] bs) {
    return rlex(as, 0, as.length, bs, 0, bs.length);
  }
  static public int rlex(double[] as, int aoff, int alen, double[] bs, int boff, int blen) {
    // Double form of reverse order.
    int alast = aoff + alen - 1;
    int blast = boff + blen - 1;
    int limit = Math.min(alen, blen);
    for (int i = 0; i < limit; i++) {
      int c = Comparisons.compare(as[alast - i], bs[blast - i]);
      if (c != 0) {
        return Comparisons.failedAtOffset(c, i);
      }
    }
    return Comparisons.mayFailAtEnd(alen, blen);
  }
  static public int lex(Object[] as, Object[] bs) {
    return lex(as, 0, as.length, bs, 0, bs.length);
  }
  static public int lex(Object[] as, int aoff, int alen, Object[] bs, int boff, int blen) {
    // Object elements go to Comparisons.compare as Object values, and how nulls fare is up to that
    // method.
    int limit = Math.min(alen, blen);
    for (int i = 0; i < limit; i++) {
      int c = Comparisons.compare(as[aoff + i], bs[boff + i]);
      if (c != 0) {
        return Comparisons.failedAtOffset(c, i);
      }
    }
    return Comparisons.mayFailAtEnd(alen, blen);
  }
  static public int rlex(Object[] as, Object[] bs) {
    return rlex(as, 0, as.length, bs, 0, bs.length);
  }
  static public int rlex(Object[] as, int aoff, int alen, Object[] bs, int boff, int blen) {
    // Object form of reverse order.
    int alast = aoff + alen - 1;
    int blast = boff + blen - 1;
    int limit = Math.min(alen, blen);
    for (int i = 0; i < limit; i++) {
      int c = Comparisons.compare(as[alast - i], bs[blast - i]);
      if (c != 0) {
        return Comparisons.failedAtOffset(c, i);
      }
    }
    return Comparisons.mayFailAtEnd(alen, blen);
  }
  static public <T extends Comparable<T>> int lex(T[] as, T[] bs) {
    return lex(as, 0, as.length, bs, 0, bs.length);
  }
  static public <T extends Comparable<T>> int lex(T[] as, int aoff, int alen, T[] bs, int boff, int blen) {
    // Comparable form. The elements are passed to Comparisons.compare typed as T.
    int limit = Math.min(alen, blen);
    for (int i = 0; i < limit; i++) {
      int c = Comparisons.compare(as[aoff + i], bs[boff + i]);
      if (c != 0) {
        return Comparisons.failedAtOffset(c, i);
      }
    }
    return Comparisons.mayFailAtEnd(alen, blen);
  }
  static public <T extends Comparable<T>> int rlex(T[] as, T[] bs) {
    return rlex(as, 0, as.length, bs, 0, bs.length);
  }
  static public <T extends Comparable<T>> int rlex(T[] as, int aoff, int alen, T[] bs, int boff, int blen) {
    // Comparable form of reverse order.
    int alast = aoff + alen - 1;
    int blast = boff + blen - 1;
    int limit = Math.min(alen, blen);
    for (int i = 0; i < limit; i++) {
      int c = Comparisons.compare(as[alast - i], bs[blast - i]);
      if (c != 0) {
        return Comparisons.failedAtOffset(c, i);
      }
    }
    return Comparisons.mayFailAtEnd(alen, blen);
  }
  
  /**
   * Extends java.util.Comparator over boolean[] with a range form, so callers can compare
   * sub-arrays without copying them. Each nested class has no instance fields and offers a shared
   * instance THE.
   */
  public static interface BooleanComparator extends Comparator<boolean[]> {
    /**
     * Range arguments come in the same offset-then-length order as the ArrayTrait methods they
     * forward to.
     */
    public int compare(boolean[] xs, int ioff, int ilen, boolean[] ys, int joff, int jlen);
    /**
     * Orders arrays by length first, then by elements, through compareBySize.
     */
    public static class BySize implements BooleanComparator {
      /**
       * Shared instance. The class holds no instance state, so one object serves every caller.
       */
      public static final BySize THE = new BySize();
      /**
       * Goes through the null-aware two-argument compareBySize, so null arrays are ordered by
       * Comparisons.compareNull here.
       */
      @Override public int compare(boolean[] xs, boolean[] ys) {
        return compareBySize(xs, ys);
      }
      /**
       * Forwards the ranges unchanged, so the length of each range is compared, not the length of
       * each array.
       */
      @Override public int compare(boolean[] xs, int ioff, int ilen, boolean[] ys, int joff, int jlen) {
        return ArrayTrait.compareBySize(xs, ioff, ilen, ys, joff, jlen);
      }
    }
    public static class Lex implements BooleanComparator {
      public static final Lex THE = new Lex();
      /**
       * Reads xs.length and ys.length directly, so, unlike BySize, a null array throws
       * NullPointerException rather than being ordered.
       */
      @Override public int compare(boolean[] xs, boolean[] ys) {
        return compare(xs, 0, xs.length, ys, 0, ys.length);
      }
      @Override public int compare(boolean[] xs, int ioff, int ilen, boolean[] ys, int joff, int jlen) {
        return ArrayTrait.lex(xs, ioff, ilen, ys, joff, jlen);
      }
    }
    /**
     * Orders arrays from their last elements backwards, as rlex does. When one array's tail
     * matches the other completely, mayFailAtEnd decides from the lengths.
     */
    public static class RLex implements BooleanComparator {
      public static final RLex THE = new RLex();
      @Override public int compare(boolean[] xs, boolean[] ys) {
        return compare(xs, 0, xs.length, ys, 0, ys.length);
      }
      @Override public int compare(boolean[] xs, int ioff, int ilen, boolean[] ys, int joff, int jlen) {
        return ArrayTrait.rlex(xs, ioff, ilen, ys, joff, jlen);
      }
    }
  }
  /**
   * Byte version of the same three comparators.
   */
  public static interface ByteComparator extends Comparator<byte[]> {
    public int compare(byte[] xs, int ioff, int ilen, byte[] ys, int joff, int jlen);
    public static class BySize implements ByteComparator {
      public static final BySize THE = new BySize();
      @Override public int compare(byte[] xs, byte[] ys) {
        // Null-aware, like the boolean BySize.
        return compareBySize(xs, ys);
      }
      @Override public int compare(byte[] xs, int ioff, int ilen, byte[] ys, int joff, int jlen) {
        return ArrayTrait.compareBySize(xs, ioff, ilen, ys, joff, jlen);
      }
    }
    public static class Lex implements ByteComparator {
      public static final Lex THE = new Lex();
      @Override public int compare(byte[] xs, byte[] ys) {
        // Needs non-null arrays, because both lengths are read before forwarding.
        return compare(xs, 0, xs.length, ys, 0, ys.length);
      }
      @Override public int compare(byte[] xs, int ioff, int ilen, byte[] ys, int joff, int jlen) {
        return ArrayTrait.lex(xs, ioff, ilen, ys, joff, jlen);
      }
    }
    public static class RLex implements ByteComparator {
      public static final RLex THE = new RLex();
      @Override public int compare(byte[] xs, byte[] ys) {
        return compare(xs, 0, xs.length, ys, 0, ys.length);
      }
      @Override public int compare(byte[] xs, int ioff, int ilen, byte[] ys, int joff, int jlen) {
        return ArrayTrait.rlex(xs, ioff, ilen, ys, joff, jlen);
      }
    }
  }
  /**
   * Char version of the three comparators. For example, Lex.THE can order char buffers the way lex
   * does.
   */
  public static interface CharComparator extends Comparator<char[]> {
    public int compare(char[] xs, int ioff, int ilen, char[] ys, int joff, int jlen);
    public static class BySize implements CharComparator {
      public static final BySize THE = new BySize();
      @Override public int compare(char[] xs, char[] ys) {
        // Null-aware by way of compareBySize.
        return compareBySize(xs, ys);
      }
      @Override public int compare(char[] xs, int ioff, int ilen, char[] ys, int joff, int jlen) {
        return ArrayTrait.compareBySize(xs, ioff, ilen, ys, joff, jlen);
      }
    }
    public static class Lex implements CharComparator {
      public static final Lex THE = new Lex();
      @Override public int compare(char[] xs, char[] ys) {
        // Needs non-null arrays, because both lengths are read before forwarding.
        return compare(xs, 0, xs.length, ys, 0, ys.length);
      }
      @Override public int compare(char[] xs, int ioff, int ilen, char[] ys, int joff, int jlen) {
        return ArrayTrait.lex(xs, ioff, ilen, ys, joff, jlen);
      }
    }
    public static class RLex implements CharComparator {
      public static final RLex THE = new RLex();
      @Override public int compare(char[] xs, char[] ys) {
        return compare(xs, 0, xs.length, ys, 0, ys.length);
      }
      @Override public int compare(char[] xs, int ioff, int ilen, char[] ys, int joff, int jlen) {
        return ArrayTrait.rlex(xs, ioff, ilen, ys, joff, jlen);
      }
    }
  }
  /**
   * Short version of the three comparators.
   */
  public static interface ShortComparator extends Comparator<short[]> {
    public int compare(short[] xs, int ioff, int ilen, short[] ys, int joff, int jlen);
    public static class BySize implements ShortComparator {
      public static final BySize THE = new BySize();
      @Override public int compare(short[] xs, short[] ys) {
        return compareBySize(xs, ys);
      }
      @Override public int compare(short[] xs, int ioff, int ilen, short[] ys, int joff, int jlen) {
        return ArrayTrait.compareBySize(xs, ioff, ilen, ys, joff, jlen);
      }
    }
    public static class Lex implements ShortComparator {
      public static final Lex THE = new Lex();
      @Override public int compare(short[] xs, short[] ys) {
        return compare(xs, 0, xs.length, ys, 0, ys.length);
      }
      @Override public int compare(short[] xs, int ioff, int ilen, short[] ys, int joff, int jlen) {
        return ArrayTrait.lex(xs, ioff, ilen, ys, joff, jlen);
      }
    }
    public static class RLex implements ShortComparator {
      public static final RLex THE = new RLex();
      @Override public int compare(short[] xs, short[] ys) {
        return compare(xs, 0, xs.length, ys, 0, ys.length);
      }
      @Override public int compare(short[] xs, int ioff, int ilen, short[] ys, int joff, int jlen) {
        return ArrayTrait.rlex(xs, ioff, ilen, ys, joff, jlen);
      }
    }
  }
  /**
   * Int version. BySize.THE ranks {9} before or after {1,1} by length alone.
   */
  public static interface IntComparator extends Comparator<int[]> {
    public int compare(int[] xs, int ioff, int ilen, int[] ys, int joff, int jlen);
    public static class BySize implements IntComparator {
      public static final BySize THE = new BySize();
      @Override public int compare(int[] xs, int[] ys) {
        return compareBySize(xs, ys);
      }
      @Override public int compare(int[] xs, int ioff, int ilen, int[] ys, int joff, int jlen) {
        return ArrayTrait.compareBySize(xs, ioff, ilen, ys, joff, jlen);
      }
    }
    public static class Lex implements IntComparator {
      public static final Lex THE = new Lex();
      @Override public int compare(int[] xs, int[] ys) {
        return compare(xs, 0, xs.length, ys, 0, ys.length);
      }
      @Override public int compare(int[] xs, int ioff, int ilen, int[] ys, int joff, int jlen) {
        return ArrayTrait.lex(xs, ioff, ilen, ys, joff, jlen);
      }
    }
    public static class RLex implements IntComparator {
      public static final RLex THE = new RLex();
      /**
       * Needs non-null arrays, because both lengths are read before forwarding.
       */
      @Override public int compare(int[] xs, int[] ys) {
        return compare(xs, 0, xs.length, ys, 0, ys.length);
      }
      @Override public int compare(int[] xs, int ioff, int ilen, int[] ys, int joff, int jlen) {
        return ArrayTrait.rlex(xs, ioff, ilen, ys, joff, jlen);
      }
    }
  }
  /**
   * Long version of the three comparators.
   */
  public static interface LongComparator extends Comparator<long[]> {
    public int compare(long[] xs, int ioff, int ilen, long[] ys, int joff, int jlen);
    public static class BySize implements LongComparator {
      public static final BySize THE = new BySize();
      @Override public int compare(long[] xs, long[] ys) {
        return compareBySize(xs, ys);
      }
      @Override public int compare(long[] xs, int ioff, int ilen, long[] ys, int joff, int jlen) {
        return ArrayTrait.compareBySize(xs, ioff, ilen, ys, joff, jlen);
      }
    }
    public static class Lex implements LongComparator {
      public static final Lex THE = new Lex();
      @Override public int compare(long[] xs, long[] ys) {
        return compare(xs, 0, xs.length, ys, 0, ys.length);
      }
      @Override public int compare(long[] xs, int ioff, int ilen, long[] ys, int joff, int jlen) {
        return ArrayTrait.lex(xs, ioff, ilen, ys, joff, jlen);
      }
    }
    public static class RLex implements LongComparator {
      public static final RLex THE = new RLex();
      @Override public int compare(long[] xs, long[] ys) {
        return compare(xs, 0, xs.length, ys, 0, ys.length);
      }
      @Override public int compare(long[] xs, int ioff, int ilen, long[] ys, int joff, int jlen) {
        return ArrayTrait.rlex(xs, ioff, ilen, ys, joff, jlen);
      }
    }
  }
  /**
   * Float version. The element order comes from Comparisons through the forwarded methods.
   */
  public static interface FloatComparator extends Comparator<float[]> {
    public int compare(float[] xs, int ioff, int ilen, float[] ys, int joff, int jlen);
    public static class BySize implements FloatComparator {
      public static final BySize THE = new BySize();
      @Override public int compare(float[] xs, float[] ys) {
        return compareBySize(xs, ys);
      }
      @Override public int compare(float[] xs, int ioff, int ilen, float[] ys, int joff, int jlen) {
        return ArrayTrait.compareBySize(xs, ioff, ilen, ys, joff, jlen);
      }
    }
    public static class Lex implements FloatComparator {
      public static final Lex THE = new Lex();
      @Override public int compare(float[] xs, float[] ys) {
        return compare(xs, 0, xs.length, ys, 0, ys.length);
      }
      @Override public int compare(float[] xs, int ioff, int ilen, float[] ys, int joff, int jlen) {
        return ArrayTrait.lex(xs, ioff, ilen, ys, joff, jlen);
      }
    }
    public static class RLex implements FloatComparator {
      public static final RLex THE = new RLex();
      @Override public int compare(float[] xs, float[] ys) {
        return compare(xs, 0, xs.length, ys, 0, ys.length);
      }
      @Override public int compare(float[] xs, int ioff, int ilen, float[] ys, int joff, int jlen) {
        return ArrayTrait.rlex(xs, ioff, ilen, ys, joff, jlen);
      }
    }
  }
  /**
   * Double version of the three comparators.
   */
  public static interface DoubleComparator extends Comparator<double[]> {
    public int compare(double[] xs, int ioff, int ilen, double[] ys, int joff, int jlen);
    public static class BySize implements DoubleComparator {
      public static final BySize THE = new BySize();
      @Override public int compare(double[] xs, double[] ys) {
        return compareBySize(xs, ys);
      }
      @Override public int compare(double[] xs, int ioff, int ilen, double[] ys, int joff, int jlen) {
        return ArrayTrait.compareBySize(xs, ioff, ilen, ys, joff, jlen);
      }
    }
    public static class Lex implements DoubleComparator {
      public static final Lex THE = new Lex();
      /**
       * Needs non-null arrays, because both lengths are read before forwarding.
       */
      @Override public int compare(double[] xs, double[] ys) {
        return compare(xs, 0, xs.length, ys, 0, ys.length);
      }
      @Override public int compare(double[] xs, int ioff, int ilen, double[] ys, int joff, int jlen) {
        return ArrayTrait.lex(xs, ioff, ilen, ys, joff, jlen);
      }
    }
    public static class RLex implements DoubleComparator {
      public static final RLex THE = new RLex();
      @Override public int compare(double[] xs, double[] ys) {
        return compare(xs, 0, xs.length, ys, 0, ys.length);
      }
      /**
       * Forwards the ranges unchanged to rlex.
       */
      @Override public int compare(double[] xs, int ioff, int ilen, double[] ys, int joff, int jlen) {
        return ArrayTrait.rlex(xs, ioff, ilen, ys, joff, jlen);
      }
    }
  }
}
