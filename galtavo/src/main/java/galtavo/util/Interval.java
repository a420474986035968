/*
 * Pair of ints a..b, with all(...) draining an IntSet runner into a list holding one Interval per
 * successful advance, in runner order.
 */
package galtavo.util;

import java.util.ArrayList;
import java.util.List;

/** An interval of integers between two given values */
public class Interval
{
  protected final  int a, b;

  public Interval( int a, int b ) {
    this.a = a;
    this.b = b;
  }

  public int init( ) { return a; }
  public int end( ) { return b; }

  public boolean equals( Object other ) { return other instanceof Interval && equals( (Interval) other ); }
  public boolean equals( Interval other ) {
    return other != null && a == other.a && b == other.b;
  }
  /**
   * For example, 2..5 hashes to 31*2+5 = 67.
   */
  public int hashCode( ) { return 31 * a + b; }

  public String toString( ) { return a+".."+b; }

  public static List<Interval> all( IntSet set ) {
    return all( set.runner() );
  }

  /**
   * Calls advance until it returns false, so the runner is left exhausted.
   */
  public static List<Interval> all( IntSet.Runner run ) {
    final ArrayList<Interval> xs = new ArrayList<Interval>();
    while( run.advance() )
      xs.add( new Interval( run.init(), run.end() ) );
    return xs;
  }
}
