/*
 * Immutable pair with public fields _1 and _2, compared field by field with ObjectTrait.equals and
 * hashed by feeding both fields to a Hasher. The nested Strong variant also ties equality and
 * hashing to the runtime class, so a Strong and a plain Tuple2 never equal each other.
 */
package galtavo.util;

import java.util.List;
import java.util.Map;

import galtavo.lang.ObjectTrait;

public class Tuple2<A,B> implements Hashable {

  public final A _1;
  public final B _2;

  public Tuple2(A _1, B _2) { this._1 = _1; this._2 = _2; }

  public static <A,B> Tuple2<A,B> make(A _1, B _2) { return new Tuple2<A,B>(_1,_2); }
  /**
   * Reads only indices 0 and 1: the list needs at least two elements, and any further ones are
   * ignored.
   */
  public static <A> Tuple2<A,A> fromList(List<A> list) { return make(list.get(0),list.get(1)); }

  public static <A,B> Tuple2<A,B> of(A _1, B _2) { return new Tuple2<A,B>(_1,_2); }
  public static <A,B> Tuple2<A,B> of(Map.Entry<A,B> entry) { return of(entry.getKey(),entry.getValue()); }
  public static <A> Tuple2<A,A> of(List<A> list) { return of(list.get(0),list.get(1)); }

  /**
   * Any Tuple2, including a subclass other than Strong, with equal fields matches here.
   */
  @Override public boolean equals(Object other) { return other instanceof Tuple2<?,?> && !(other instanceof Strong<?,?>) && equals((Tuple2<?,?>) other); }
  public boolean equals(Tuple2<?,?> other) { return other != null && ObjectTrait.equals(_1, other._1) && ObjectTrait.equals(_2, other._2); }

  @Override public int hashCode() { return Hasher.Do.hashCode(this); }
  @Override public Hasher hashTo(Hasher her) { return her.add(_1).add(_2); }

  @Override public String toString() { return "Tuple2[" + _1 + "," + _2 + "]"; }

  public static class Strong<A,B> extends Tuple2<A,B> {

    public Strong(A _1, B _2) { super(_1, _2); }

    @Override public boolean equals(Object other) { return other != null && getClass() == other.getClass() && equals((Tuple2<?,?>) other); }
    /**
     * Feeds the class ahead of the fields, so a Strong hashes from different input than a plain
     * Tuple2 with the same fields.
     */
    @Override public Hasher hashTo(Hasher her) { return super.hashTo(her.add(getClass())); }

    @Override public String toString() { return getClass().getName() + "[" + _1 + "," + _2 + "]"; }

  }

}
