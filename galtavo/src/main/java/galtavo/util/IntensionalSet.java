/*
 * Represents a set as an optional explicit part ext plus an optional predicate pred. With ext
 * present, iteration, size, membership and removal go through ext, and pred only filters add. With
 * ext null the set counts as infinite: contains falls back to pred, or to true when pred is also
 * null, and iterator throws. clear and retainAll can make an infinite set finite by creating ext.
 */
package galtavo.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import galtavo.lang.Predicate1;

public class IntensionalSet<A> extends AbstractSet<A> implements Set<A>
{
  protected Set<A> ext;
  protected final Predicate1<Object> pred;

  protected IntensionalSet( Set<A> ext, Predicate1<Object> pred ) {
    this.ext = ext;
    this.pred = pred;
  }

  public static <A> IntensionalSet<A> just( Set<A> ext ) {
    return just( ext, null );
  }

  public static <A> IntensionalSet<A> just( Predicate1<Object> pred ) {
    return just( null, pred );
  }

  public static <A> IntensionalSet<A> just( Set<A> ext, Predicate1<Object> pred ) {
    return new IntensionalSet<A>( ext, pred );
  }

  /**
   * Removes the elements pred rejects from the given set itself, changing the caller's set, and
   * then wraps that same set.
   */
  public static <A> IntensionalSet<A> normalizing( Set<A> ext, Predicate1<Object> pred ) {
    // Apply predicate to explicitly defined elements
    if( ext != null && pred != null ) {
      final Iterator<A> it = ext.iterator();
      while( it.hasNext() )
        if( !pred.accepts(it.next()) )
          it.remove();
    }
    return new IntensionalSet<A>( ext, pred );
  }

  public Iterator<A> iterator() {
    if( ext != null ) return ext.iterator();
    throw new InfiniteException();
  }

  /**
   * An infinite set reports Integer.MAX_VALUE, and isEmpty is false for it even if pred accepts
   * nothing.
   */
  public int size() { return ext != null ? ext.size() : Integer.MAX_VALUE; }
  public boolean isEmpty() { return ext != null && ext.isEmpty(); }

  /**
   * ext takes priority, so with just(ext, pred) an element of ext that pred rejects still counts
   * as contained.
   */
  public boolean contains( Object x ) {
    return ext != null ?  ext.contains( x ) : pred != null ? pred.accepts( x ) : true;
  }

  public boolean containsSome( Collection<?> xs ) { return CollectionTrait.containsSome( this, xs ); }

  @SuppressWarnings("unchecked")
  public boolean containsSome( IntensionalSet<?> other ) {
    if( other.ext != null ) return containsSome( other.ext ); 
    if( ext != null ) return ((IntensionalSet<Object>) other).containsSome( ext );
    return true; // neither has an explicit part
  }

  public boolean add( A x ) {
    return ext != null && ( pred == null || pred.accepts(x) ) ? ext.add( x) : false;
  }

  /**
   * Without ext, an element pred rejects is not a member, so false is returned; any other element
   * cannot be removed, so an exception is thrown.
   */
  public boolean remove( Object x ) {
    if( ext != null ) return ext.remove( x );
    if( pred != null && !pred.accepts( x ) ) return false;
    throw new IllegalStateException( "Cannot remove from an IntensionalSet with an infinite explicit part" );
  }

  public void clear() {
    if( ext != null ) ext.clear();
    else ext = new HashSet<A>();
  }

  /**
   * Without ext, the result is the elements of xs that pred accepts, or all of xs without pred, in
   * a new HashSet. This branch always returns true.
   */
  @SuppressWarnings("unchecked")
  public boolean retainAll( Collection<?> xs ) {
    if( ext != null ) return ext.retainAll( xs );
    ext = new HashSet<A>();
    if( pred != null ) {
      for( Object x : xs )
        if( pred.accepts(x) ) ext.add((A)x);
    }
    else ext.addAll((Collection<A>)xs);
    return true;
  }

  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append( "[" );
    if( ext != null ) {
      String sep = "";
      for( A x : ext ) {
        sb.append( sep ).append( x );
        sep = ", ";
      }
    }
    if( pred != null )
      sb.append( " | " ).append( pred );
    sb.append( "]" );
    return sb.toString();
  }

  public boolean equals( Object other ) {
    return other instanceof IntensionalSet && equals( (IntensionalSet) other );
  }

  /**
   * Compares representation, not members: a set built from a predicate alone never equals one with
   * an ext.
   */
  public boolean equals( IntensionalSet other ) {
    if( other == null ) return false;
    if( (ext == null) != (other.ext == null) ) return false;
    if( (pred == null) != (other.pred == null) ) return false;
    if( ext != null && !ext.equals(other.ext) ) return false;
    if( pred != null && !pred.equals(other.pred) ) return false;
    return true;
  }

  public int hashCode( ) {
    int hc = 0;
    if( ext != null ) hc += ext.hashCode();
    if( pred != null ) hc += pred.hashCode();
    return hc;
  }
}
