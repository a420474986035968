/*
 * Maps keys to values while holding each key only through a weak reference registered with one
 * ReferenceQueue, so a key can be collected while its entry remains. Lookups by key wrap the key
 * in a ReferenceDart and use it as the HashMap probe, so finding an entry depends on that dart
 * matching the stored SmartWeakReference under equals and hashCode.
 */
package galtavo.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map keyed by weak references to its keys.
 * Entries whose keys have been collected stay until removed
 * through {@link #removeReference}.
 */
public class LeakingMap<K, V>
{
  /**
   * Keyed by the reference object; each entry keeps the same reference, so getReference can return
   * it.
   */
  protected final Map<Reference<K>, Entry<K, V>> store = new HashMap<>();
  protected final ReferenceQueue<K> queue = new ReferenceQueue<>();

  /**
   * Collecting enqueues references here, the user is responsible
   * for clearing the cache of no-longer-referenced entries
   * by calling {@link #removeReference} on all references polled here.
   */
  public ReferenceQueue<K> queue()
  {
    return queue;
  }

  public int size()
  {
    return store.size();
  }

  public V get(K key)
  {
    Entry<K, V> entry = entry(key);
    return Entry.value(entry);
  }

  public V get(Reference<K> ref)
  {
    Entry<K, V> entry = entry(ref);
    return Entry.value(entry);
  }

  public Reference<K> getReference(K key)
  {
    Entry<K, V> entry = entry(key);
    return Entry.reference(entry);
  }

  /**
   * An existing entry is updated in place and keeps its reference; otherwise a new weak reference
   * tied to queue is stored. Returns the previous value, and null either when the key was new or
   * when the old value was null.
   */
  public V put(K key, V value)
  {
    Entry<K, V> entry = entry(key);
    if (entry != null)
      return entry.put(value);
    Reference<K> ref = new SmartWeakReference<>(key, queue);
    store.put(ref, new Entry<>(ref, value));
    return null;
  }

  public V remove(K key)
  {
    Entry<K, V> entry = store.remove(new ReferenceDart<K>(key));
    return Entry.value(entry);
  }

  /**
   * Takes Reference<?> so references polled from queue can be passed in as they come.
   */
  public V removeReference(Reference<?> ref)
  {
    return Entry.value(store.remove(ref));
  }

  /**
   * Returns the HashMap's key set view, so changes to the map show through it.
   */
  public Set<Reference<K>> keyRefSet()
  {
    return store.keySet();
  }

  protected Entry<K, V> entry(K key)
  {
    return store.get(new ReferenceDart<K>(key));
  }

  protected Entry<K, V> entry(Reference<K> ref)
  {
    return store.get(ref);
  }

  protected static class Entry<K, V>
  {
    protected final Reference<K> ref;
    protected V value;

    public Entry(Reference<K> ref, V value)
    {
      this.ref = ref;
      this.value = value;
    }

    public Reference<K> reference()
    {
      return ref;
    }

    public V value()
    {
      return value;
    }

    static public <K> Reference<K> reference(Entry<K, ?> entry)
    {
      return entry == null ? null : entry.reference();
    }

    /**
     * Null-tolerant, so a missing entry yields null instead of throwing.
     */
    static public <V> V value(Entry<?, V> entry)
    {
      return entry == null ? null : entry.value();
    }

    public V put(V newValue)
    {
      V old = value;
      value = newValue;
      return old;
    }
  }
}
