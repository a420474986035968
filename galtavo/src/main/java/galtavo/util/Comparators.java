/*
 * Provides comparator combinators: a base class that orders nulls, a wrapper that reverses another
 * comparator, and a chain that tries comparators in order. Reversed and ThenBy define equality by
 * the comparators they wrap.
 */
package galtavo.util;

import java.util.Comparator;

import galtavo.lang.ObjectTrait;

public class Comparators {
  abstract public static class NullFirst<T> implements Comparator<T> {
    public int  compare(T o1, T o2) {
      // Nulls sort before any non-null value and equal each other, so compareNN only ever sees two
      // non-null arguments.
      return o1 == null? (o2 == null? 0 : -1) :
             o2 == null? 1 :
             compareNN(o1, o2);
    }
    
    public abstract int compareNN(T  o1, T o2);
  }
  
  
  public static <T>
  Comparator<T> reversed(Comparator<T> cmp) { return new Reversed<T>(cmp); }
  
  public static <T>
  Comparator<T> reversed(boolean reverse, Comparator<T> cmp) {
    // false returns cmp itself, not a wrapper.
    return reverse? reversed(cmp) : cmp;
  }
  
  public static class Reversed<T> implements Comparator<T> {
    protected final Comparator<T> cmp;
    
    public Reversed(Comparator<T> cmp) {
      this.cmp = cmp;
    }
    
    /**
     * The arguments are swapped rather than the result negated, so every result is reversed.
     */
    public int compare(T a, T b) { return cmp.compare(b, a); }
    
    public boolean equals(Object other) {
      return other instanceof Reversed && equals((Reversed)other);
    }
    public boolean equals(Reversed other) {
      return other != null && ObjectTrait.equals(cmp, other.cmp);
    }
    
    public String toString() { return "Reversed["+cmp+"]"; }
  }
  
  @SafeVarargs
  public static <T>
  Comparator<T> thenBy(Comparator<? super T>...cmps) {
    if (cmps.length == 1) {
      // A single comparator is returned unwrapped; the unchecked cast works because a comparator
      // of a supertype of T can compare any two T values.
      return (Comparator<T>)cmps[0];
    }
    else return new ThenBy<T>(cmps);
  }
  
  public static class ThenBy<T> implements Comparator<T> {
    protected final Comparator<? super T>[] cmps;
    
    public ThenBy(Comparator<? super T>[] cmps) { this.cmps = cmps; }
    
    public int compare(T a, T b) {
      // Example: comparing by length and then alphabetically, "ab" against "b" stops at the first
      // comparator (2 vs 1), while "ab" against "ac" ties on length and falls through to the
      // second.
      for (int i = 0; i < cmps.length; i++) {
        int c = cmps[i].compare(a, b);
        if (c != 0) return c;
      }
      // Zero only when every comparator ties, which includes an empty array.
      return 0;
    }
    
    public boolean equals(Object other) {
      return other instanceof ThenBy && equals((ThenBy)other);
    }
    public  boolean equals(ThenBy other) {
      return other != null && ArrayTrait.equals(cmps, other.cmps);
    }
    
    public String toString() { return "ThenBy["+CollectionTrait.toString(cmps)+"]"; }
  }
}
