/*
 * Stores a set of Integers in the range 0..63 as the bits of a single long, with bit i standing
 * for element i. Bulk operations against another BitSetOnLong, or against a raw mask, work on the
 * whole word at once. Other collections fall back to the AbstractSet defaults. The iterator keeps
 * only its last position and rereads store on every call, returning elements in ascending order.
 */
package galtavo.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public class BitSetOnLong extends AbstractSet<Integer> implements Set<Integer> {
    protected long store;

    public BitSetOnLong() {
        this(0L);
    }

    protected BitSetOnLong(long store) {
        this.store = store;
    }

    public BitSetOnLong(Collection<? extends Integer> other) {
        addAll(other);
    }

    public static BitSetOnLong with(int i) {
        BitSetOnLong set = new BitSetOnLong();
        set.add(i);
        return set;
    }
    
    /**
     * Raw word with bit i set for each element i. The long-mask overloads of addAll, containsAll,
     * retainAll and removeAll take this same layout.
     */
    public long bitmap() {
        return store;
    }

    @Override
    public int size() {
        return Long.bitCount(store);
    }

    @Override
    public boolean isEmpty() {
        return store == 0L;
    }
    
    @Override
    public void clear() {
        store = 0L;
    }

    @Override
    public boolean contains(Object o) {
        return o instanceof Integer && contains(((Integer)o).intValue());
    }

    /**
     * The range check matters because Java shifts a long by the count modulo 64. Without it,
     * contains(65) would test bit 1.
     */
    public boolean contains(int i) {
        return inRange(i) && (store & bit(i)) != 0L;
    }

    @Override
    public boolean add(Integer e) {
        if (e == null) {
            cannotAddNull();
        }
        return add(e.intValue());
    }

    /**
     * Throws for values outside 0..63, and returns true only if the bit was not set before.
     */
    public boolean add(int i) {
        if (!inRange(i)) {
            cannotAddOutOfRange(i);
        }
        long prev = store;
        store |= bit(i);
        return prev != store;
    }

    @Override
    public boolean remove(Object e) {
        return e instanceof Integer && remove(((Integer)e).intValue());
    }

    /**
     * Out-of-range values just return false, with no exception.
     */
    public boolean remove(int i) {
        if (!inRange(i)) {
            return false;
        }
        long prev = store;
        store &= ~bit(i);
        return store != prev;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new BitsIterator();
    }
    
    @Override
    public Object[] toArray() {
        int n = size();
        Integer[] xs = new Integer[n];
        fillArray(xs, n);
        return xs;
    }
    
    @Override
    public <T> T[] toArray(T[] xs) {
        final T[] ys;
        int n = size();
        if (xs.length < n) {
            ys = ArrayTrait.copyOf(xs, n);
        } else {
            ys = xs;
        }
        fillArray(ys, n);
        return ys;
    }

    /**
     * Writes elements in ascending order by clearing the lowest set bit each step, stopping after
     * n slots.
     */
    protected void fillArray(Object xs[], int n) {
        long v = store;
        int i = 0;
        while (v != 0L && i < n) {
            int j = Long.numberOfTrailingZeros(v);
            v ^= bit(j);
            xs[i++] = j;
        }
    }

    @Override
    public boolean addAll(Collection<? extends Integer> c) {
        return c instanceof BitSetOnLong
            ? addAll((BitSetOnLong)c)
            : super.addAll(c);
    }

    public boolean addAll(BitSetOnLong c) {
        return addAll(c.bitmap());
    }

    /**
     * Any of the 64 bits may be set in mask, since every bit position is a valid element.
     */
    public boolean addAll(long mask) {
        long prev = store;
        store |= mask;
        return store != prev;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return c instanceof BitSetOnLong
            ? containsAll((BitSetOnLong)c)
            : super.containsAll(c);
    }

    public boolean containsAll(BitSetOnLong c) {
        return containsAll(c.bitmap());
    }

    /**
     * True exactly when every bit of mask is already in store; an empty mask gives true.
     */
    public boolean containsAll(long mask) {
        return (store|mask) == store;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return c instanceof BitSetOnLong
            ? retainAll((BitSetOnLong)c)
            : super.retainAll(c);
    }

    public boolean retainAll(BitSetOnLong c) {
        return retainAll(c.bitmap());
    }

    public boolean retainAll(long mask) {
        long prev = store;
        store &= mask;
        return store != prev;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return c instanceof BitSetOnLong
            ? removeAll((BitSetOnLong)c)
            : super.removeAll(c);
    }

    public boolean removeAll(BitSetOnLong c) {
        return removeAll(c.bitmap());
    }

    public boolean removeAll(long mask) {
        long prev = store;
        store &= ~mask;
        return store != prev;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BitSetOnLong
            ? equals((BitSetOnLong)o)
            : super.equals(o);
    }

    public boolean equals(BitSetOnLong o) {
        return o != null && store == o.store;
    }

    /**
     * Sums the element values, matching AbstractSet.hashCode for Integer elements. For example,
     * {0, 5} gives 5.
     */
    @Override
    public int hashCode() {
        int hc = 0;
        for (long v = store; v != 0L; ) {
            int i = Long.numberOfTrailingZeros(v);
            v ^= bit(i);
            hc += i;
        }
        return hc;
    }
    
    /**
     * Holds only prev, the last element returned, which is -1 before the first. Each call reads
     * store afresh from prev+1, so changes above prev made during iteration are seen.
     */
    protected class BitsIterator implements Iterator<Integer> {
        
        protected int prev = -1;

        public BitsIterator() {}

        @Override
        public boolean hasNext() {
            // The prev < 63 guard is needed because tail(64) would wrap to tail(0) and find the
            // whole set again.
            return prev < 63 && (store & tail(prev+1)) != 0L;
        }

        @Override
        public Integer next() {
            long remain = store & tail(prev+1);
            if (!(prev < 63) || remain == 0L) {
                noMoreElements();
            }
            // The next element is the lowest set bit at or above prev+1.
            prev = Long.numberOfTrailingZeros(remain);
            return prev;
        }

        @Override
        public void remove() {
            if (prev == -1) {
                nextNotCalled();
            }
            // Clears prev directly in store. The next call still starts from prev+1, so iteration
            // is unaffected.
            store &= ~bit(prev);
        }
        
        protected void noMoreElements() {
            throw new NoSuchElementException();
        }
        
        protected void nextNotCalled() {
            throw new IllegalStateException("remove() must be called after a next() call");
        }
    }

    public static final TypedFactory THE_TYPED_FACTORY = new TypedFactory();

    public static class TypedFactory
    extends CollectionTypedFactory.Skeleton<Integer, BitSetOnLong> {

        @Override
        public BitSetOnLong empty() {
            return new BitSetOnLong();
        }

        /**
         * One word is all the storage, so the capacity is ignored.
         */
        @Override
        public BitSetOnLong empty(int initialCapacity) {
            return empty();
        }

        @Override
        public BitSetOnLong with(Collection<? extends Integer> other) {
            return new BitSetOnLong(other);
        }
    }

    protected static boolean inRange(int i) {
        return 0 <= i && i < 64;
    }
    
    protected static long bit(int i) {
        return 1L << i;
    }
    
    /**
     * Mask of bits i through 63; for example, tail(3) has bits 0 to 2 clear.
     */
    protected static long tail(int i) {
        return 0xFFFFFFFFFFFFFFFFL << i; 
    }

    protected static void cannotAddNull() {
        throw new NullPointerException("Cannot add null to an integer "
            + "set based on a bit map");
    }
    
    protected static void cannotAddOutOfRange(int i) {
        throw new IllegalArgumentException("Cannot add " + i + " to an "
            + "integer set based on a bit map in a long; can only "
            + "add integers in the range [0,63]");
    }
}
