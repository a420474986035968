/*
 * Orders any Comparable by its own compareTo, giving its natural order.
 */
package galtavo.util;

import java.util.Comparator;

/** Natural order of Comparables. */
public class ComparableComparator<A extends Comparable<? super A>> implements Comparator<A> {
  public int compare(A a, A b) { return a.compareTo(b); }
}
