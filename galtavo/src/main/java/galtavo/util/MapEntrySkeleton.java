package galtavo.util;

import java.util.Map;

import galtavo.lang.ObjectTrait;

public abstract class MapEntrySkeleton<K, V>
implements Map.Entry<K, V>
{
  /** {@inheritDoc} */
  @Override
  public boolean equals(Object other)
  {
    // Any Map.Entry qualifies, not only this class, so comparisons with other entry types can
    // agree both ways.
    return other instanceof Map.Entry && equals((Map.Entry) other);
  }

  /**
   * Coherent with {@link #hashCode()};
   * can be redefined as per class determination, as much as with {@link Object#equals}.
   */
  public boolean equals(Map.Entry other)
  {
    return other != null &&
      ObjectTrait.equals(getKey(), other.getKey())
    &&
      ObjectTrait.equals(getValue(), other.getValue())
    ;
  }

  /** Coherent with {@link #equals(Map.Entry)}. */
  @Override
  public int hashCode()
  {
    // XOR of key and value hashes, the form Map.Entry specifies, so equal entries hash alike
    // across implementations.
    return
      ObjectTrait.hashCode(getKey())
    ^
      ObjectTrait.hashCode(getValue())
    ;
  }

  /** {@inheritDoc} */
  @Override
  public String toString()
  {
    return getKey() + "=" + getValue();
  }
}
