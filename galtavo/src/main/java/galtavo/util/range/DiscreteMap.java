/*
 * Declares a map whose keys are ranges of discrete keys, with single-key and range forms of
 * lookup, put, def and remove, plus views of the stored ranges, values and entries.
 */
package galtavo.util.range;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import galtavo.lang.Discrete;

public interface DiscreteMap<K extends Discrete<K>, V> {

    public boolean isEmpty();

    public int rangeSize();

    public void clear();

    public V get(K k);

    public boolean contains(K k);

    public boolean containsAll(DiscreteRange<K> rng);

    public V put(K k, V value);

    public V put(DiscreteRange<K> kr, V value);

    public boolean def(K k, V value);

    public boolean def(DiscreteRange<K> kr, V value);

    public V remove(K k);

    public V remove(DiscreteRange<K> range);

    public Set<? extends DiscreteRange<K>> ranges();

    public Collection<V> values();

    public Set<Map.Entry<DiscreteRange<K>, V>> entries();
}
