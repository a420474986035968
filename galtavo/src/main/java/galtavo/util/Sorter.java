/*
 * Declares an in-place sorting contract over every primitive array type except boolean, plus
 * object arrays, lists and OpaqueSortable, each with a whole form and an off/len range form.
 * Skeleton supplies the whole forms by delegating to the ranged ones, routes ranged list sorts
 * through subList views, and leaves opaque sorting unsupported. Trait gathers static helpers that
 * sort code can call the same way for every container: a midpoint, size, compare, less-than and a
 * block swap.
 */
package galtavo.util;

import java.util.Comparator;
import java.util.List;

import galtavo.lang.Comparisons;

public interface Sorter {

  /**
   * In each ranged form off is the first index and len the element count, so the sorted window is
   * [off, off+len).
   */
  public void sort(byte[] xs);
  public void sort(byte[] xs, int off, int len);

  public void sort(char[] xs);
  public void sort(char[] xs, int off, int len);

  public void sort(short[] xs);
  public void sort(short[] xs, int off, int len);

  public void sort(int[] xs);
  public void sort(int[] xs, int off, int len);

  public void sort(long[] xs);
  public void sort(long[] xs, int off, int len);

  public void sort(float[] xs);
  public void sort(float[] xs, int off, int len);

  public void sort(double[] xs);
  public void sort(double[] xs, int off, int len);

  public <T extends Comparable<T>> void sort(T[] xs);
  public <T extends Comparable<T>> void sort(T[] xs, int off, int len);

  public <T extends Comparable<T>> void sort(List<T> xs);
  public <T extends Comparable<T>> void sort(List<T> xs, int off, int len);

  public <T> void sort(Comparator<? super T> cmp, T[] xs);
  public <T> void sort(Comparator<? super T> cmp, T[] xs, int off, int len);

  public <T> void sort(Comparator<? super T> cmp, List<T> xs);
  public <T> void sort(Comparator<? super T> cmp, List<T> xs, int off, int len);

  /**
   * Skeleton answers false here and throws UnsupportedOperationException from the opaque sort, so
   * callers check this first.
   */
  public boolean supportsOpaque();
  public void sort(OpaqueSortable xs, int off, int len);

  /**
   * Subclasses still implement the ranged array sorts; the whole-array forms here pass off 0 and
   * the array length.
   */
  public static abstract class Skeleton implements Sorter {
    public void sort(byte[] xs) { sort(xs, 0, xs.length); }
    public void sort(char[] xs) { sort(xs, 0, xs.length); }
    public void sort(short[] xs) { sort(xs, 0, xs.length); }
    public void sort(int[] xs) { sort(xs, 0, xs.length); }
    public void sort(long[] xs) { sort(xs, 0, xs.length); }
    public void sort(float[] xs) { sort(xs, 0, xs.length); }
    public void sort(double[] xs) { sort(xs, 0, xs.length); }
    public <T extends Comparable<T>> void sort(T[] xs) { sort(xs, 0, xs.length); }
    public <T> void sort(Comparator<? super T> cmp, T[] xs) { sort(cmp, xs, 0, xs.length); }
    /**
     * The two natural-order list overloads call each other: the whole form passes the full range,
     * and the ranged form sorts a subList view, which writes through to xs. A subclass must
     * override at least one of the pair, or these calls recurse without end.
     */
    public <T extends Comparable<T>> void sort(List<T> xs) { sort(xs, 0, xs.size()); }
    public <T extends Comparable<T>> void sort(List<T> xs, int off, int len) { sort(xs.subList(off,off+len)); }
    /**
     * Comparator lists pair up the same way; for example, sort(cmp, xs, 2, 3) sorts the view of
     * indices 2 to 4 through sort(cmp, view), which reaches sort(cmp, view, 0, 3).
     */
    public <T> void sort(Comparator<? super T> cmp, List<T> xs) { sort(cmp, xs, 0, xs.size()); }
    public <T> void sort(Comparator<? super T> cmp, List<T> xs, int off, int len) { sort(cmp, xs.subList(off,off+len)); }
    public boolean supportsOpaque() { return false; }
    public void sort(OpaqueSortable xs, int off, int len) { throw new UnsupportedOperationException(); }
  }

  /**
   * Nested in an interface, this class is implicitly public and static; its overloads give sort
   * code one name per operation for every container.
   */
  class Trait {

    /**
     * Computes the midpoint without forming a + b, which could overflow: for a = 2,000,000,000 and
     * b = 2,100,000,000 it gives 2,050,000,000.
     */
    public static int mid(int a, int b) { return a + (b - a)/2; }

    public static <T> int size(T[] xs) { return xs.length; }
    public static <T> int size(List<T> xs) { return xs.size(); }
    public static int size(byte[] xs) { return xs.length; }
    public static int size(char[] xs) { return xs.length; }
    public static int size(short[] xs) { return xs.length; }
    public static int size(int[] xs) { return xs.length; }
    public static int size(long[] xs) { return xs.length; }
    public static int size(float[] xs) { return xs.length; }
    public static int size(double[] xs) { return xs.length; }

    /**
     * Comparator versions compare the elements at positions i and j, reading arrays directly and
     * lists through get.
     */
    public static <T> int compare(Comparator<? super T> cmp, T[] xs, int i, int j) { return cmp.compare(xs[i],xs[j]); }
    public static <T> int compare(Comparator<? super T> cmp, List<T> xs, int i, int j) { return cmp.compare(xs.get(i),xs.get(j)); }

    /**
     * Opaque containers compare by index themselves, so no element is read here.
     */
    public static int compare(OpaqueSortable hs, int i, int j) { return hs.compare(i, j); }

    /**
     * Primitive and Comparable versions hand the two elements to Comparisons.compare.
     */
    public static int compare(byte[] xs, int i, int j) { return Comparisons.compare(xs[i],xs[j]); }
    public static int compare(char[] xs, int i, int j) { return Comparisons.compare(xs[i],xs[j]); }
    public static int compare(short[] xs, int i, int j) { return Comparisons.compare(xs[i],xs[j]); }
    public static int compare(int[] xs, int i, int j) { return Comparisons.compare(xs[i],xs[j]); }
    public static int compare(long[] xs, int i, int j) { return Comparisons.compare(xs[i],xs[j]); }
    public static int compare(float[] xs, int i, int j) { return Comparisons.compare(xs[i],xs[j]); }
    public static int compare(double[] xs, int i, int j) { return Comparisons.compare(xs[i],xs[j]); }
    public static <T extends Comparable<T>> int compare(T[] xs, int i, int j) { return Comparisons.compare(xs[i],xs[j]); }
    public static <T extends Comparable<T>> int compare(List<T> xs, int i, int j) { return Comparisons.compare(xs.get(i),xs.get(j)); }

    /**
     * lt is true only when the element at i orders strictly before the one at j, so equal elements
     * give false.
     */
    public static boolean lt(byte[] xs, int i, int j) { return compare(xs,i,j) < 0; }
    public static boolean lt(char[] xs, int i, int j) { return compare(xs,i,j) < 0; }
    public static boolean lt(short[] xs, int i, int j) { return compare(xs,i,j) < 0; }
    public static boolean lt(int[] xs, int i, int j) { return compare(xs,i,j) < 0; }
    public static boolean lt(long[] xs, int i, int j) { return compare(xs,i,j) < 0; }
    public static boolean lt(float[] xs, int i, int j) { return compare(xs,i,j) < 0; }
    public static boolean lt(double[] xs, int i, int j) { return compare(xs,i,j) < 0; }
    public static <T extends Comparable<T>> boolean lt(T[] xs, int i, int j) { return compare(xs,i,j) < 0; }
    public static <T extends Comparable<T>> boolean lt(List<T> xs, int i, int j) { return compare(xs,i,j) < 0; }
    public static <T> boolean lt(Comparator<? super T> cmp, T[] xs, int i, int j) { return compare(cmp,xs,i,j) < 0; }
    public static <T> boolean lt(Comparator<? super T> cmp, List<T> xs, int i, int j) { return compare(cmp,xs,i,j) < 0; }
    public static boolean lt(OpaqueSortable hs, int i, int j) { return compare(hs,i,j) < 0; }

    /**
     * vecswap exchanges the first n elements of [a, b) with the last n of [b, c), where n is the
     * shorter length, pairing a+i with c-n+i. For a=0, b=2, c=7, n is 2, so positions 0,1 trade
     * with 5,6 and positions 2 to 4 stay put. An empty block gives n 0 and no swaps.
     */
    public static void vecswap(byte[] xs, int a, int b, int c) { int n = Math.min(b - a, c - b); for (int i = 0; i < n; i++) CollectionTrait.swap(xs, a + i, c - n + i); }
    public static void vecswap(char[] xs, int a, int b, int c) { int n = Math.min(b - a, c - b); for (int i = 0; i < n; i++) CollectionTrait.swap(xs, a + i, c - n + i); }
    public static void vecswap(short[] xs, int a, int b, int c) { int n = Math.min(b - a, c - b); for (int i = 0; i < n; i++) CollectionTrait.swap(xs, a + i, c - n + i); }
    public static void vecswap(int[] xs, int a, int b, int c) { int n = Math.min(b - a, c - b); for (int i = 0; i < n; i++) CollectionTrait.swap(xs, a + i, c - n + i); }
    public static void vecswap(long[] xs, int a, int b, int c) { int n = Math.min(b - a, c - b); for (int i = 0; i < n; i++) CollectionTrait.swap(xs, a + i, c - n + i); }
    public static void vecswap(float[] xs, int a, int b, int c) { int n = Math.min(b - a, c - b); for (int i = 0; i < n; i++) CollectionTrait.swap(xs, a + i, c - n + i); }
    public static void vecswap(double[] xs, int a, int b, int c) { int n = Math.min(b - a, c - b); for (int i = 0; i < n; i++) CollectionTrait.swap(xs, a + i, c - n + i); }
    public static <T> void vecswap(T[] xs, int a, int b, int c) { int n = Math.min(b - a, c - b); for (int i = 0; i < n; i++) CollectionTrait.swap(xs, a + i, c - n + i); }
    public static <T> void vecswap(List<T> xs, int a, int b, int c) { int n = Math.min(b - a, c - b); for (int i = 0; i < n; i++) CollectionTrait.swap(xs, a + i, c - n + i); }
    public static void vecswap(OpaqueSortable xs, int a, int b, int c) { int n = Math.min(b - a, c - b); for (int i = 0; i < n; i++) CollectionTrait.swap(xs, a + i, c - n + i); }

  }

}
