/*
 * Maps keys to values that are held only through references made by a Referencer, so the garbage
 * collector can reclaim a value while its key is still listed. Each reference is registered with
 * this map's queue and carries its key as decoration. Most operations first drain that queue
 * through dropUnreferenced, which removes entries whose reference was enqueued and is still the
 * current mapping. The entry set and its iterator read live values through the references and skip
 * cleared ones. They walk a list built from the backing entries, so removals made while draining
 * don't disturb the walk.
 */
package galtavo.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import galtavo.lang.ObjectTrait;

public class CanonicalMap<K,    V>
             extends AbstractMap<K, V>
             implements Map<K, V> {
  public static final int DEFAULT_INITIAL_CAPACITY = 16;
  
  /**
   * dropUnreferenced casts polled references to DecoratedReference and reads the key from the
   * decoration, so every reference this makes must implement that interface and carry the key.
   */
  protected final Referencer<V, ? extends Reference<V>> refer;
  protected final Map<K, Reference<V>>                  map;
  protected final ReferenceQueue<V>                     queue;
  
  /* constructors */
  public CanonicalMap(Referencer<V, ? extends Reference<V>> refer,
                      Map<K, Reference<V>>                  map) {
    this.refer = refer;
    this.map   = map;
    // Each map has its own queue, so only references created by this map's put arrive here.
    this.queue = new ReferenceQueue<V>();
  }
  
  public static <K, V> CanonicalMap<K, V> newWeakHash() {
    return newWeakHash(DEFAULT_INITIAL_CAPACITY);
  }
  
  public static <K, V> CanonicalMap<K, V> newWeakHash(int initialCap) {
    return new CanonicalMap<K, V>(new Referencer.Weak<V>(),
                                  new HashMap<K, Reference<V>>(initialCap));
  }
  
  
  /* map iface */
  @Override
  public int size() {
    dropUnreferenced();
    return map.size();
  }
  
  @Override
  public boolean isEmpty() {
    dropUnreferenced();
    return map.isEmpty();
  }
  
  @Override
  public boolean containsKey(Object key) {
    dropUnreferenced();
    Reference<V> ref = map.get(key);
    // A key whose value was cleared but not yet enqueued is still in map; checking get() makes it
    // count as absent.
    return ref != null && ref.get() != null;
  }
  
  @Override
  public boolean containsValue(Object value) {
    // The queue isn't drained here; the null check skips entries whose reference was already
    // cleared.
    for (Reference<V> ref: map.values()) {
      V current = ref.get();
      if (current != null && ObjectTrait.equals(value, current)) return true;
    }
    return false;
  }
  
  @Override
  public V get(Object key) {
    /* TODO Use map.compute ? */
    dropUnreferenced();
    Reference<V> ref = map.get(key);
    return ref == null? null : ref.get();
  }
  
  @Override
  public V put(K key, V value) {
    // A null from ref.get() is how a reclaimed value is recognised, so a stored null could not be
    // told apart from a collected value.
    if (value == null) throw new IllegalArgumentException("Cannot map to null");
    
    /* TODO Use map.compute ? */
    dropUnreferenced();
    V current = null;
    Reference<V> ref = map.get(key);
    if (ref != null) current = ref.get();
    
    // The old reference is replaced, not cleared; if it is enqueued later, dropUnreferenced sees
    // it is no longer current and keeps this one.
    map.put(key, refer.newRef(value, queue, key));
    return current;
  }
  
  @Override
  public V remove(Object key) {
    dropUnreferenced();
    Reference<V> ref = map.remove(key);
    if (ref == null) return null;
    // Can be null when the value was already reclaimed, so removing a stale entry reports no
    // previous value.
    return ref.get();
  }
  
  
  @Override
  public void clear() {
    // Every mapping is about to go, so pending references are discarded rather than matched
    // against keys one by one.
    clearUnreferenced();
    map.clear();
  }
  
  @Override
  public Set<Entry<K, V>> entrySet() { return new CanonicalSet(); }
  
  
  /* helpers */
  protected void clearUnreferenced() {
    /* We have nothing to do with the references (they are cleared on GC) */
    while (queue.poll() != null);
  }
  
  protected void dropUnreferenced() {
    while (true) {
      DecoratedReference<V, K> ref = (DecoratedReference<V, K>)queue.poll();
      if (ref == null) break;
      // Example: put(k, a) then put(k, b); if a is collected, its reference arrives with key k,
      // but map.get(k) holds b's reference, so k stays mapped to b.
      K key = ref.decoration();
      Reference<V> current = map.get(key);
      if (current == ref) {
        /* only remove if the key has not been mapped to a newer reference */
        map.remove(key);
      }
    }
  }
  
  /* iface impls */
  public class CanonicalSet extends AbstractSet<Entry<K, V>>
                            implements Set<Entry<K, V>> {
    @Override
    public int size() { return CanonicalMap.this.size(); }
    
    @Override
    public boolean isEmpty() { return CanonicalMap.this.isEmpty(); }
    
    @Override
    public boolean contains(Object o) {
      if (!(o instanceof Entry)) return false;
      Entry<?, ?> entry = (Entry<?, ?>)o;
      // get drains the queue and reads a missing or reclaimed key as null before the values are
      // compared.
      return ObjectTrait.equals(CanonicalMap.this.get(entry.getKey()),
                                entry.getValue());
    }
    
    @Override
    public boolean remove(Object o) {
      if (!(o instanceof Entry)) return false;
      Entry<?, ?> entry = (Entry<?, ?>)o;
      Object current = CanonicalMap.this.get(entry.getKey());
      if (ObjectTrait.equals(entry.getValue(), current)) {
        CanonicalMap.this.remove(entry.getKey());
        return true;
      }
      return false;
    }
    
    public void clear() { CanonicalMap.this.clear(); }
    
    @Override
    public Iterator<Entry<K, V>> iterator() {
      // Draining before the list is built keeps references that are already enqueued out of the
      // iteration.
      CanonicalMap.this.dropUnreferenced();
      return new CanonicalIterator();
    }
  }
  
  public class CanonicalIterator implements Iterator<Entry<K, V>> {
    protected final Iterator<Entry<K, Reference<V>>> delegate;
    protected Entry<K, V> next;
    protected Reference<V> nextRef;
    protected K lastKey;
    protected Reference<V> lastRef;
    
    public CanonicalIterator() {
      // Iterates over a list built from the backing entries, so changes to map during the walk,
      // such as those made by dropUnreferenced, don't disturb this iterator.
      delegate = new ArrayList<Entry<K, Reference<V>>>(CanonicalMap.this.map.entrySet()).iterator();
      next     = null;
    }
    
    
    public boolean hasNext() { ensureNext(); return next != null; }
    
    public Entry<K, V> next() {
      ensureNext();
      if (next == null) throw new NoSuchElementException();
      Entry<K, V> result = next;
      lastKey = result.getKey();
      // Remembered so that remove() deletes the key only while it is still mapped to the same
      // reference that next() read.
      lastRef = nextRef;
      next = null;
      return result;
    }
    
    public void remove() {
      if (lastRef == null) throw new IllegalStateException();
      // The two-argument remove leaves the key alone if put has since mapped it to a new
      // reference.
      CanonicalMap.this.map.remove(lastKey, lastRef);
      // Clearing lastRef makes a second remove() without a new next() throw.
      lastRef = null;
    }
    
    /* helpers */
    protected void ensureNext() { if (next == null) searchNext(); }
    
    /**
     * Skips entries reclaimed after the list was built; holding the value in next keeps it
     * strongly reachable until next() returns it.
     */
    protected void searchNext() {
      while (delegate.hasNext()) {
        Entry<K, Reference<V>> candidate = delegate.next();
        V value = candidate.getValue().get();
        if (value != null) {
          next = new MapEntry<K, V>(candidate.getKey(), value);
          nextRef = candidate.getValue();
          break;
        }
      }
    }
  }
}
