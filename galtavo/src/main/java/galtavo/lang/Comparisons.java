package galtavo.lang;

import java.util.Comparator;

/**
 * Static equality, ordering and unsigned comparisons, plus the offset encoding of failed
 * comparisons and binary searches.
 * <p>
 * A comparison failing at offset i is encoded as sign(cmp)*(i+1), so 0 still means equal and
 * the offset is recovered with {@link #failOffset}. A search miss whose insertion point is i is
 * encoded as -(i+1), as in {@link java.util.Collections#binarySearch}.
 */
public class Comparisons {

  /* Equality */
  public static boolean equals(boolean a, boolean b) { return a == b; }
  public static boolean equals(byte a, byte b) { return a == b; }
  public static boolean equals(char a, char b) { return a == b; }
  public static boolean equals(short a, short b) { return a == b; }
  public static boolean equals(int a, int b) { return a == b; }
  public static boolean equals(long a, long b) { return a == b; }
  /** Same as compare(a,b)==0, so NaN equals NaN and 0.0 differs from -0.0. */
  public static boolean equals(float a, float b) { return Float.compare(a, b) == 0; }
  public static boolean equals(double a, double b) { return Double.compare(a, b) == 0; }
  /** Null-safe. */
  public static boolean equals(Object a, Object b) { return a == null ? b == null : a.equals(b); }

  /* Ordering */
  public static int compare(boolean a, boolean b) { return Boolean.compare(a, b); }
  public static int compare(byte a, byte b) { return Byte.compare(a, b); }
  public static int compare(char a, char b) { return Character.compare(a, b); }
  public static int compare(short a, short b) { return Short.compare(a, b); }
  public static int compare(int a, int b) { return Integer.compare(a, b); }
  public static int compare(long a, long b) { return Long.compare(a, b); }
  public static int compare(float a, float b) { return Float.compare(a, b); }
  public static int compare(double a, double b) { return Double.compare(a, b); }
  public static <T extends Comparable<? super T>> int compare(T a, T b) { return a.compareTo(b); }
  /** Both values must be mutually Comparable; otherwise ClassCastException. */
  @SuppressWarnings("unchecked")
  public static int compare(Object a, Object b) { return ((Comparable<Object>) a).compareTo(b); }
  public static <T> int compare(Comparator<? super T> cmp, T a, T b) { return cmp.compare(a, b); }

  /**
   * Nulls first. Gives 0 when both are null or both are not, so the caller compares the values
   * only then.
   */
  public static int compareNull(Object a, Object b) {
    return a == null ? (b == null ? 0 : -1) : (b == null ? 1 : 0);
  }

  public static <T extends Comparable<? super T>> T min(T a, T b) { return a.compareTo(b) <= 0 ? a : b; }
  public static <T extends Comparable<? super T>> T max(T a, T b) { return a.compareTo(b) >= 0 ? a : b; }

  /* Unsigned */
  public static int ucompare(int a, int b) { return Integer.compareUnsigned(a, b); }
  public static int ucompare(long a, long b) { return Long.compareUnsigned(a, b); }
  public static boolean ult(int a, int b) { return Integer.compareUnsigned(a, b) < 0; }
  public static boolean ule(int a, int b) { return Integer.compareUnsigned(a, b) <= 0; }
  public static boolean ugt(int a, int b) { return Integer.compareUnsigned(a, b) > 0; }
  public static boolean uge(int a, int b) { return Integer.compareUnsigned(a, b) >= 0; }
  public static boolean ule(long a, long b) { return Long.compareUnsigned(a, b) <= 0; }
  public static boolean ule(byte a, byte b) { return Bits.ubyte(a) <= Bits.ubyte(b); }

  /* Offsets */
  /** sign(cmp)*(i+1): the comparison failed at offset i. */
  public static int failedAtOffset(int cmp, int i) { return cmp < 0 ? -(i + 1) : i + 1; }
  /** 0 on equal lengths; otherwise the shorter is less, failing at the end of the shorter. */
  public static int mayFailAtEnd(int alen, int blen) {
    return alen == blen ? 0 : failedAtOffset(compare(alen, blen), Math.min(alen, blen));
  }
  /** The offset of a non-zero result of {@link #failedAtOffset} or {@link #insertAt}. */
  public static int failOffset(int r) { return Math.abs(r) - 1; }
  /** -(i+1): not found, to be inserted at i. */
  public static int insertAt(int i) { return -(i + 1); }
  /** The found index itself, or the insertion point of a miss. */
  public static int insertionOffset(int r) { return r >= 0 ? r : -(r + 1); }
  /**
   * Result of a search ending at entry a, where cmp compares entry a with the key: a when equal,
   * otherwise the miss inserting just after (entry less than key) or at a (entry greater).
   */
  public static int isAround(int cmp, int a) { return cmp == 0 ? a : insertAt(cmp < 0 ? a + 1 : a); }
}
