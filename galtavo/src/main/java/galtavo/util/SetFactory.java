/*
 * Narrows CollectionFactory's creation methods so they return Sets, with a skeleton that handles
 * sized requests and a HashSet-backed singleton shared as HASH_SET.
 */
package galtavo.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public interface SetFactory extends CollectionFactory {

  public OfHashSet HASH_SET = OfHashSet.THE;

  @Override public <A> Set<A> empty();

  @Override public <A> Set<A> empty(int capacity);

  @Override public <A> Set<A> with(Collection<? extends A> others);

  public abstract static class Skeleton implements SetFactory {

    @Override
    public <A> Set<A> empty(int n) {
      // A negative size falls back to empty(), so capacited never receives one; for example,
      // empty(-1) gives a set with default capacity instead of HashSet's exception for a negative
      // capacity.
      return n < 0 ? empty() : capacited(n);
    }

    public abstract <A> Set<A> capacited(int n);

  }

  public static class OfHashSet extends Skeleton {

    public static final OfHashSet THE = new OfHashSet();

    @Override public <A> Set<A> empty() { return new HashSet<>(); }

    @Override public <A> Set<A> capacited(int n) { return new HashSet<>(n); }

    @Override public <A> Set<A> with(Collection<? extends A> other) { return new HashSet<>(other); }

  }

}
