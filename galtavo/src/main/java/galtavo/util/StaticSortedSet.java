/*
 * Presents a sorted List as a read-only NavigableSet. The factories either wrap the caller's list
 * or copy it into an ArrayList, and sort it by the comparator unless told it is already sorted.
 * Membership, navigation and range views all run Collections.binarySearch on that list, so it must
 * stay sorted by cmp and unchanged afterwards. Range views are new instances over subList windows
 * of the same list, with the same comparator, and mutators throw UnsupportedOperationException.
 */
package galtavo.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.SortedSet;

import galtavo.lang.Comparisons;

public class StaticSortedSet<E> extends AbstractSet<E> implements NavigableSet<E> {

  protected final List<E> xs;
  protected final Comparator<? super E> cmp;

  public StaticSortedSet(List<E> xs, Comparator<? super E> cmp) { this.xs = xs; this.cmp = cmp; }

  public static <E extends Comparable<E>> StaticSortedSet<E> sharingSorted(List<E> xs) { return sharingSorted(xs, new ComparableComparator()); }
  public static <E extends Comparable<E>> StaticSortedSet<E> sharingUnsorted(List<E> xs) { return sharingUnsorted(xs, new ComparableComparator()); }
  public static <E extends Comparable<E>> StaticSortedSet<E> copyingSorted(Collection<E> xs) { return copyingSorted(xs, new ComparableComparator()); }
  public static <E extends Comparable<E>> StaticSortedSet<E> copyingUnsorted(Collection<E> xs) { return copyingUnsorted(xs, new ComparableComparator()); }

  public static <E> StaticSortedSet<E> sharingSorted(List<E> xs, Comparator<? super E> cmp) { return sharing(xs, cmp, true); }
  public static <E> StaticSortedSet<E> sharingUnsorted(List<E> xs, Comparator<? super E> cmp) { return sharing(xs, cmp, false); }
  public static <E> StaticSortedSet<E> copyingSorted(Collection<E> xs, Comparator<? super E> cmp) { return copying(xs, cmp, true); }
  public static <E> StaticSortedSet<E> copyingUnsorted(Collection<E> xs, Comparator<? super E> cmp) { return copying(xs, cmp, false); }

  public static <E> StaticSortedSet<E> sharing(List<E> xs, Comparator<? super E> cmp, boolean sorted) {
    // The sort is in place, so the sharing factories reorder the caller's own list, which must
    // then be modifiable.
    if (!sorted) Collections.sort(xs,cmp);
    return new StaticSortedSet<E>(xs, cmp);
  }

  public static <E> StaticSortedSet<E> copying(Collection<E> xs, Comparator<? super E> cmp, boolean sorted) {
    // Copying into a new ArrayList keeps later changes to the source collection out of the set,
    // and the sort leaves the source as it was.
    return sharing(new ArrayList<E>(xs), cmp, sorted);
  }

  public static <E> StaticSortedSet<E> of(List<E> xs, Comparator<? super E> cmp, boolean share, boolean sorted) {
    return sharing(share ? xs : new ArrayList<E>(xs), cmp, sorted);
  }

  public int size() { return xs.size(); }
  public boolean isEmpty() { return xs.isEmpty(); }
  /**
   * The cast is unchecked, so an object of another type reaches cmp as it is, and what cmp does
   * with it decides the result.
   */
  public boolean contains(Object o) { return searchAny(o) >= 0; }
  public Iterator<E> iterator() { return xs.iterator(); }
  public Object[] toArray() { return xs.toArray(); }
  public <T> T[] toArray(T[] a) { return xs.toArray(a); }
  public boolean add(E e) { throw unmodifiable(); }
  public boolean remove(Object o) { throw unmodifiable(); }
  public void clear() { throw unmodifiable(); }

  public Comparator<? super E> comparator() { return cmp; }
  /**
   * Throws NoSuchElementException on an empty set; otherwise index 0 holds the smallest element by
   * cmp.
   */
  public E first() { checkGetNonEmpty(); return xs.get(0); }
  public E last() { checkGetNonEmpty(); return xs.get(xs.size() - 1); }
  public E pollFirst() { throw unmodifiable(); }
  public E pollLast() { throw unmodifiable(); }
  /**
   * Navigation turns the binarySearch result into an index and maps an index below 0 (lower,
   * floor) or at or past size (ceiling, higher) to null. For xs = [10,20,30], search(25) returns
   * -3, which encodes insertion point 2.
   */
  public E lower(E e) { int i = search(e); return getOrNullBellow0(Comparisons.insertionOffset(i) - 1); }
  public E floor(E e) { int i = search(e); return getOrNullBellow0( i >= 0 ? i : Comparisons.insertionOffset(i) - 1); }
  public E ceiling(E e) { int i = search(e); return getOrNullAboveRange(Comparisons.insertionOffset(i)); }
  public E higher(E e) { int i = search(e); return getOrNullAboveRange(i >= 0 ? i + 1 : Comparisons.insertionOffset(i)); }
  public SortedSet<E> headSet(E exto) { return headSet(exto,false); }
  public SortedSet<E> tailSet(E infrom) { return tailSet(infrom,true); }
  public SortedSet<E> subSet(E infrom, E exto) { return subSet(infrom,true,exto,false); }
  /**
   * Bounds come from searchInit and searchEnd, so a key that is absent still cuts the view at its
   * insertion point.
   */
  public NavigableSet<E> headSet(E to, boolean inclusive) { return with(0,searchEnd(to,inclusive)); }
  public NavigableSet<E> tailSet(E from, boolean inclusive) { return with(searchInit(from,inclusive),xs.size()); }
  public NavigableSet<E> subSet(E from, boolean fromInclusive, E to, boolean toInclusive) {
    int i = searchInit(from,fromInclusive);
    int j = searchEnd(to,toInclusive);
    return with(i,j);
  }
  public NavigableSet<E> descendingSet() { throw new UnsupportedOperationException("TODO"); }
  public Iterator<E> descendingIterator() { return Iterators.reversed(xs); }

  protected StaticSortedSet<E> with(List<E> xs) { return new StaticSortedSet<>(xs,cmp); }
  /**
   * Math.max clamps an end below the start, so a subSet with from after to gives an empty view
   * instead of subList throwing IllegalArgumentException.
   */
  protected StaticSortedSet<E> with(int from, int to) { return with(xs.subList(from,Math.max(from,to))); }

  protected int search(E x) { return Collections.binarySearch(xs, x, cmp); }
  protected int searchAny(Object o) { var x = (E)o; return search(x); }
  /**
   * Start index of a range view: the insertion offset, moved one further when x is present but
   * excluded.
   */
  protected int searchInit(E x, boolean inclusive) {
    int i = search(x);
    int j = Comparisons.insertionOffset(i);
    return i >= 0 && !inclusive ? j + 1 : j;
  }
  /**
   * Exclusive end of a range view: the insertion offset, moved one further when x is present and
   * included, so the match falls inside the window.
   */
  protected int searchEnd(E x, boolean inclusive) {
    int i = search(x);
    int j = Comparisons.insertionOffset(i);
    return i >= 0 && inclusive ? j + 1 : j;
  }
  protected E getOrNullBellow0(int i) { return i >= 0 ? xs.get(i) : null; }
  protected E getOrNullAboveRange(int i) { return i < xs.size() ? xs.get(i) : null; }
  protected UnsupportedOperationException unmodifiable() { throw new UnsupportedOperationException("Unmodifiable"); }
  protected void checkGetNonEmpty() { if (xs.isEmpty()) throwNoSuchElement(); }
  protected void throwNoSuchElement() { throw new NoSuchElementException(); }

}
