/*
 * Holds a read-only discrete map as two parallel arrays and answers lookups by binary search. The
 * static from copies another DiscreteMap into the arrays in that map's entry order, each range
 * becoming a first/last pair in ks and its value the matching slot in vs. indexOf turns a key into
 * a range index, which get, contains and both containsAll overloads share. Every mutator throws
 * the exception built by immutable, while EntrySet and EntryIterator expose the pairs as fresh
 * range objects made by a caller-chosen function.
 */
package galtavo.util.range;

import java.lang.reflect.Array;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import galtavo.lang.Discrete;
import galtavo.lang.ObjectTrait;

public class ArrayDiscreteMap<K extends Discrete<K>, V> implements DiscreteMap<K, V> {

    /**
     * Range i's first and last keys sit at ks[2*i] and ks[2*i+1]; Arrays.binarySearch needs the
     * whole array ascending, so ranges must be disjoint and in order.
     */
    protected final K[] ks;
    protected final V[] vs;

    /**
     * Stores the arrays as given without copying; the caller must pass ks of length 2 * vs.length,
     * laid out as ks describes.
     */
    public ArrayDiscreteMap(K[] ks, V[] vs) {
        this.ks = ks;
        this.vs = vs;
    }

    /**
     * The class arguments let Array.newInstance build real arrays of the erased element types; the
     * loop fills slot i from the i-th entry, so entries() must yield rangeSize() entries in
     * ascending key order.
     */
    @SuppressWarnings("unchecked")
    public static <K extends Discrete<K>, V> ArrayDiscreteMap<K, V> from(Class<? super K> kclass, Class<? super V> vclass, DiscreteMap<K, V> map) {
        int n = map.rangeSize();
        K[] ks = (K[]) Array.newInstance(kclass, 2 * n);
        V[] vs = (V[]) Array.newInstance(vclass, n);
        int i= 0;
        for (Map.Entry<? extends DiscreteRange<K>, V> entry : map.entries()) {
            DiscreteRange<K> rng = entry.getKey();
            ks[2*i] = rng.first();
            ks[2*i+1] = rng.last();
            vs[i] = entry.getValue();
            i++;
        }
        return new ArrayDiscreteMap<K, V>(ks, vs);
    }

    @Override
    public boolean isEmpty() {
        return vs.length == 0;
    }

    @Override
    public int rangeSize() {
        return vs.length;
    }

    @Override
    public void clear() {
        throw immutable("clear");
    }

    @Override
    public V get(K k) {
        int i = indexOf(k);
        return i < 0 ? null : vs[i];
    }

    @Override
    public boolean contains(K k) {
        return indexOf(k) >= 0;
    }

    @Override
    public boolean containsAll(DiscreteRange<K> rng) {
        int f = indexOf(rng.first());
        if (f < 0)
            return false;
        int l = indexOf(rng.last());
        if (l < 0)
            return false;

        // From here f and l index ks, and each pass applies isPred to ks[f+1], the last key of one
        // range, against ks[f+2], the first key of the next. Every range from the one holding
        // rng's first key up to the one holding its last key must pass this check. Example: with
        // ks = [1,3,4,6] and rng 2..5, the ranges are 0 and 1, so the one check is 3 isPred 4.
        f <<= 1;
        l <<= 1;
        for (; f < l; f += 2)
            if (!ks[f+1].isPred(ks[f+2]))
                return false;
        return true;
    }

    public boolean containsAll(DiscreteRange<K> rng, Object value) {
        int f = indexOf(rng.first());
        if (f < 0)
            return false;
        int l = indexOf(rng.last());
        if (l < 0)
            return false;

        f <<= 1;
        l <<= 1;
        for (; f < l; f += 2) {
            if (!ObjectTrait.equals(vs[f >>> 1], value))
                return false;
            if (!ks[f+1].isPred(ks[f+2]))
                return false;
        }
        // The loop stops with f == l, so the last range's value is compared here; when both ends
        // fall in the same range, this line is the only value check.
        return ObjectTrait.equals(vs[f >>> 1], value);
    }

    /**
     * {@code ks} holds the first and last key of each range in pairs, so an
     * odd insertion point lies inside a range and an even one between ranges.
     */
    protected int indexOf(K k) {
        // Example with ks = [1,3,7,9]: key 9 is found at index 3 and maps to range 1; key 2 has
        // insertion point 1, which is odd, so range 0; key 5 has insertion point 2, which is even,
        // so -1.
        int i = Arrays.binarySearch(ks, k);
        if (i < 0) {
            i = -(i + 1);
            if ((i & 1) == 0)
                return -1;
        }
        return i >> 1;
    }

    @Override
    public V put(K k, V value) {
        throw immutable("put");
    }

    @Override
    public V put(DiscreteRange<K> rng, V value) {
        throw immutable("put");
    }

    @Override
    public boolean def(K k, V value) {
        throw immutable("def");
    }

    @Override
    public boolean def(DiscreteRange<K> rng, V value) {
        throw immutable("def");
    }

    @Override
    public V remove(K k) {
        throw immutable("remove");
    }

    @Override
    public V remove(DiscreteRange<K> rng) {
        throw immutable("remove");
    }

    @Override
    public Set<? extends DiscreteRange<K>> ranges() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public Collection<V> values() {
        // A fixed-size list view over vs rather than a copy.
        return Arrays.asList(vs);
    }

    @Override
    public Set<Map.Entry<DiscreteRange<K>, V>> entries() {
        return entries(DiscreteRange.Extremes::of);
    }

    /**
     * The ranger receives each range's first and last key and so picks the range type the entries
     * carry.
     */
    public <R extends DiscreteRange<K>> Set<Map.Entry<R, V>> entries(BiFunction<K, K, ? extends R> ranger) {
        return new EntrySet<R>(ranger);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ArrayDiscreteMap[");
        for (int i= 0; i < vs.length; i++) {
            if (i > 0)
                sb.append(", ");
            sb
            .append(ks[2*i]).append('-').append(ks[2*i+1])
            .append("->")
            .append(vs[i]);
        }
        return sb.append(']').toString();
    }

    /**
     * Returns rather than throws, so callers write throw immutable(...) and the compiler sees each
     * mutator end there.
     */
    protected static UnsupportedOperationException immutable(String method) {
        return new UnsupportedOperationException(
                "Cannot perform " + method + ": " +
                ArrayDiscreteMap.class.getName() + " instances are immutable");
    }

    public class EntrySet<R extends DiscreteRange<K>> extends AbstractSet<Map.Entry<R, V>> implements Set<Map.Entry<R, V>> {

        protected final BiFunction<K, K, ? extends R> ranger;

        public EntrySet(BiFunction<K, K, ? extends R> ranger) {
            this.ranger = ranger;
        }

        @Override
        public int size() {
            return rangeSize();
        }

        @Override
        public boolean contains(Object o) {
            if (!(o instanceof Map.Entry<?, ?>))
                return false;
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
            Object key = e.getKey();
            if (!(key instanceof DiscreteRange<?>))
                return false;
            @SuppressWarnings("unchecked")
            DiscreteRange<K> rng = (DiscreteRange<K>) key;
            // An entry counts as present when its range is covered by consecutive stored ranges
            // that all hold its value, not only when it equals one stored entry.
            return ArrayDiscreteMap.this.containsAll(rng, e.getValue());
        }

        @Override
        public Iterator<Map.Entry<R, V>> iterator() {
            return new EntryIterator<R>(ranger);
        }

        @Override
        public boolean add(java.util.Map.Entry<R, V> e) {
            throw immutable("EntrySet.add");
        }

        @Override
        public boolean remove(Object o) {
            throw immutable("EntrySet.remove");
        }

        @Override
        public void clear() {
            throw immutable("EntrySet.clear");
        }
    }

    public class EntryIterator<R extends DiscreteRange<K>> implements Iterator<Map.Entry<R, V>> {

        protected final BiFunction<K, K, ? extends R> ranger;
        protected int i;

        public EntryIterator(BiFunction<K, K, ? extends R> ranger) {
            this.ranger = ranger;
            this.i = 0;
        }

        @Override
        public boolean hasNext() {
            return i < vs.length;
        }

        @Override
        public java.util.Map.Entry<R, V> next() {
            // The post-increment gives this call range j and moves the cursor on; ks[j+j] and
            // ks[j+j+1] are that range's ends, and each call builds a new entry.
            int j = i++;
            return new AbstractMap.SimpleEntry<R, V>(
                    ranger.apply(ks[j+j], ks[j+j+1]),
                    vs[j]);
        }

        @Override
        public void remove() {
            throw immutable("EntryIterator.remove");
        }
    }
}
