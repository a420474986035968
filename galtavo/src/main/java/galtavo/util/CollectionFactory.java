/*
 * Creates fresh collections without the caller choosing the concrete type: an empty one, one sized
 * up front, or a copy of another. Skeleton sends negative capacities to the no-argument empty(),
 * and the ArrayList variant is exposed as one shared instance.
 */
package galtavo.util;

import java.util.ArrayList;
import java.util.Collection;

public interface CollectionFactory {
  public <A> Collection<A> empty();
  
  public <A> Collection<A> empty(int initialCapacity);
  
  public <A> Collection<A> with(Collection<? extends A> that);
  
  
  abstract public static class Skeleton implements CollectionFactory {
    @Override public <A> Collection<A>
    empty(int initialCapacity) {
      // Example: empty(-1) gives the default-sized collection, while empty(0) asks for capacity
      // zero.
      return initialCapacity < 0? empty() : capacited(initialCapacity);
    }
    
    public abstract <A> Collection<A> capacited(int initialCapacity);
  }
  
  
  public static class OfArrayList extends Skeleton {
    public static final OfArrayList THE = new OfArrayList();
    
    
    @Override public <A> Collection<A>
    empty() { return new ArrayList<A>(); }
    
    @Override public <A> Collection<A>
    capacited(int initialCapacity) { return new ArrayList<A>(initialCapacity); }
    
    @Override public <A> Collection<A>
    with(Collection<? extends A> that) { return new ArrayList<A>(that); }
  }
  
  
  public static final OfArrayList ARRAY_LIST = OfArrayList.THE;
}
