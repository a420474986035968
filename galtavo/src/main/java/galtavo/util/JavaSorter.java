/*
 * Sorts array slices and lists by handing each variant straight to java.util.Arrays or
 * Collections. A slice given as offset and length becomes the half-open range off to off + len
 * that Arrays.sort expects.
 */
package galtavo.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** A `Sorter` implemented with `java.util` facilities. */
public class JavaSorter extends Sorter.Skeleton
{
  /** Default implementation. */
  static public final JavaSorter THE = new JavaSorter();

  /** {@inheritDoc} */
  @Override
  public String toString()
  {
    return "JavaSorter[]";
  }

  /** {@inheritDoc} */
  @Override
  public void sort(byte[] xs, int off, int len)
  {
    // Arrays.sort throws IllegalArgumentException for a negative len and
    // ArrayIndexOutOfBoundsException when off is negative or off + len passes the array end. For
    // example, off 2 and len 3 sort indices 2 through 4.
    Arrays.sort(xs, off, off + len);
  }

  /** {@inheritDoc} */
  @Override
  public void sort(char[] xs, int off, int len)
  {
    Arrays.sort(xs, off, off + len);
  }

  /** {@inheritDoc} */
  @Override
  public void sort(short[] xs, int off, int len)
  {
    Arrays.sort(xs, off, off + len);
  }

  /** {@inheritDoc} */
  @Override
  public void sort(int[] xs, int off, int len)
  {
    Arrays.sort(xs, off, off + len);
  }

  /** {@inheritDoc} */
  @Override
  public void sort(long[] xs, int off, int len)
  {
    Arrays.sort(xs, off, off + len);
  }

  /** {@inheritDoc} */
  @Override
  public void sort(float[] xs, int off, int len)
  {
    Arrays.sort(xs, off, off + len);
  }

  /** {@inheritDoc} */
  @Override
  public void sort(double[] xs, int off, int len)
  {
    Arrays.sort(xs, off, off + len);
  }

  /** {@inheritDoc} */
  @Override
  public <T extends Comparable<T>> void sort(T[] xs, int off, int len)
  {
    // Sorting object arrays with Arrays.sort is stable, so equal elements keep their relative
    // order.
    Arrays.sort(xs, off, off + len);
  }

  /** {@inheritDoc} */
  @Override
  public <T> void sort(Comparator<? super T> cmp, T[] xs, int off, int len)
  {
    Arrays.sort(xs, off, off + len, cmp);
  }

  /** {@inheritDoc} */
  @Override
  public <T extends Comparable<T>> void sort(List<T> xs)
  {
    // Sorts in place through the list's own iterator, so the list must support set.
    Collections.sort(xs);
  }

  /** {@inheritDoc} */
  @Override
  public <T> void sort(Comparator<? super T> cmp, List<T> xs)
  {
    Collections.sort(xs, cmp);
  }
}
