/*
 * Lets callers obtain maps without naming the implementation: empty, presized, or copied from
 * another map. Skeleton sends negative capacities to the unsized empty() and the rest to
 * capacited, which OfHashMap implements with HashMap.
 */
package galtavo.util;

import java.util.HashMap;
import java.util.Map;

public interface MapFactory {

  <K,V> Map<K,V> empty();
  <K,V> Map<K,V> empty(int initialCapacity);

  <K,V> Map<K,V> with(Map<? extends K,? extends V> map);

  public static abstract class Skeleton
    implements MapFactory
  {
    public <K,V> Map<K,V> empty(int capacity){
      // Zero still reaches capacited, so empty(0) builds new HashMap(0); only values below zero
      // fall back.
      return capacity < 0 ? empty() : capacited(capacity);
    }

    public abstract <K,V> Map<K,V> capacited(int capacity);

  }

  public static class OfHashMap
    extends Skeleton
  {
    public static final OfHashMap THE = new OfHashMap();

    public <K,V> Map<K,V> empty(){
      return new HashMap<K,V>();
    }

    public <K,V> Map<K,V> capacited(int capacity){
      return new HashMap<K,V>(capacity);
    }

    public <K,V> Map<K,V> with(Map<? extends K,? extends V> map){
      return new HashMap<K,V>(map);
    }
  } /* class OfHashMap */

  public static final OfHashMap HASH_MAP = OfHashMap.THE;

}
