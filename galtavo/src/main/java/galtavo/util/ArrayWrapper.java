/*
 * Wraps a slice of an array (the array, a start offset and a length) as a value with content-based
 * equals and hashCode. There is one nested class per element type, so slices can serve as keys and
 * be reordered in place. The static wrap and wrapRange factories build wrappers without copying,
 * so each wrapper reads and writes the caller's array. The base class caches the hash: a value
 * given at construction is kept as is; otherwise the first hashCode call feeds the slice into a
 * fresh Hasher through hashTo and stores the 32-bit result. Equality checks length, then cached
 * hashes when both sides have one, then elements, while utf8 converts between Bytes and String.
 */
package galtavo.util;

import java.util.Comparator;
import java.util.Iterator;

import galtavo.io.Charsets;
import galtavo.lang.Comparisons;

/**
 * Holds the hash cache shared by every wrapper; each subclass supplies hashTo, which decides which
 * elements the hash covers.
 */
public abstract class ArrayWrapper implements OpaqueSortable {
    /**
     * True once hashCode holds a usable value, set either by the hash-taking constructor or by
     * computeHashCode; equals reads it on both sides to decide whether cached hashes may be
     * compared.
     */
    protected boolean hasHC;
    /**
     * Cached 32-bit hash, meaningful only while hasHC is true.
     */
    protected int hashCode;

    /**
     * Leaves hasHC false so the first hashCode call derives the hash from the contents.
     */
    public ArrayWrapper()           { hasHC = false; hashCode = hashCode; }
    /**
     * Takes the given hash as is, without checking it against the contents. It must equal what
     * computeHashCode would produce, otherwise equals can report unequal for slices with equal
     * elements and hash-based collections will place the wrapper by the wrong value.
     */
    public ArrayWrapper(int hashCode) { hasHC = true; this.hashCode = hashCode;  }

    @Override
    public int hashCode() {
        // Lazy: computes the hash only when nothing is cached. Because the slice is not copied,
        // writing to the array after this point leaves the cached value describing the old
        // contents.
        if (!hasHC) computeHashCode();
        return hashCode;
    }

    /**
     * Public so a caller can refresh the cache after changing the wrapped elements, for example
     * after swap; it recomputes even when hasHC is already true.
     */
    public void computeHashCode() {
        // Starts from a new Hasher on each call, so the result depends only on what hashTo adds,
        // then reduces it to 32 bits.
        hashCode = hashTo(Hasher.Do.newInstance()).hash32();
        hasHC = true;
    }

    /**
     * Feeds this wrapper's elements into the given hasher and returns it for chaining; each
     * subclass adds only the slice off..off+len, never the rest of the array.
     */
    public abstract Hasher hashTo(Hasher her);

    /** wrapping */

    public static Bytes wrap(byte[] xs) {
        // Wraps the whole array at offset 0 with length xs.length; a null array throws
        // NullPointerException when its length is read.
        return wrap(xs, 0, xs.length);
    }

    /**
     * As above, but with a precomputed hash that is stored unchecked.
     */
    public static Bytes wrap(int hash, byte[] xs) {
        return wrap(hash, xs, 0, xs.length);
    }

    /**
     * No copy is made and no bounds check is done here on off or len.
     */
    public static Bytes wrap(byte[] xs, int off, int len) {
        return new Bytes(xs, off, len);
    }

    public static Bytes wrap(int hash, byte[] xs, int off, int len) {
        return new Bytes(hash, xs, off, len);
    }

    /**
     * Takes an exclusive end index instead of a length. wrapRange(xs, 2, 7) gives offset 2, length
     * 5 and end() 7. An end before init is clamped to length 0, so init 5 with end 3 gives an
     * empty slice at offset 5.
     */
    public static Bytes wrapRange(byte[] xs, int init, int end) {
        return new Bytes(xs, init, Math.max(0, end - init));
    }

    /**
     * Same clamping as the range form above, with a caller-supplied hash.
     */
    public static Bytes wrapRange(int hash, byte[] xs, int init, int end) {
        return new Bytes(hash, xs, init, Math.max(0, end - init));
    }

    /**
     * View of a byte slice; the other primitive wrappers below repeat its members with only the
     * element type changed, so a change to one usually has to be repeated in each.
     */
    public static class Bytes
        extends ArrayWrapper
        implements Iterable<Byte> {
        /**
         * Delegates to the offset form over the full array without calling super(hash), so the
         * hash stays lazy.
         */
        public Bytes(byte[] xs)                             { this(xs, 0, xs.length); }
        public Bytes(int hash, byte[] xs)                   { this(hash, xs, 0, xs.length); }
        /**
         * Implicitly runs the no-argument base constructor, leaving hasHC false.
         */
        public Bytes(byte[] xs, int off, int len)            {
            this.xs = xs;
            this.off = off;
            this.len = len; }
        /**
         * super(hash) must come first in Java; it marks the hash as cached before the slice fields
         * are set.
         */
        public Bytes(int hash, byte[] xs, int off, int len) {
            super(hash);
            this.xs = xs;
            this.off = off;
            this.len = len;
        }

        /**
         * Shared rather than copied: the caller and this wrapper see the same elements, and swap
         * writes into the caller's array even though the reference is final.
         */
        protected final byte[] xs;
        /**
         * Absolute index in xs of element 0 of the slice.
         */
        protected final int off;
        /**
         * Number of elements in the slice; the relative indices taken by get, swap and compare are
         * meant to lie in 0..len-1.
         */
        protected final int len;

        public byte[] array()   { return xs; }
        public int offset()     { return off; }
        public int length()     { return len; }
        /**
         * init() equals offset(), and end() is the exclusive absolute bound. Offset 3 with length
         * 4 gives end 7, matching the arguments wrapRange takes.
         */
        public int init()       { return off; }
        public int end()        { return off + len; }


        public Iterator<Byte> iterator() {
            // Walks only the slice off..off+len, boxing each element.
            return Iterators.array(xs, off, len);
        }

        /**
         * i and j are relative to the slice: with off 3, swap(0, 2) exchanges xs[3] and xs[5]. The
         * cached hash is not cleared, so after changing contents that were already hashed the
         * caller must call computeHashCode.
         */
        public void swap(int i, int j) { ArrayTrait.exch(xs, off + i, off + j); }
        /**
         * Alias of swap, so callers of either name get the same in-place exchange.
         */
        public void exch(int i, int j) { swap(i, j); }

        /**
         * Relative read with no check against len; only Java's own array bounds check applies.
         * With off 3 and len 2, get(2) reads xs[5] if the array is that long.
         */
        public byte get(int i) { return xs[off + i]; }

        /**
         * Passes this slice first and other second to ArrayTrait.isPrefix, each as array, offset
         * and length, so the two slices need not share an array.
         */
        public boolean isPrefix(Bytes other) {
            return ArrayTrait.isPrefix(array(), offset(), length(),
                                       other.array(), other.offset(), other.length());
        }

        /**
         * Same argument order as isPrefix; the strict test itself is left to
         * ArrayTrait.isStrictPrefix.
         */
        public boolean isStrictPrefix(Bytes other) {
            return ArrayTrait.isStrictPrefix(array(), offset(), length(),
                                             other.array(), other.offset(), other.length());
        }

        /**
         * Adds only the slice elements, so wrappers over different arrays holding the same
         * elements hash alike.
         */
        public Hasher hashTo(Hasher her) {
            return her.add(xs, off, len);
        }


        /**
         * Only another Bytes can be equal; a wrapper of another element type holding the same
         * numbers is not.
         */
        public boolean equals(Object other) {
            return other instanceof Bytes && equals((Bytes) other);
        }

        /**
         * Checks run cheapest first. Null and length come first. Cached hashes are compared only
         * when both sides have one, and a mismatch ends the test. The same array at the same
         * offset is then equal without reading elements. Otherwise len elements are compared
         * pairwise from each offset.
         */
        public boolean equals(Bytes other) {
            return other != null      && len == other.len
                && (!hasHC || !other.hasHC || hashCode == other.hashCode)
                && (xs == other.xs && off == other.off
                    || ArrayTrait.equals(xs, off, other.xs, other.off, len));
        }


        /**
         * Relative indices as in get: with off 3, compare(0, 1) orders xs[3] against xs[4], and
         * the sign of the result comes from Comparisons.compare.
         */
        public int compare(int i, int j) {
            return Comparisons.compare(xs[off + i], xs[off + j]);
        }

        /**
         * Renders only the slice, not the whole backing array.
         */
        public String toString() {
            return CollectionTrait.toString(xs, off, len);
        }

        /**
         * Orders whole slices, unlike compare(int, int), which orders elements within one slice;
         * it holds no state, so the single THE instance can be shared.
         */
        public static class Lex implements Comparator<Bytes> {
            public static final Lex THE = new Lex();

            /**
             * Each side is passed as array, offset and length, so slices of one array and of
             * different arrays are handled the same way.
             */
            public int compare(Bytes as, Bytes bs) {
                return ArrayTrait.lex(as.array(), as.offset(), as.length(),
                                      bs.array(), bs.offset(), bs.length());
            }
        }

        /**
         * Companion of Lex that hands the same arguments to ArrayTrait.rlex instead; also
         * stateless with one shared instance.
         */
        public static class RLex implements Comparator<Bytes> {
            public static final RLex THE = new RLex();

            public int compare(Bytes as, Bytes bs) {
                return ArrayTrait.rlex(as.array(), as.offset(), as.length(),
                                       bs.array(), bs.offset(), bs.length());
            }
        }
    }

    /**
     * Counterparts of the byte factories for short arrays, with the same no-copy sharing and the
     * same clamping of a negative span to length 0.
     */
    public static Shorts wrap(short[] xs) {
        return wrap(xs, 0, xs.length);
    }

    public static Shorts wrap(int hash, short[] xs) {
        return wrap(hash, xs, 0, xs.length);
    }

    public static Shorts wrap(short[] xs, int off, int len) {
        return new Shorts(xs, off, len);
    }

    public static Shorts wrap(int hash, short[] xs, int off, int len) {
        return new Shorts(hash, xs, off, len);
    }

    public static Shorts wrapRange(short[] xs, int init, int end) {
        return new Shorts(xs, init, Math.max(0, end - init));
    }

    public static Shorts wrapRange(int hash, short[] xs, int init, int end) {
        return new Shorts(hash, xs, init, Math.max(0, end - init));
    }

    /**
     * View of a short slice with the same members and rules as Bytes.
     */
    public static class Shorts
        extends ArrayWrapper
        implements Iterable<Short> {
        public Shorts(short[] xs)                             { this(xs, 0, xs.length); }
        public Shorts(int hash, short[] xs)                   { this(hash, xs, 0, xs.length); }
        public Shorts(short[] xs, int off, int len)            {
            this.xs = xs;
            this.off = off;
            this.len = len; }
        public Shorts(int hash, short[] xs, int off, int len) {
            // The cached hash is set first through super(hash), as in Bytes.
            super(hash);
            this.xs = xs;
            this.off = off;
            this.len = len;
        }

        protected final short[] xs;
        protected final int off;
        protected final int len;

        public short[] array()   { return xs; }
        public int offset()     { return off; }
        public int length()     { return len; }
        public int init()       { return off; }
        public int end()        { return off + len; }


        public Iterator<Short> iterator() {
            return Iterators.array(xs, off, len);
        }

        /**
         * Relative indices; the array changes in place and the cached hash is not refreshed.
         */
        public void swap(int i, int j) { ArrayTrait.exch(xs, off + i, off + j); }
        public void exch(int i, int j) { swap(i, j); }

        public short get(int i) { return xs[off + i]; }

        public boolean isPrefix(Shorts other) {
            return ArrayTrait.isPrefix(array(), offset(), length(),
                                       other.array(), other.offset(), other.length());
        }

        public boolean isStrictPrefix(Shorts other) {
            return ArrayTrait.isStrictPrefix(array(), offset(), length(),
                                             other.array(), other.offset(), other.length());
        }

        public Hasher hashTo(Hasher her) {
            return her.add(xs, off, len);
        }


        public boolean equals(Object other) {
            return other instanceof Shorts && equals((Shorts) other);
        }

        /**
         * Same order of checks as Bytes.equals: length, both cached hashes, same array and offset,
         * then elements.
         */
        public boolean equals(Shorts other) {
            return other != null      && len == other.len
                && (!hasHC || !other.hasHC || hashCode == other.hashCode)
                && (xs == other.xs && off == other.off
                    || ArrayTrait.equals(xs, off, other.xs, other.off, len));
        }


        public int compare(int i, int j) {
            return Comparisons.compare(xs[off + i], xs[off + j]);
        }

        public String toString() {
            return CollectionTrait.toString(xs, off, len);
        }

        /**
         * Whole-slice comparator typed to Shorts, so slices of different element types cannot be
         * mixed through it.
         */
        public static class Lex implements Comparator<Shorts> {
            public static final Lex THE = new Lex();

            public int compare(Shorts as, Shorts bs) {
                return ArrayTrait.lex(as.array(), as.offset(), as.length(),
                                      bs.array(), bs.offset(), bs.length());
            }
        }

        public static class RLex implements Comparator<Shorts> {
            public static final RLex THE = new RLex();

            public int compare(Shorts as, Shorts bs) {
                return ArrayTrait.rlex(as.array(), as.offset(), as.length(),
                                       bs.array(), bs.offset(), bs.length());
            }
        }
    }


    /**
     * Counterparts for int arrays; the hash overloads put the hash first, so wrap(h, xs) and
     * wrap(xs) differ only by that leading int.
     */
    public static Ints wrap(int[] xs) {
        return wrap(xs, 0, xs.length);
    }

    public static Ints wrap(int hash, int[] xs) {
        return wrap(hash, xs, 0, xs.length);
    }

    public static Ints wrap(int[] xs, int off, int len) {
        return new Ints(xs, off, len);
    }

    public static Ints wrap(int hash, int[] xs, int off, int len) {
        return new Ints(hash, xs, off, len);
    }

    public static Ints wrapRange(int[] xs, int init, int end) {
        return new Ints(xs, init, Math.max(0, end - init));
    }

    public static Ints wrapRange(int hash, int[] xs, int init, int end) {
        return new Ints(hash, xs, init, Math.max(0, end - init));
    }

    /**
     * View of an int slice; get returns a primitive int while the iterator boxes each element to
     * Integer.
     */
    public static class Ints
        extends ArrayWrapper
        implements Iterable<Integer> {
        public Ints(int[] xs)                             { this(xs, 0, xs.length); }
        public Ints(int hash, int[] xs)                   { this(hash, xs, 0, xs.length); }
        public Ints(int[] xs, int off, int len)            {
            this.xs = xs;
            this.off = off;
            this.len = len; }
        public Ints(int hash, int[] xs, int off, int len) {
            super(hash);
            this.xs = xs;
            this.off = off;
            this.len = len;
        }

        protected final int[] xs;
        protected final int off;
        protected final int len;

        public int[] array()   { return xs; }
        public int offset()     { return off; }
        public int length()     { return len; }
        public int init()       { return off; }
        public int end()        { return off + len; }


        public Iterator<Integer> iterator() {
            return Iterators.array(xs, off, len);
        }

        public void swap(int i, int j) { ArrayTrait.exch(xs, off + i, off + j); }
        public void exch(int i, int j) { swap(i, j); }

        /**
         * Relative read: with off 10, get(0) reads xs[10].
         */
        public int get(int i) { return xs[off + i]; }

        public boolean isPrefix(Ints other) {
            return ArrayTrait.isPrefix(array(), offset(), length(),
                                       other.array(), other.offset(), other.length());
        }

        public boolean isStrictPrefix(Ints other) {
            return ArrayTrait.isStrictPrefix(array(), offset(), length(),
                                             other.array(), other.offset(), other.length());
        }

        public Hasher hashTo(Hasher her) {
            return her.add(xs, off, len);
        }


        public boolean equals(Object other) {
            return other instanceof Ints && equals((Ints) other);
        }

        /**
         * When only one side has a cached hash, the hash test is skipped, so equality never
         * triggers a hash computation.
         */
        public boolean equals(Ints other) {
            return other != null      && len == other.len
                && (!hasHC || !other.hasHC || hashCode == other.hashCode)
                && (xs == other.xs && off == other.off
                    || ArrayTrait.equals(xs, off, other.xs, other.off, len));
        }


        /**
         * Relative to off as elsewhere; the ordering of two ints is left to Comparisons.compare.
         */
        public int compare(int i, int j) {
            return Comparisons.compare(xs[off + i], xs[off + j]);
        }

        public String toString() {
            return CollectionTrait.toString(xs, off, len);
        }

        public static class Lex implements Comparator<Ints> {
            public static final Lex THE = new Lex();

            public int compare(Ints as, Ints bs) {
                return ArrayTrait.lex(as.array(), as.offset(), as.length(),
                                      bs.array(), bs.offset(), bs.length());
            }
        }

        public static class RLex implements Comparator<Ints> {
            public static final RLex THE = new RLex();

            public int compare(Ints as, Ints bs) {
                return ArrayTrait.rlex(as.array(), as.offset(), as.length(),
                                       bs.array(), bs.offset(), bs.length());
            }
        }
    }


    /**
     * Counterparts for long arrays, with the same sharing and range clamping.
     */
    public static Longs wrap(long[] xs) {
        return wrap(xs, 0, xs.length);
    }

    public static Longs wrap(int hash, long[] xs) {
        return wrap(hash, xs, 0, xs.length);
    }

    public static Longs wrap(long[] xs, int off, int len) {
        return new Longs(xs, off, len);
    }

    public static Longs wrap(int hash, long[] xs, int off, int len) {
        return new Longs(hash, xs, off, len);
    }

    public static Longs wrapRange(long[] xs, int init, int end) {
        return new Longs(xs, init, Math.max(0, end - init));
    }

    public static Longs wrapRange(int hash, long[] xs, int init, int end) {
        return new Longs(hash, xs, init, Math.max(0, end - init));
    }

    /**
     * View of a long slice mirroring Bytes.
     */
    public static class Longs
        extends ArrayWrapper
        implements Iterable<Long> {
        public Longs(long[] xs)                             { this(xs, 0, xs.length); }
        public Longs(int hash, long[] xs)                   { this(hash, xs, 0, xs.length); }
        public Longs(long[] xs, int off, int len)            {
            this.xs = xs;
            this.off = off;
            this.len = len; }
        public Longs(int hash, long[] xs, int off, int len) {
            super(hash);
            this.xs = xs;
            this.off = off;
            this.len = len;
        }

        protected final long[] xs;
        protected final int off;
        protected final int len;

        public long[] array()   { return xs; }
        public int offset()     { return off; }
        public int length()     { return len; }
        public int init()       { return off; }
        public int end()        { return off + len; }


        public Iterator<Long> iterator() {
            return Iterators.array(xs, off, len);
        }

        public void swap(int i, int j) { ArrayTrait.exch(xs, off + i, off + j); }
        public void exch(int i, int j) { swap(i, j); }

        public long get(int i) { return xs[off + i]; }

        public boolean isPrefix(Longs other) {
            return ArrayTrait.isPrefix(array(), offset(), length(),
                                       other.array(), other.offset(), other.length());
        }

        public boolean isStrictPrefix(Longs other) {
            return ArrayTrait.isStrictPrefix(array(), offset(), length(),
                                             other.array(), other.offset(), other.length());
        }

        /**
         * Hashes only the longs inside the slice.
         */
        public Hasher hashTo(Hasher her) {
            return her.add(xs, off, len);
        }


        public boolean equals(Object other) {
            return other instanceof Longs && equals((Longs) other);
        }

        /**
         * Same four-step test as the other wrappers, ending with a pairwise element comparison
         * over len elements.
         */
        public boolean equals(Longs other) {
            return other != null      && len == other.len
                && (!hasHC || !other.hasHC || hashCode == other.hashCode)
                && (xs == other.xs && off == other.off
                    || ArrayTrait.equals(xs, off, other.xs, other.off, len));
        }


        public int compare(int i, int j) {
            return Comparisons.compare(xs[off + i], xs[off + j]);
        }

        public String toString() {
            return CollectionTrait.toString(xs, off, len);
        }

        /**
         * Stateless comparator over whole Longs slices; THE is the shared instance.
         */
        public static class Lex implements Comparator<Longs> {
            public static final Lex THE = new Lex();

            public int compare(Longs as, Longs bs) {
                return ArrayTrait.lex(as.array(), as.offset(), as.length(),
                                      bs.array(), bs.offset(), bs.length());
            }
        }

        public static class RLex implements Comparator<Longs> {
            public static final RLex THE = new RLex();

            public int compare(Longs as, Longs bs) {
                return ArrayTrait.rlex(as.array(), as.offset(), as.length(),
                                       bs.array(), bs.offset(), bs.length());
            }
        }
    }


    /**
     * Counterparts for float arrays.
     */
    public static Floats wrap(float[] xs) {
        return wrap(xs, 0, xs.length);
    }

    public static Floats wrap(int hash, float[] xs) {
        return wrap(hash, xs, 0, xs.length);
    }

    public static Floats wrap(float[] xs, int off, int len) {
        return new Floats(xs, off, len);
    }

    public static Floats wrap(int hash, float[] xs, int off, int len) {
        return new Floats(hash, xs, off, len);
    }

    public static Floats wrapRange(float[] xs, int init, int end) {
        return new Floats(xs, init, Math.max(0, end - init));
    }

    public static Floats wrapRange(int hash, float[] xs, int init, int end) {
        return new Floats(hash, xs, init, Math.max(0, end - init));
    }

    /**
     * View of a float slice mirroring Bytes; element equality and ordering are left to
     * ArrayTrait.equals and Comparisons.compare for floats.
     */
    public static class Floats
        extends ArrayWrapper
        implements Iterable<Float> {
        public Floats(float[] xs)                             { this(xs, 0, xs.length); }
        public Floats(int hash, float[] xs)                   { this(hash, xs, 0, xs.length); }
        public Floats(float[] xs, int off, int len)            {
            this.xs = xs;
            this.off = off;
            this.len = len; }
        public Floats(int hash, float[] xs, int off, int len) {
            super(hash);
            this.xs = xs;
            this.off = off;
            this.len = len;
        }

        protected final float[] xs;
        protected final int off;
        protected final int len;

        public float[] array()   { return xs; }
        public int offset()     { return off; }
        public int length()     { return len; }
        public int init()       { return off; }
        public int end()        { return off + len; }


        public Iterator<Float> iterator() {
            return Iterators.array(xs, off, len);
        }

        public void swap(int i, int j) { ArrayTrait.exch(xs, off + i, off + j); }
        public void exch(int i, int j) { swap(i, j); }

        public float get(int i) { return xs[off + i]; }

        public boolean isPrefix(Floats other) {
            return ArrayTrait.isPrefix(array(), offset(), length(),
                                       other.array(), other.offset(), other.length());
        }

        public boolean isStrictPrefix(Floats other) {
            return ArrayTrait.isStrictPrefix(array(), offset(), length(),
                                             other.array(), other.offset(), other.length());
        }

        public Hasher hashTo(Hasher her) {
            return her.add(xs, off, len);
        }


        public boolean equals(Object other) {
            return other instanceof Floats && equals((Floats) other);
        }

        /**
         * An identical array and offset with equal length returns true before any element is read.
         */
        public boolean equals(Floats other) {
            return other != null      && len == other.len
                && (!hasHC || !other.hasHC || hashCode == other.hashCode)
                && (xs == other.xs && off == other.off
                    || ArrayTrait.equals(xs, off, other.xs, other.off, len));
        }


        /**
         * Element ordering is whatever Comparisons.compare returns for two floats.
         */
        public int compare(int i, int j) {
            return Comparisons.compare(xs[off + i], xs[off + j]);
        }

        public String toString() {
            return CollectionTrait.toString(xs, off, len);
        }

        public static class Lex implements Comparator<Floats> {
            public static final Lex THE = new Lex();

            public int compare(Floats as, Floats bs) {
                return ArrayTrait.lex(as.array(), as.offset(), as.length(),
                                      bs.array(), bs.offset(), bs.length());
            }
        }

        public static class RLex implements Comparator<Floats> {
            public static final RLex THE = new RLex();

            public int compare(Floats as, Floats bs) {
                return ArrayTrait.rlex(as.array(), as.offset(), as.length(),
                                       bs.array(), bs.offset(), bs.length());
            }
        }
    }


    /**
     * Counterparts for double arrays.
     */
    public static Doubles wrap(double[] xs) {
        return wrap(xs, 0, xs.length);
    }

    public static Doubles wrap(int hash, double[] xs) {
        return wrap(hash, xs, 0, xs.length);
    }

    public static Doubles wrap(double[] xs, int off, int len) {
        return new Doubles(xs, off, len);
    }

    public static Doubles wrap(int hash, double[] xs, int off, int len) {
        return new Doubles(hash, xs, off, len);
    }

    public static Doubles wrapRange(double[] xs, int init, int end) {
        return new Doubles(xs, init, Math.max(0, end - init));
    }

    public static Doubles wrapRange(int hash, double[] xs, int init, int end) {
        return new Doubles(hash, xs, init, Math.max(0, end - init));
    }

    /**
     * View of a double slice mirroring Floats.
     */
    public static class Doubles
        extends ArrayWrapper
        implements Iterable<Double> {
        public Doubles(double[] xs)                             { this(xs, 0, xs.length); }
        public Doubles(int hash, double[] xs)                   { this(hash, xs, 0, xs.length); }
        public Doubles(double[] xs, int off, int len)            {
            this.xs = xs;
            this.off = off;
            this.len = len; }
        public Doubles(int hash, double[] xs, int off, int len) {
            super(hash);
            this.xs = xs;
            this.off = off;
            this.len = len;
        }

        protected final double[] xs;
        protected final int off;
        protected final int len;

        public double[] array()   { return xs; }
        public int offset()     { return off; }
        public int length()     { return len; }
        public int init()       { return off; }
        public int end()        { return off + len; }


        public Iterator<Double> iterator() {
            return Iterators.array(xs, off, len);
        }

        /**
         * In-place exchange through ArrayTrait.exch at off+i and off+j.
         */
        public void swap(int i, int j) { ArrayTrait.exch(xs, off + i, off + j); }
        public void exch(int i, int j) { swap(i, j); }

        public double get(int i) { return xs[off + i]; }

        public boolean isPrefix(Doubles other) {
            return ArrayTrait.isPrefix(array(), offset(), length(),
                                       other.array(), other.offset(), other.length());
        }

        public boolean isStrictPrefix(Doubles other) {
            return ArrayTrait.isStrictPrefix(array(), offset(), length(),
                                             other.array(), other.offset(), other.length());
        }

        public Hasher hashTo(Hasher her) {
            return her.add(xs, off, len);
        }


        public boolean equals(Object other) {
            return other instanceof Doubles && equals((Doubles) other);
        }

        /**
         * Same checks in the same order as the other wrappers.
         */
        public boolean equals(Doubles other) {
            return other != null      && len == other.len
                && (!hasHC || !other.hasHC || hashCode == other.hashCode)
                && (xs == other.xs && off == other.off
                    || ArrayTrait.equals(xs, off, other.xs, other.off, len));
        }


        public int compare(int i, int j) {
            return Comparisons.compare(xs[off + i], xs[off + j]);
        }

        public String toString() {
            return CollectionTrait.toString(xs, off, len);
        }

        /**
         * Stateless whole-slice comparator for Doubles, shared through THE.
         */
        public static class Lex implements Comparator<Doubles> {
            public static final Lex THE = new Lex();

            public int compare(Doubles as, Doubles bs) {
                return ArrayTrait.lex(as.array(), as.offset(), as.length(),
                                      bs.array(), bs.offset(), bs.length());
            }
        }

        public static class RLex implements Comparator<Doubles> {
            public static final RLex THE = new RLex();

            public int compare(Doubles as, Doubles bs) {
                return ArrayTrait.rlex(as.array(), as.offset(), as.length(),
                                       bs.array(), bs.offset(), bs.length());
            }
        }
    }


    /**
     * Factories for Object arrays; inside this class the name Objects refers to the nested
     * wrapper, not java.util.Objects.
     */
    public static Objects wrap(Object[] xs) {
        return wrap(xs, 0, xs.length);
    }

    public static Objects wrap(int hash, Object[] xs) {
        return wrap(hash, xs, 0, xs.length);
    }

    public static Objects wrap(Object[] xs, int off, int len) {
        return new Objects(xs, off, len);
    }

    public static Objects wrap(int hash, Object[] xs, int off, int len) {
        return new Objects(hash, xs, off, len);
    }

    public static Objects wrapRange(Object[] xs, int init, int end) {
        return new Objects(xs, init, Math.max(0, end - init));
    }

    public static Objects wrapRange(int hash, Object[] xs, int init, int end) {
        return new Objects(hash, xs, init, Math.max(0, end - init));
    }

    /**
     * Wrapper for Object arrays; unlike the primitive wrappers it offers no Lex or RLex
     * comparator.
     */
    public static class Objects
        extends ArrayWrapper
        implements Iterable<Object> {
        public Objects(Object[] xs)                             { this(xs, 0, xs.length); }
        public Objects(int hash, Object[] xs)                   { this(hash, xs, 0, xs.length); }
        public Objects(Object[] xs, int off, int len)            {
            this.xs = xs;
            this.off = off;
            this.len = len; }
        public Objects(int hash, Object[] xs, int off, int len) {
            super(hash);
            this.xs = xs;
            this.off = off;
            this.len = len;
        }

        /**
         * Holds references, so elements can change through other references as well as through
         * swap, and in either case a cached hash is not refreshed.
         */
        protected final Object[] xs;
        protected final int off;
        protected final int len;

        public Object[] array()   { return xs; }
        public int offset()     { return off; }
        public int length()     { return len; }
        public int init()       { return off; }
        public int end()        { return off + len; }


        public Iterator<Object> iterator() {
            return Iterators.array(xs, off, len);
        }

        public void swap(int i, int j) { ArrayTrait.exch(xs, off + i, off + j); }
        public void exch(int i, int j) { swap(i, j); }

        public Object get(int i) { return xs[off + i]; }

        public boolean isPrefix(Objects other) {
            return ArrayTrait.isPrefix(array(), offset(), length(),
                                       other.array(), other.offset(), other.length());
        }

        public boolean isStrictPrefix(Objects other) {
            return ArrayTrait.isStrictPrefix(array(), offset(), length(),
                                             other.array(), other.offset(), other.length());
        }

        /**
         * Hashing of the elements is left to the Hasher's add for Object arrays.
         */
        public Hasher hashTo(Hasher her) {
            return her.add(xs, off, len);
        }


        public boolean equals(Object other) {
            return other instanceof Objects && equals((Objects) other);
        }

        /**
         * Element equality is left to ArrayTrait.equals for Object arrays.
         */
        public boolean equals(Objects other) {
            return other != null      && len == other.len
                && (!hasHC || !other.hasHC || hashCode == other.hashCode)
                && (xs == other.xs && off == other.off
                    || ArrayTrait.equals(xs, off, other.xs, other.off, len));
        }


        /**
         * Orders two elements of the slice through Comparisons.compare on Object values.
         */
        public int compare(int i, int j) {
            return Comparisons.compare(xs[off + i], xs[off + j]);
        }

        public String toString() {
            return CollectionTrait.toString(xs, off, len);
        }

    }

    /**
     * A separate name is needed: T[] erases to Object[], so an overload wrap(T[]) would clash with
     * wrap(Object[]).
     */
    public static <T> Generic<T> genericWrap(T[] xs) {
        return genericWrap(xs, 0, xs.length);
    }

    public static <T> Generic<T> genericWrap(int hash, T[] xs) {
        return genericWrap(hash, xs, 0, xs.length);
    }

    public static <T> Generic<T> genericWrap(T[] xs, int off, int len) {
        return new Generic<T>(xs, off, len);
    }

    public static <T> Generic<T> genericWrap(int hash, T[] xs, int off, int len) {
        return new Generic<T>(hash, xs, off, len);
    }

    public static <T> Generic<T> genericWrapRange(T[] xs, int init, int end) {
        return new Generic<T>(xs, init, Math.max(0, end - init));
    }

    public static <T> Generic<T> genericWrapRange(int hash, T[] xs, int init, int end) {
        return new Generic<T>(hash, xs, init, Math.max(0, end - init));
    }

    /**
     * Typed counterpart of Objects, where array() and get return T.
     */
    public static class Generic<T>
        extends ArrayWrapper
        implements Iterable<T> {
        public Generic(T[] xs)                             { this(xs, 0, xs.length); }
        public Generic(int hash, T[] xs)                   { this(hash, xs, 0, xs.length); }
        public Generic(T[] xs, int off, int len)            {
            this.xs = xs;
            this.off = off;
            this.len = len; }
        public Generic(int hash, T[] xs, int off, int len) {
            super(hash);
            this.xs = xs;
            this.off = off;
            this.len = len;
        }

        protected final T[] xs;
        protected final int off;
        protected final int len;

        public T[] array()   { return xs; }
        public int offset()     { return off; }
        public int length()     { return len; }
        public int init()       { return off; }
        public int end()        { return off + len; }


        public Iterator<T> iterator() {
            return Iterators.array(xs, off, len);
        }

        public void swap(int i, int j) { ArrayTrait.exch(xs, off + i, off + j); }
        public void exch(int i, int j) { swap(i, j); }

        /**
         * Relative read that returns the element typed as T.
         */
        public T get(int i) { return xs[off + i]; }

        public boolean isPrefix(Generic<T> other) {
            return ArrayTrait.isPrefix(array(), offset(), length(),
                                       other.array(), other.offset(), other.length());
        }

        public boolean isStrictPrefix(Generic<T> other) {
            return ArrayTrait.isStrictPrefix(array(), offset(), length(),
                                             other.array(), other.offset(), other.length());
        }

        public Hasher hashTo(Hasher her) {
            return her.add(xs, off, len);
        }


        /**
         * Raw instanceof check, so a Generic of any type argument can be equal when the elements
         * match.
         */
        public boolean equals(Object other) {
            return other instanceof Generic && equals((Generic) other);
        }

        /**
         * Same checks as the other wrappers, through a raw parameter.
         */
        public boolean equals(Generic other) {
            return other != null      && len == other.len
                && (!hasHC || !other.hasHC || hashCode == other.hashCode)
                && (xs == other.xs && off == other.off
                    || ArrayTrait.equals(xs, off, other.xs, other.off, len));
        }


        /**
         * Always throws, so any ordering routine that reaches compare on a Generic fails with
         * UnsupportedOperationException, while swap still works.
         */
        public int compare(int i, int j) {
            throw new UnsupportedOperationException();
        }

        public String toString() {
            return CollectionTrait.toString(xs, off, len);
        }

    }

    /**
     * Decodes only the slice bytes as UTF-8; a null wrapper gives null rather than an exception.
     */
    public static String utf8(Bytes bs) {
        return bs == null ? null : Charsets.utf8(bs.array(), bs.offset(), bs.length());
    }

    /**
     * Encodes the string with Charsets.utf8 and wraps the whole resulting array with a lazy hash;
     * a null string gives null.
     */
    public static Bytes utf8(String str) {
        return str == null ? null : wrap(Charsets.utf8(str));
    }

}
