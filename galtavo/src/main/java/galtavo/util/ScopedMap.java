/*
 * A Map whose scope operations each return a ScopedMap, so calls can be chained.
 */
package galtavo.util;

import java.util.Map;

public interface ScopedMap<K, V> extends Map<K, V> {

  public ScopedMap<K, V> in();

  public ScopedMap<K, V> out();

  public ScopedMap<K, V> clearScope();

  public ScopedMap<K, V> clearAll();

}
