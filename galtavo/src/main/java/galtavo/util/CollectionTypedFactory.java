/*
 * Creates collections of a fixed static type C, the typed counterpart of CollectionFactory.
 * Capacited sends negative capacities to empty() and other values to capacited(). The ArrayList
 * and HashSet variants build those types directly. FromUntyped adapts a CollectionFactory by
 * casting each result to the given class.
 */
package galtavo.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public interface CollectionTypedFactory<E, C extends Collection<E>> {
  public C empty();
  
  public C empty(int initialCapacity);
  
  public C with(Collection<? extends E> that);
  
  /* impls */
  abstract public static class Skeleton<E, C extends Collection<E>>
                               implements CollectionTypedFactory<E, C> {
  }
  
  abstract public static class Capacited<E, C extends Collection<E>>
                               extends Skeleton<E, C> {
    @Override public C
    empty(int initialCapacity) {
      // Example: empty(-5) returns empty(), while empty(8) returns capacited(8).
      return initialCapacity < 0? empty() : capacited(initialCapacity);
    }
    
    abstract public C capacited(int initialCapacity);
  }

  
  public static class OfArrayList<E> extends Capacited<E, ArrayList<E>> {
    @Override public ArrayList<E>
    empty() { return new ArrayList<E>(); }
    
    @Override public ArrayList<E>
    capacited(int initialCapacity) { return new ArrayList<E>(initialCapacity); }
    
    @Override public ArrayList<E>
    with(Collection<? extends E> that) { return new ArrayList<E>(that); }
  }
  
  public static class OfHashSet<E> extends Capacited<E, HashSet<E>> {
    @Override public HashSet<E>
    empty() { return new HashSet<E>(); }
    
    @Override public HashSet<E>
    capacited(int initialCapacity) { return new HashSet<E>(initialCapacity); }
    
    @Override public HashSet<E>
    with(Collection<? extends E> that) { return new HashSet<E>(that); }
  }
  
  /**
   * Capacity handling is left to the wrapped factory, which receives negative values unchanged.
   */
  public static class FromUntyped<E, C extends Collection<E>> extends Skeleton<E, C> {
    protected final Class<C> klass;
    protected final CollectionFactory cfact;
    
    
    public FromUntyped(Class<C> klass, CollectionFactory cfact) {
      this.klass = klass;
      this.cfact = cfact;
    }
    
    /**
     * Class.cast throws ClassCastException if the wrapped factory returns something that isn't a
     * C, for example an ArrayList when klass is HashSet.
     */
    @Override public C empty() { return klass.cast(cfact.empty()); }
    
    @Override public C empty(int initialCapacity) {
      return klass.cast(cfact.empty(initialCapacity));
    }
    
    @Override public C with(Collection<? extends E> that) {
      return klass.cast(cfact.with(that));
    }
  }
}
