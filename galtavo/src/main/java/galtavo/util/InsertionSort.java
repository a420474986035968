/*
 * Sorts the range [off, off+len) of primitive arrays, Comparable arrays and lists,
 * comparator-ordered arrays and lists, and OpaqueSortable values in place by insertion. Each sort
 * overload walks i from off+1 to the end of the range. Only when the element at i-1 compares
 * greater than the one at i does it hand i to the matching pushDown. pushDown carries that element
 * left until its left neighbour no longer compares greater or the range start is reached. The
 * overloads differ only in element type and in whether a Comparator is passed through.
 */
package galtavo.util;

import java.util.Comparator;
import java.util.List;

import galtavo.lang.Comparisons;

/** Simple insertion sort. */
public class InsertionSort extends Sorter.Skeleton
{
  /**
   * Shared instance; no instance fields are declared here, so one object can serve every caller.
   */
  public static final InsertionSort THE = new InsertionSort();

  public String toString() { return "InsertionSort[]"; }
  public boolean supportsOpaque() { return true; }

  /**
   * A len of 0 or 1 skips the loop. A position that is in order with its left neighbour costs one
   * comparison and no moves, so an already sorted range takes len-1 comparisons.
   */
  public void sort( byte[] xs, int off, int len ) {
    final int end = off + len;
    for( int i = off + 1; i < end; i++ )
      if( Sorter.Trait.compare(xs,i-1,i) > 0 )
        pushDown( xs, off, i );
  }

  public void sort( char[] xs, int off, int len ) {
    final int end = off + len;
    for( int i = off + 1; i < end; i++ )
      if( Sorter.Trait.compare(xs,i-1,i) > 0 )
        pushDown( xs, off, i );
  }

  public void sort( short[] xs, int off, int len ) {
    final int end = off + len;
    for( int i = off + 1; i < end; i++ )
      if( Sorter.Trait.compare(xs,i-1,i) > 0 )
        pushDown( xs, off, i );
  }

  public void sort( int[] xs, int off, int len ) {
    final int end = off + len;
    for( int i = off + 1; i < end; i++ )
      if( Sorter.Trait.compare(xs,i-1,i) > 0 )
        pushDown( xs, off, i );
  }

  public void sort( long[] xs, int off, int len ) {
    final int end = off + len;
    for( int i = off + 1; i < end; i++ )
      if( Sorter.Trait.compare(xs,i-1,i) > 0 )
        pushDown( xs, off, i );
  }

  public void sort( float[] xs, int off, int len ) {
    final int end = off + len;
    for( int i = off + 1; i < end; i++ )
      if( Sorter.Trait.compare(xs,i-1,i) > 0 )
        pushDown( xs, off, i );
  }

  public void sort( double[] xs, int off, int len ) {
    final int end = off + len;
    for( int i = off + 1; i < end; i++ )
      if( Sorter.Trait.compare(xs,i-1,i) > 0 )
        pushDown( xs, off, i );
  }

  public <T extends Comparable<T>> void sort( T[] xs, int off, int len ) {
    final int end = off + len;
    for( int i = off + 1; i < end; i++ )
      if( Sorter.Trait.compare(xs,i-1,i) > 0 )
        pushDown( xs, off, i );
  }

  public <T extends Comparable<T>> void sort( List<T> xs, int off, int len ) {
    final int end = off + len;
    for( int i = off + 1; i < end; i++ )
      if( Sorter.Trait.compare(xs,i-1,i) > 0 )
        pushDown( xs, off, i );
  }

  /**
   * cmp is passed to both the neighbour test and pushDown, so one ordering decides both.
   */
  public <T> void sort( Comparator<? super T> cmp, T[] xs, int off, int len ) {
    final int end = off + len;
    for( int i = off + 1; i < end; i++ )
      if( Sorter.Trait.compare(cmp,xs,i-1,i) > 0 )
        pushDown( cmp, xs, off, i );
  }

  public <T> void sort( Comparator<? super T> cmp, List<T> xs, int off, int len ) {
    final int end = off + len;
    for( int i = off + 1; i < end; i++ )
      if( Sorter.Trait.compare(cmp,xs,i-1,i) > 0 )
        pushDown( cmp, xs, off, i );
  }

  public void sort( OpaqueSortable xs, int off, int len ) {
    final int end = off + len;
    for( int i = off + 1; i < end; i++ )
      if( Sorter.Trait.compare(xs,i-1,i) > 0 )
        pushDown( xs, off, i );
  }

  /**
   * Precondition: init < i, and the element at i-1 compares greater than the one at i, as the
   * caller checked; that is why the do-while moves once before testing. Trace with init 0 and i 3:
   * move(2,3) and j becomes 2; if the element at 1 compares greater than tmp, move(1,2) and j
   * becomes 1; if the element at 0 also does, move(0,1) and j becomes 0, the j > init test ends
   * the loop, and tmp is set at 0.
   */
  protected void pushDown( byte[] xs, int init, int i ) {
    int j = i;
    byte tmp = CollectionTrait.get( xs, j );
    do {
      CollectionTrait.move( xs, j-1, j );
    } while( --j > init && Comparisons.compare(CollectionTrait.get(xs,j-1),tmp) > 0 );
    // The strict > 0 test stops at an element equal to tmp, so equal elements keep their input
    // order.
    CollectionTrait.set( xs, j, tmp );
  }

  protected void pushDown( char[] xs, int init, int i ) {
    int j = i;
    char tmp = CollectionTrait.get( xs, j );
    do {
      CollectionTrait.move( xs, j-1, j );
    } while( --j > init && Comparisons.compare(CollectionTrait.get(xs,j-1),tmp) > 0 );
    CollectionTrait.set( xs, j, tmp );
  }

  protected void pushDown( short[] xs, int init, int i ) {
    int j = i;
    short tmp = CollectionTrait.get( xs, j );
    do {
      CollectionTrait.move( xs, j-1, j );
    } while( --j > init && Comparisons.compare(CollectionTrait.get(xs,j-1),tmp) > 0 );
    CollectionTrait.set( xs, j, tmp );
  }

  protected void pushDown( int[] xs, int init, int i ) {
    int j = i;
    int tmp = CollectionTrait.get( xs, j );
    do {
      CollectionTrait.move( xs, j-1, j );
    } while( --j > init && Comparisons.compare(CollectionTrait.get(xs,j-1),tmp) > 0 );
    CollectionTrait.set( xs, j, tmp );
  }

  protected void pushDown( long[] xs, int init, int i ) {
    int j = i;
    long tmp = CollectionTrait.get( xs, j );
    do {
      CollectionTrait.move( xs, j-1, j );
    } while( --j > init && Comparisons.compare(CollectionTrait.get(xs,j-1),tmp) > 0 );
    CollectionTrait.set( xs, j, tmp );
  }

  protected void pushDown( float[] xs, int init, int i ) {
    int j = i;
    float tmp = CollectionTrait.get( xs, j );
    do {
      CollectionTrait.move( xs, j-1, j );
    } while( --j > init && Comparisons.compare(CollectionTrait.get(xs,j-1),tmp) > 0 );
    CollectionTrait.set( xs, j, tmp );
  }

  protected void pushDown( double[] xs, int init, int i ) {
    int j = i;
    double tmp = CollectionTrait.get( xs, j );
    do {
      CollectionTrait.move( xs, j-1, j );
    } while( --j > init && Comparisons.compare(CollectionTrait.get(xs,j-1),tmp) > 0 );
    CollectionTrait.set( xs, j, tmp );
  }

  protected <T extends Comparable<T>> void pushDown( T[] xs, int init, int i ) {
    int j = i;
    T tmp = CollectionTrait.get( xs, j );
    do {
      CollectionTrait.move( xs, j-1, j );
    } while( --j > init && Comparisons.compare(CollectionTrait.get(xs,j-1),tmp) > 0 );
    CollectionTrait.set( xs, j, tmp );
  }

  protected <T extends Comparable<T>> void pushDown( List<T> xs, int init, int i ) {
    int j = i;
    T tmp = CollectionTrait.get( xs, j );
    do {
      CollectionTrait.move( xs, j-1, j );
    } while( --j > init && Comparisons.compare(CollectionTrait.get(xs,j-1),tmp) > 0 );
    CollectionTrait.set( xs, j, tmp );
  }

  protected <T> void pushDown( Comparator<? super T> cmp, T[] xs, int init, int i ) {
    int j = i;
    T tmp = CollectionTrait.get( xs, j );
    do {
      CollectionTrait.move( xs, j-1, j );
    } while( --j > init && Comparisons.compare(cmp,CollectionTrait.get(xs,j-1),tmp) > 0 );
    CollectionTrait.set( xs, j, tmp );
  }

  protected <T> void pushDown( Comparator<? super T> cmp, List<T> xs, int init, int i ) {
    int j = i;
    T tmp = CollectionTrait.get( xs, j );
    do {
      CollectionTrait.move( xs, j-1, j );
    } while( --j > init && Comparisons.compare(cmp,CollectionTrait.get(xs,j-1),tmp) > 0 );
    CollectionTrait.set( xs, j, tmp );
  }

  /**
   * No element value is held aside here. Adjacent slots are swapped, and positions j-1 and j are
   * compared directly after j is decremented.
   */
  protected void pushDown( OpaqueSortable xs, int init, int i ) {
    int j = i;
    do {
      CollectionTrait.swap( xs, j-1, j );
    } while( --j > init && Sorter.Trait.compare(xs,j-1,j) > 0 );
  }
}
