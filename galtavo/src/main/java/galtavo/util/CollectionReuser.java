/*
 * Gathers elements from several collections into one result, keeping the first collection passed
 * to add until more must be added. The mutable and created flags decide whether that collection
 * may change in place or is first copied through the factory.
 */
package galtavo.util;

import java.util.Collection;

/** Helps to reuse collections. Unless mutable() is called, a collection given to
  * add(Collection) is copied before further elements are added to it. */
public class CollectionReuser<A> {
  protected final CollectionFactory fact;
  
  protected boolean     mutable;
  /**
   * True once all came from the factory, so it belongs to this object and later additions need no
   * copy.
   */
  protected boolean     created;
  protected Collection<A> all;
  
  public CollectionReuser(CollectionFactory fact) {
    this.fact = fact;
    this.mutable = false;
    this.created = false;
    this.all     = null;
  }
  
  public static <A>
  CollectionReuser<A> arrayList() { return new CollectionReuser<A>(CollectionFactory.ARRAY_LIST); }
  
  public CollectionReuser<A>    mutable() { mutable = true; return this;}
  
  public CollectionReuser<A> add(Collection<A>  xs) {
    if (xs != null) {
      prepareToAdd();
      
      // The first non-null collection is kept as is, so collection() may return the caller's own
      // object.
      if (all == null) all = xs;
      else             all.addAll(xs);
    }
    
    return this;
  }
  
  public CollectionReuser<A> addSub(Collection<? extends A> xs) {
    if (xs != null) {
      prepareToAdd();
      
      ensureAll();
      all.addAll(xs);
    }
    
    return this;
  }
  
  public Collection<A> collection() { return all; }
  
  
  /* helpers */
  protected void ensureAll() {
    if (all == null) {
      all     = fact.empty();
      created = true;
    }
  }
  
  protected void prepareToAdd() {
    // Example: add(a) then add(b) without mutable() copies a into a new collection before adding
    // b, leaving a unchanged.
    if (all != null && !mutable && !created) {
      all     = fact.with(all);
      created = true;
    }
  }
}
