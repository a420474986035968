/*
 * Growable list of int values: add appends into a backing array that ensure enlarges on demand,
 * and toArray returns a new array holding only the used prefix.
 */
package galtavo.util;

public class IntArrayList
{
  protected int[] xs;
  protected int used;

  public IntArrayList( int inicap ) {
    this.xs = new int[inicap];
    this.used = 0;
  }

  public IntArrayList add( int x ) {
    ensure( 1 );
    xs[used++] = x;
    return this;
  }

  public int[] toArray() {
    final int[] copy = new int[used];
    System.arraycopy( xs, 0, copy, 0, used );
    return copy;
  }

  protected void ensure( int extra ) {
    // Grows once the array would become full, so with length 4 and used 3 the next add first
    // resizes to 8.
    if( used + extra >= xs.length )
      resizeTo( Math.max(2*xs.length,used+extra) );
  }

  protected void resizeTo( int n ) {
    final int[] newxs = new int[n];
    final int tocopy = Math.min( n, used );
    System.arraycopy( xs, 0, newxs, 0, tocopy );
    xs = newxs;
    used = tocopy;
  }
}
