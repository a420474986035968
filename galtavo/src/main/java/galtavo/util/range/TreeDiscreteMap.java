/*
 * Keeps disjoint ranges in a TreeMap ordered by flcmp and edits them by splitting. Single-key
 * operations turn the key into a range through one and reuse the range forms. put and remove walk
 * the stored ranges that overlap the argument, cutting partial overlaps into below and above
 * pieces. def fills only the gaps between stored ranges. All of them write new ranges through
 * def0, which relies on the map holding no overlaps.
 */
package galtavo.util.range;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import galtavo.lang.Discrete;

/**
 * A map from discrete ranges of {@code K} to values of {@code V}, backed by
 * a {@link TreeMap}.
 */
public class TreeDiscreteMap<K extends Discrete<K>, V> implements DiscreteMap<K, V> {

    /**
     * Maps a single key to the range that put, def, remove, get and contains use for it.
     */
    protected final Function<K, ? extends DiscreteRange<K>> one;
    protected final TreeMap<DiscreteRange<K>, V> r2v;

    public TreeDiscreteMap(Function<K, ? extends DiscreteRange<K>> one) {
        this.one = one;
        // Compares a.first() with b.last(); with disjoint keys, ceilingEntry(r) and the iteration
        // of tailMap(r) start at the first stored range whose last key is not below r's first. An
        // overlapping new key can compare equal to a stored one, and TreeMap.put would then keep
        // the old key with the new value, which is why def0 must get no overlaps.
        r2v = new TreeMap<>(DiscreteRange::flcmp);
    }

    public static <K extends Discrete<K> & DiscreteRange<K>, V>
    TreeDiscreteMap<K, V> ofSelf() {
        // Each key serves as its own range, which the intersection bound on K turns into a plain
        // cast.
        return new TreeDiscreteMap<K, V>(x -> (DiscreteRange<K>) x);
    }

    protected DiscreteRange<K> one(K k) {
        return one.apply(k);
    }

    @Override
    public boolean isEmpty() {
        return r2v.isEmpty();
    }

    @Override
    public int rangeSize() {
        return r2v.size();
    }

    @Override
    public void clear() {
        r2v.clear();
    }

    @Override
    public V get(K k) {
        // With stored [1-3] and [7-9] and one(k) starting at k, key 5 finds [7-9], which does not
        // contain 5, so the result is null; key 8 finds the same range and returns its value.
        java.util.Map.Entry<DiscreteRange<K>, V> next = r2v.ceilingEntry(one(k));
        if (next == null)
            return null;
        DiscreteRange<K> rng = next.getKey();
        return rng.contains(k) ? next.getValue() : null;
    }

    @Override
    public boolean contains(K k) {
        java.util.Map.Entry<DiscreteRange<K>, V> next = r2v.ceilingEntry(one(k));
        return next != null && next.getKey().contains(k);
    }

    @Override
    public boolean containsAll(DiscreteRange<K> rng) {
        Iterator<DiscreteRange<K>> it = r2v.tailMap(rng).keySet().iterator();
        if (!it.hasNext())
            return false;
        DiscreteRange<K> curr = it.next();
        // The first stored range reaching rng must start at or before rng's first key, or the
        // start of rng is uncovered.
        if (rng.ffcmp(curr) < 0)
            return false;
        DiscreteRange<K> next;
        // Each further stored range must pass isFollowedBy against the previous one until a range
        // reaches rng's last key; values are never compared.
        while (rng.llcmp(curr) > 0) {
            if (!it.hasNext())
                return false;
            next = it.next();
            if (!curr.isFollowedBy(next))
                return false;
            curr = next;
        }
        return true;
    }

    @Override
    public V put(K k, V value) {
        return put(one(k), value);
    }

    @Override
    public V put(DiscreteRange<K> rng, V value) {
        if (rng.isEmpty())
            return null;
        // Clearing the overlap first keeps the map disjoint before def0 stores the whole range;
        // the returned value is whatever remove reports.
        V result = remove(rng);
        def0(rng, value);
        return result;
    }

    /**
     * Puts {@code value} at {@code k} only if nothing is defined there.
     */
    @Override
    public boolean def(K k, V value) {
        return def(one(k), value);
    }

    /**
     * Defines {@code value} only where there is nothing within {@code rng}.
     */
    @Override
    public boolean def(DiscreteRange<K> rng, V value) {
        if (rng.isEmpty())
            return false;
        DiscreteRange<K> pend = rng;
        ArrayList<DiscreteRange<K>> pends = null;
        // pend is the still-undefined tail of rng; each stored range it meets adds the gap before
        // that range to pends and trims pend to the part after it.
        Iterator<java.util.Map.Entry<DiscreteRange<K>, V>> it =
                r2v.tailMap(pend).entrySet().iterator();
        java.util.Map.Entry<DiscreteRange<K>, V> entry;
        DiscreteRange<K> curr;
        while (it.hasNext()) {
            entry = it.next();
            curr = entry.getKey();
            if (pend.ffcmp(curr) < 0) {
                // curr starts after pend ends, so no later stored range can touch pend either, and
                // pend stays whole.
                if (pend.lfcmp(curr) < 0)
                    break;
                if (pends == null)
                    pends = new ArrayList<>();
                pends.add(pend.below(curr));
            }
            // pend ends inside curr, so none of it is left to define.
            if (pend.llcmp(curr) <= 0) {
                pend = null;
                break;
            } else
                pend = pend.above(curr);
        }
        // Storing only after the walk keeps r2v unchanged while its iterator is open. Example with
        // integer keys: stored [3-4] and [8-9] with def [1-10] stores [1-2], [5-7] and [10-10] and
        // returns true.
        boolean modified = false;
        if (pends != null) {
            modified = true;
            for (DiscreteRange<K> part : pends) {
                def0(part, value);
            }
        }
        if (pend != null) {
            modified = true;
            def0(pend, value);
        }
        return modified;
    }

    /**
     * Puts without checking for overlaps; the caller must make sure that
     * {@code rng} overlaps no range already in the map.
     */
    protected void def0(DiscreteRange<K> rng, V value) {
        if (rng != null)
            r2v.put(rng, value);
    }

    @Override
    public V remove(K k) {
        return remove(one(k));
    }

    @Override
    public V remove(DiscreteRange<K> rng) {
        // Only the first and last overlapping ranges can stick out of rng, so two saved pieces
        // suffice; they are stored back after the loop, once the iterator is done.
        Iterator<java.util.Map.Entry<DiscreteRange<K>, V>> it = r2v.tailMap(rng).entrySet().iterator();
        java.util.Map.Entry<DiscreteRange<K>, V> entry;

        DiscreteRange<K> curr;
        DiscreteRange<K> rng0 = null, rng1 = null;
        V val0 = null, val1 = null, result = null;
        while (it.hasNext()) {
            entry = it.next();
            curr = entry.getKey();
            if (rng.lfcmp(curr) < 0)
                break;
            if (curr.ffcmp(rng) < 0) {
                rng0 = curr.below(rng);
                val0 = entry.getValue();
            }
            if (rng.llcmp(curr) < 0) {
                rng1 = curr.above(rng);
                val1 = entry.getValue();
            }
            // Yields the first non-null value among the removed ranges. Example with integer keys:
            // stored [1-10]->a with remove [4-6] leaves [1-3]->a and [7-10]->a and returns a.
            if (result == null)
                result = entry.getValue();
            // Removal through the iterator is allowed while it walks; the pieces wait until the
            // loop ends.
            it.remove();
        }
        def0(rng0, val0);
        def0(rng1, val1);
        return result;
    }

    /**
     * The keys, values and entries are live views of r2v in flcmp order.
     */
    @Override
    public Set<DiscreteRange<K>> ranges() {
        return r2v.keySet();
    }

    @Override
    public Collection<V> values() {
        return r2v.values();
    }

    @Override
    public Set<Map.Entry<DiscreteRange<K>, V>> entries() {
        return r2v.entrySet();
    }

    @Override
    public String toString() {
        return "TreeDiscreteMap[" + r2v + "]";
    }
}
