/*
 * Implements Map by sending each call to one wrapped map held in a final field; equals, hashCode
 * and toString also come from it. Subclasses override single methods to change behaviour.
 */
package galtavo.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A Map forwarding every operation to a wrapped map, for subclasses to extend.
 */
public class ProxyMap<K, V, M extends Map<K, V>> implements Map<K, V> {
  /**
   * keySet, values and entrySet return the wrapped map's own views, so changes made through them
   * bypass any put or remove a subclass overrides.
   */
  protected final M map;

  public ProxyMap(M map) { this.map = map; }

  public int size() { return map.size(); }
  public boolean isEmpty() { return map.isEmpty(); }
  public boolean containsKey(Object key) { return map.containsKey(key); }
  public boolean containsValue(Object value) { return map.containsValue(value); }
  public V get(Object key) { return map.get(key); }
  public V put(K key, V value) { return map.put(key, value); }
  public V remove(Object key) { return map.remove(key); }
  public void putAll(Map<? extends K, ? extends V> m) { map.putAll(m); }
  public void clear() { map.clear(); }
  public Set<K> keySet() { return map.keySet(); }
  public Collection<V> values() { return map.values(); }
  public Set<Entry<K, V>> entrySet() { return map.entrySet(); }

  /**
   * The identity check covers the case where the wrapped map's equals would not recognise this
   * proxy.
   */
  @Override public boolean equals(Object o) { return o == this || map.equals(o); }
  @Override public int hashCode() { return map.hashCode(); }
  @Override public String toString() { return map.toString(); }
}
