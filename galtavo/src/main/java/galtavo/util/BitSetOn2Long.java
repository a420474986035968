/*
 * Stores a set of Integers in the range 0..127 as two 64-bit masks: element i is bit i of store0
 * when below 64, otherwise bit i-64 of store1. Single-value operations pick the word by comparing
 * with 64. Bulk operations against another BitSetOn2Long combine the words directly, while other
 * collections fall back to the AbstractSet defaults. Iteration and toArray walk the set bits from
 * low to high, so elements come out in ascending order. TypedFactory builds instances for code
 * that works through CollectionTypedFactory.
 */
package galtavo.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public class BitSetOn2Long extends AbstractSet<Integer> implements Set<Integer> {
    protected long store0, store1;

    public BitSetOn2Long() {
        this(0L, 0L);
    }

    protected BitSetOn2Long(long store0, long store1) {
        this.store0 = store0;
        this.store1 = store1;
    }

    /**
     * Elements go through addAll, so a null or a value outside 0..127 makes add throw.
     */
    public BitSetOn2Long(Collection<? extends Integer> other) {
        addAll(other);
    }

    public static BitSetOn2Long with(int i) {
        BitSetOn2Long set = new BitSetOn2Long();
        set.add(i);
        return set;
    }

    @Override
    public int size() {
        return Long.bitCount(store0)+Long.bitCount(store1);
    }

    @Override
    public boolean isEmpty() {
        return store0 == 0L && store1 == 0L;
    }
    
    @Override
    public void clear() {
        store0 = 0L;
        store1 = 0L;
    }

    @Override
    public boolean contains(Object o) {
        return o instanceof Integer && contains(((Integer)o).intValue());
    }

    /**
     * Returns false for any value outside 0..127, rather than throwing as add does.
     */
    public boolean contains(int i) {
        return 0 <= i && (i < 64
            ? has(store0, i)
            : i < 128 && has(store1, i-64));
    }

    @Override
    public boolean add(Integer e) {
        if (e == null) {
            cannotAddNull();
        }
        return add(e.intValue());
    }

    /**
     * Comparing the word before and after tells whether the bit was new. For example, add(70) sets
     * bit 6 of store1 and returns false if that bit was already set.
     */
    public boolean add(int i) {
        if (!inRange(i)) {
            cannotAddOutOfRange(i);
        }
        final boolean modified;
        if (i < 64) {
            long before = store0;
            store0 |= bit(i);
            modified = before != store0;
        } else {
            long before = store1;
            i -= 64;
            store1 |= bit(i);
            modified = before != store1;
        }
        return modified;
    }

    @Override
    public boolean remove(Object e) {
        return e instanceof Integer && remove(((Integer)e).intValue());
    }

    public boolean remove(int i) {
        if (!inRange(i)) {
            return false;
        }
        final boolean modified;
        if (i < 64) {
            long before = store0;
            store0 &= ~bit(i);
            modified = before != store0;
        } else {
            long before = store1;
            i -= 64;
            store1 &= ~bit(i);
            modified = before != store1;
        }
        return modified;
    }

    /**
     * Counts the elements below i, since ~tail(i) keeps only the bits under i. For example, for
     * {1, 5, 70}, rank(70) = 2 + 0 = 2 and rank(200) = 3.
     */
    public int rank(int i) {
        return i <= 0 ? 0
            : i < 64 ? rank(store0, i)
            : i < 128 ? Long.bitCount(store0)+rank(store1, i-64)
            : size();
    }
    
    protected int rank(long store, int i) {
        return Long.bitCount(store & ~tail(i));
    }

    /**
     * Returns the smallest element at or above i, or -1. numberOfTrailingZeros gives 64 for an
     * empty word, so a result under 64 means a bit was found. On a miss in store0, the search goes
     * on in store1 from bit 0. For example, for {3, 64}, nextSetBit(4) returns 64; any i of 128 or
     * more returns -1.
     */
    public int nextSetBit(int i) {
        int j = i;
        if (j < 64) {
            int zeros = Long.numberOfTrailingZeros(store0 & tail(j));
            if (zeros < 64) {
                return zeros;
            } else { 
                j = 0;
            }
        } else {
            j -= 64;
        }
        if (j < 64) {
            int zeros = Long.numberOfTrailingZeros(store1 & tail(j));
            if (zeros < 64) {
                return 64+zeros;
            }
        }
        return -1;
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
     * store0 fills from index 0, and the count it returns is where store1 starts, with 64 added to
     * its bit numbers.
     */
    protected void fillArray(Object xs[], int n) {
        fillArrayWith(xs, n,
            fillArrayWith(xs, n, 0, store0, 0),
            store1, 64);
    }

    /**
     * Each step takes the lowest set bit and clears it in the copy, so values come out ascending.
     * At most n slots are written, and the next free index is returned.
     */
    protected int fillArrayWith(Object xs[], int n, int off, long store, int shift) {
        long v = store;
        int i = off;
        while (v != 0L && i < n) {
            int j = Long.numberOfTrailingZeros(v);
            v ^= bit(j);
            xs[i++] = shift+j;
        }
        return i;
    }

    @Override
    public boolean addAll(Collection<? extends Integer> c) {
        return c instanceof BitSetOn2Long
            ? addAll((BitSetOn2Long)c)
            : super.addAll(c);
    }
    
    public boolean addAll(BitSetOn2Long c) {
        return addAll(c.store0, c.store1);
    }

    /**
     * The masks use the same layout as store0 and store1. XOR of the old and new words is nonzero
     * only if some bit was newly set.
     */
    public boolean addAll(long mask0, long mask1) {
        long prev = store0;
        store0 |= mask0;
        long changes = (prev^store0);
        prev = store1;
        store1 |= mask1;
        changes |= (prev^store1);
        return changes != 0L;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return c instanceof BitSetOn2Long
            ? containsAll((BitSetOn2Long)c)
            : super.containsAll(c);
    }
    
    public boolean containsAll(BitSetOn2Long c) {
        return containsAll(c.store0, c.store1);
    }

    /**
     * OR-ing in a mask leaves a word unchanged exactly when all of the mask's bits are already
     * set.
     */
    public boolean containsAll(long mask0, long mask1) {
        return (store0|mask0) == store0
            && (store1|mask1) == store1;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return c instanceof BitSetOn2Long
            ? retainAll((BitSetOn2Long)c)
            : super.retainAll(c);
    }
    
    public boolean retainAll(BitSetOn2Long c) {
        return retainAll(c.store0, c.store1);
    }

    public boolean retainAll(long mask0, long mask1) {
        long prev = store0;
        store0 &= mask0;
        long changes = (prev^store0);
        prev = store1;
        store1 &= mask1;
        changes |= (prev^store1);
        return changes != 0L;
    }
    
    @Override
    public boolean removeAll(Collection<?> c) {
        return c instanceof BitSetOn2Long
            ? removeAll((BitSetOn2Long)c)
            : super.removeAll(c);
    }

    public boolean removeAll(BitSetOn2Long c) {
        return removeAll(c.store0, c.store1);
    }

    public boolean removeAll(long mask0, long mask1) {
        long prev = store0;
        store0 &= ~mask0;
        long changes = (prev^store0);
        prev = store1;
        store1 &= ~mask1;
        changes |= (prev^store1);
        return changes != 0L;
    }

    /**
     * Another BitSetOn2Long is compared word by word; any other object goes through
     * AbstractSet.equals.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof BitSetOn2Long
            ? equals((BitSetOn2Long)o) 
            : super.equals(o);
    }
    
    public boolean equals(BitSetOn2Long o) {
        return o != null && store0 == o.store0 && store1 == o.store1;
    }
    
    /**
     * Sums the element values, which matches what AbstractSet.hashCode gives for Integers, so
     * equal sets of other kinds hash alike. For example, {1, 70} gives 71.
     */
    @Override
    public int hashCode() {
        return hashCode(store0, 0)+hashCode(store1, 64);
    }
    
    protected int hashCode(long store, int shift) {
        int hc = 0;
        for (long v0 = store; v0 != 0L; ) {
            int i = Long.numberOfTrailingZeros(v0);
            v0 ^= (1L << i);
            hc += shift+i;
        }
        return hc;
    }
    
    /**
     * curr is the next element to return, or -1 when done; prev is the last one returned, or -1
     * before the first next. remove clears prev in the set. Since curr was found beforehand,
     * iteration goes on unaffected.
     */
    protected class BitsIterator implements Iterator<Integer> {
        
        protected int prev = -1;
        protected int curr;
        
        public BitsIterator() {
            this.curr = nextSetBit(0);
        }

        @Override
        public boolean hasNext() {
            return curr != -1;
        }

        public int nextInt() {
            if (curr == -1) {
                noMoreElements();
            }
            prev = curr;
            curr = nextSetBit(curr+1);
            return prev;
        }
        
        @Override
        public Integer next() {
            return nextInt();
        }

        @Override
        public void remove() {
            if (prev == -1) {
                nextNotCalled();
            }
            BitSetOn2Long.this.remove(prev);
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
    extends CollectionTypedFactory.Skeleton<Integer, BitSetOn2Long> {

        @Override
        public BitSetOn2Long empty() {
            return new BitSetOn2Long();
        }

        /**
         * The storage is fixed at two words, so the capacity is ignored.
         */
        @Override
        public BitSetOn2Long empty(int initialCapacity) {
            return empty();
        }

        @Override
        public BitSetOn2Long with(Collection<? extends Integer> other) {
            return new BitSetOn2Long(other);
        }
    }

    protected static boolean inRange(int i) {
        return 0 <= i && i <= 127;
    }

    protected static boolean has(long store, int i) {
        return (store & bit(i)) != 0L;
    }

    protected static long bit(int i) {
        return 1L << i;
    }
    
    /**
     * Bits i through 63. Java takes a long shift count modulo 64, so callers keep i within 0..63;
     * for example, tail(64) would equal tail(0).
     */
    protected static long tail(int i) {
        return -1L << i; 
    }

    protected static void cannotAddNull() {
        throw new NullPointerException("Cannot add null to an integer "
            + "set based on a bit map");
    }
    
    protected static void cannotAddOutOfRange(int i) {
        throw new IllegalArgumentException("Cannot add " + i + " to an "
            + "integer set based on a bit map in 2 longs; can only "
            + "add integers in the range [0,127]");
    }
}
