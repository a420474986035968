/*
 * A key-value pair with a fixed key and a replaceable value, a long-valued entry keyed by
 * ArrayWrapper.Bytes, and a comparator that orders entries by key alone. Equality comes from
 * MapEntrySkeleton, which compares both key and value, and the hash is the key hash XORed with the
 * value hash.
 */
package galtavo.util;

import java.util.Comparator;
import java.util.Map;

import galtavo.lang.ObjectTrait;

/** @implSpec Treats key immutably. */
public class MapEntry<K, V> extends MapEntrySkeleton<K, V>
{
  protected final K key;
  protected V value;

  public MapEntry(K key, V value)
  {
    this.key = key;
    this.value = value;
  }

  static public <K, V> MapEntry<K, V> make(K key, V value)
  {
    return new MapEntry<>(key, value);
  }

  /** {@inheritDoc} */
  @Override
  public K getKey()
  {
    return key;
  }

  /** {@inheritDoc} */
  @Override
  public V getValue()
  {
    return value;
  }

  /** {@inheritDoc} */
  @Override
  public V setValue(V value)
  {
    // Returns the value being replaced, as Map.Entry.setValue requires.
    V old = this.value;
    this.value = value;
    return old;
  }

  /**
   * The boxed accessors route through the primitive getLongValue and setLongValue that
   * implementers provide.
   */
  static public interface UTF8Long extends Map.Entry<ArrayWrapper.Bytes, Long>
  {
    public long getLongValue();
    public long setLongValue(long value);

    static public abstract class Skeleton
    extends MapEntrySkeleton<ArrayWrapper.Bytes, Long>
    implements UTF8Long
    {
      @Override
      public Long getValue()
      {
        return getLongValue();
      }

      /** {@inheritDoc} */
      @Override
      public Long setValue(Long value)
      {
        // Unboxing a null value here throws NullPointerException before setLongValue runs.
        return setLongValue(value);
      }

      /** {@inheritDoc} */
      @Override
      public int hashCode()
      {
        // Combines the key hash with the hash of the primitive long, without going through the
        // boxed getValue.
        return ObjectTrait.hashCode(getKey()) ^ ObjectTrait.hashCode(getLongValue());
      }

      /** {@inheritDoc} */
      @Override
      public String toString()
      {
        return getKey() + "=" + getLongValue();
      }
    }
  }

  static public <K> ByKey<K> byKey(Comparator<K> cmp)
  {
    return new ByKey<K>(cmp);
  }

  static public class ByKey<K> implements Comparator<Map.Entry<K, ?>>
  {
    protected final Comparator<K> keycmp;

    public ByKey(Comparator<K> keycmp)
    {
      this.keycmp = keycmp;
    }

    /** {@inheritDoc} */
    @Override
    public int compare(Map.Entry<K, ?> e1, Map.Entry<K, ?> e2)
    {
      // Only keys are compared, so entries with equal keys compare as 0 whatever their values.
      return keycmp.compare(e1.getKey(), e2.getKey());
    }
  }
}
