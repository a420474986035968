package galtavo.util;

import java.util.Comparator;

import galtavo.lang.Comparisons;

/**
 * An interval-based set representation for integers.
 */
public interface IntSet extends Comparable<IntSet>
{
  /** Returns the empty IntSet. */
  IntSet empty( );

  /** Returns the complete IntSet. */
  IntSet universe( );

  /** Returns whether this IntSet is empty. */
  boolean isEmpty( );

  /** Returns the first element of this IntSet. */
  int first( );

  /** Returns the last element of this IntSet. */
  int last( );

  /** Returns a fresh runner used to iterate over the intervals of this IntSet. */
  Runner runner( );

  int compareTo( IntSet other );

  boolean has( int i );

  boolean contains( int x );

  boolean has( IntSet other );

  boolean contains( IntSet other );

  boolean intersects( IntSet other );

  IntSet complement( );

  IntSet intersection( IntSet other );

  IntSet union( IntSet other );

  IntSet sub( IntSet other );

  /**
   * Compares IntSets interval by interval: a greater interval start makes a
   * set lesser, a greater interval end makes it greater, and a set whose
   * intervals are a prefix of the other's is lesser.
   */
  static class LexicographicIndicatorComparator extends Comparators.NullFirst<IntSet> implements Comparator<IntSet>
  {
    public static final LexicographicIndicatorComparator instance = new LexicographicIndicatorComparator();

    public static LexicographicIndicatorComparator getInstance( ) { return instance; }

    /**
     * Example: [1..5] > [1..4], [1..5] < [0..5] because a later start makes a set lesser, and
     * [1..2] < [1..2,7..8].
     */
    public int compareNN( IntSet s0, IntSet s1 ) {
      final Runner r0 = s0.runner(), r1 = s1.runner();
      do {
        final boolean a0 = r0.advance(), a1 = r1.advance();
        // Both runners exhausted together means the interval lists are equal.
        if( !a0 ) return a1 ? -1 : 0;
        if( !a1 ) return  1;
        final int c0 = Comparisons.compare( r0.init(), r1.init() );
        if( c0 != 0 ) return -c0;
        final int c1 = Comparisons.compare( r0.end(), r1.end() );
        if( c1 != 0 ) return c1; 
      } while( true );
    }

    public boolean equals( Object other ) { return other != null && other.getClass() == getClass(); }
  }

  /**
   * advance() moves to the next interval and returns false when none is left. init() and end() are
   * read only after advance() returned true, and each runner is single-use.
   */
  public static interface Runner
  {
    IntSet set( );

    boolean advance( );

    boolean has( );

    int init( );

    int end( );
  }

  static abstract class Skeleton implements IntSet
  {
    public boolean has( int i ) { return contains( i ); }
    public boolean has( IntSet other ) { return contains( other ); }
    public int compareTo( IntSet other ) { return LexicographicIndicatorComparator.instance.compare( this, other ); }
    
    public boolean equals( Object other ) { return other instanceof IntSet && equals( (IntSet) other ); }
    public boolean equals( IntSet other ) {
      final Runner r0 = runner(), r1 = other.runner();
      do {
        // Both runners are advanced every round. A mismatch means one set has more intervals.
        if( r0.advance() != r1.advance() ) return false;
        // After the check above, both runners are either exhausted together or both on an
        // interval.
        if( !r0.has() ) return true;
        if( r0.init() != r1.init() || r0.end() != r1.end() ) return false;
      } while( true );
    }

    /**
     * The hash uses the same interval bounds as equals, so equal sets hash equally. Example:
     * [2..5] gives 7*2+5 = 19.
     */
    public int hashCode( ) {
      int hash = 0;
      final Runner r = runner();
      while( r.advance() ) {
        hash = hash * 31;
        hash = hash +  7 * r.init(); 
        hash = hash +    r.end(); 
      }
      return hash;
    }

    public String toString( ) {
      final StringBuilder sb = new StringBuilder();
      sb.append( '[' );
      final Runner r = runner();
      boolean first = true;
      while( r.advance() ) {
        if( first ) first = false;
        else sb.append( ',' );
        sb.append( r.init() );
        // A one-element interval prints as a single number, for example [1..3,7].
        if( r.end() != r.init() )
          sb.append( ".." ).append( r.end() );
      }
      sb.append( ']' );
      return sb.toString();
    }
  }
}
