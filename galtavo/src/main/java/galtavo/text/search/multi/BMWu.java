/*
 * Searches a byte range for occurrences of several byte patterns using skips over two-byte blocks.
 * Builder measures the patterns and records, for each two-byte block, the least distance it sits
 * before the end of a minlen2-byte prefix. It packs this into a hashed shift table and a sorted
 * key table whose entries point at clusters of patterns sharing the same final prefix block.
 * BMWuMatcher slides an index over the text by those shifts and checks whole patterns only when a
 * shift is zero. Single-byte patterns live in a 256-bit set tested at every byte, and an empty
 * pattern makes Builder return EmptyMultiSearch instead.
 */
package galtavo.text.search.multi;

import static galtavo.lang.Bits.ubyte;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import galtavo.lang.Comparisons;
import galtavo.lang.MInt;
import galtavo.text.PrettyPrintable;
import galtavo.text.PrettyPrinter;
import galtavo.util.ArrayTrait;
import galtavo.util.CollectionTrait;

public class BMWu
    extends MultiSearch.Skeleton
    implements PrettyPrintable
{
// constants
    public static final int DEFAULT_FAST_SHIFT_BITS = 10;
    /**
     * Larger requests are lowered to this, so the fast shift table has at most 65536 one-byte
     * entries.
     */
    public static final int MAX_FAST_SHIFT_BITS = 16;

// invariants
    protected final byte[][] pats;
    /**
     * Shortest pattern length, at least 1 here, since an empty pattern leads to EmptyMultiSearch
     * instead.
     */
    protected final int minlen;
    /**
     * Shortest length among patterns longer than one byte, or 2 when there are none; each key is
     * the block ending at this offset in a pattern, so a checked window starts minlen2 bytes
     * before the matcher's index.
     */
    protected final int minlen2;
    protected final int maxlen;
    /**
     * Bit set of the byte values that are single-byte patterns, as four 64-bit words; null when no
     * pattern has length 1.
     */
    protected final long[] monos;
    protected final int fastShiftBits;
    /**
     * Indexed by hashBits of a key; each slot holds the least shift of any key hashing there, so a
     * collision can only shorten a shift, and zero means the exact lookup in keys is needed.
     */
    protected final byte[] fastShifts;
    /**
     * Distinct block values seen in any pattern prefix, sorted for binary search; keyShifts holds
     * the least shift for the key at the same index.
     */
    protected final int[] keys;
    protected final byte[] keyShifts;
    /**
     * One entry longer than keys: patterns whose final prefix block equals keys[c] sit in pats
     * from keyPats[c] up to keyPats[c + 1], a range that is empty for blocks that never end a
     * prefix.
     */
    protected final int[] keyPats;

    /**
     * Takes the Builder's arrays as they are, so compile must already have run with minlen above
     * zero, which multiSearch ensures before calling this.
     */
    protected BMWu (final Builder builder) {
        pats = builder.pats;
        minlen = builder.minlen;
        minlen2 = builder.minlen2;
        maxlen = builder.maxlen;
        monos = builder.monos;
        fastShiftBits = builder.fastShiftBits;
        fastShifts = builder.fastShifts;
        keys = builder.keys;
        keyShifts = builder.keyShifts;
        keyPats = builder.keyPats;
    }

// construction
    public static MultiSearch of ( final byte[][] pats )
    { return of(pats, DEFAULT_FAST_SHIFT_BITS); }

    public static MultiSearch of
            ( final byte[][] pats, final int fastShiftBits )
    { return new Builder(pats).fastShiftBits(fastShiftBits).multiSearch(); }

// operations
    @Override
    public byte[][] pattern()
    { return pats; }

    @Override
    public int minMatch()
    { return minlen; }

    @Override
    public int maxMatch()
    { return maxlen; }

    /**
     * Each call gives a separate matcher over ts from init up to end, exclusive; the tables here
     * are only read by it.
     */
    @Override
    public BMWuMatcher matcher ( final byte[] ts, final int init, final int end )
    { return new BMWuMatcher(this, ts, init, end); }

    @Override
    public String toString()
    { return PrettyPrinter.toString(this); }

    @Override
    public void prettyPrint ( final PrettyPrinter pp ) {
        // Lengths print as minlen/minlen2-maxlen, and each key as key:shift@index of its first
        // pattern.
        pp.print("BMWu[")
            .in().print("\nlengths: ")
                .print(minlen).print('/').print(minlen2)
                .print('-').print(maxlen)
            .print(",\nmonos:");
        if (monos != null)
            for (int i = 0; i < 256; i++)
                if (monoTest(monos, i))
                    pp.print(' ').print(i);
        pp.print(",\nkeys:");
        for (int i = 0; i < keys.length; i++)
            pp.print(' ').print(keys[i])
                .print(':').print(ubyte(keyShifts[i]))
                .print('@').print(keyPats[i]);
        pp.print(",\nfast shifts: ")
            .print(CollectionTrait.toString(fastShifts));
        pp.print(",\npatterns:").in();
        for (int i = 0; i < pats.length; i++)
            pp.println().print(CollectionTrait.toString(pats[i]));
        pp.out().out().print("\n]");
    }

// implementation types
    public static class BMWuMatcher
        extends MultiMatcher.Skeleton
    {
    // fields
        protected final BMWu search;
        /**
         * Index of the text byte ending the current two-byte key; after a match it is one past
         * that byte, which patternInit and patternEnd rely on.
         */
        protected int i;
        /**
         * Index into pats of the latest match, or -1 before the first match and after find returns
         * false.
         */
        protected int match;

    // construction
        public BMWuMatcher
                ( final BMWu search,
                  final byte[] ts, final int init, final int end )
        {
            super(ts, init, end);
            this.search = search;
            // The first key can end no earlier than the last byte of a shortest pattern; with
            // minlen 1 this is tinit itself.
            i = tinit + search.minlen - 1;
            match = -1;
        }

    // operations
        @Override
        public int patternInit ()
        {
            final int pl = pattern().length;
            // For a long match i is one past the key byte, so the window began minlen2 back; for a
            // single-byte match it is i - 1, since minlen2 is at least 2. Example: patterns abc
            // and bcd on text xabc match with i at 4, giving 4 - 3 = 1.
            return i - Math.min(pl, search.minlen2);
        }

        @Override
        public int patternEnd ()
        {
            final int pl = pattern().length;
            // A pattern longer than minlen2 runs past the key byte by its extra length; a
            // single-byte match ends at i.
            return i + Math.max(0, pl - search.minlen2);
        }

        @Override
        public int patternIndex ()
        { return match; }

        @Override
        public byte[] pattern ()
        { return search.pats[match]; }

        @Override
        public boolean find () {
            // key() reads the byte before i, so at tinit only a one-byte pattern can be tested
            // before i moves on. i starts at tinit only when minlen is 1.
            // After a one-byte match the key ending on that same byte is still untested.
            if (match >= 0 && pattern().length == 1 && i - 2 >= tinit) {
                // ts[i - 1] is the byte just matched as a single-byte pattern, and longMatch
                // measures from i, which already sits one past it.
                final int c = keyCluster(ubyte(ts[i - 2]) << 8 | ubyte(ts[i - 1]));
                if (c >= 0 && slowShift(c) == 0 && longMatch(c))
                    return true;
            }
            // A key needs the byte before i, which is outside the range at tinit, so only the
            // single-byte test runs there.
            if (i == tinit && i < tend)
                if (monoMatch(ubyte(ts[i])))
                    return true;
                else
                    i++;
            while (i < tend) {
                final int t = ubyte(ts[i]);
                // monoMatch moves i past the byte itself when it matches.
                if (monoMatch(t))
                    return true;
                final int k = key();
                int s = fastShift(k);
                if (s == 0) {
                    final int c = keyCluster(k);
                    if (c < 0) {
                        // The block occurs in no prefix, so the next window is moved to begin at
                        // ts[i], the first that does not contain it; this is also the default
                        // fastShifts value.
                        s = search.minlen2 - 1;
                    } else {
                        s = slowShift(c);
                        if (s == 0) {
                            // A zero shift means this block ends some pattern's prefix; i moves
                            // past it before checking so a match is reported from the post-match
                            // position, and a failed check simply tests the next byte.
                            i++;
                            if (longMatch(c))
                                return true;
                            else
                                continue;
                        }
                    }
                }
                // With one-byte patterns every byte must be mono-tested.
                if (search.monos != null && s > 1)
                    s = 1;
                i += s;
            }
            // i is now at or past tend, so later calls keep returning false.
            match = -1;
            return false;
        }

    // utilities
        protected boolean monoMatch ( final int t ) {
            // The scan always stops: a set bit means one of the first monoCount entries of pats is
            // this byte, and the Builder places those first; with duplicates the lowest index
            // wins.
            if (search.monos != null && monoTest(search.monos, t)) {
                match = 0;
                while (ubyte(search.pats[match][0]) != t)
                    match++;
                i++;
                return true;
            } else
                return false;
        }

        protected int key () {
            // Big-endian pair of ts[i - 1] and ts[i], the same value computeKeys builds for those
            // two bytes; it needs i - 1 >= tinit.
            return    ubyte(ts[i - 1]) << 8
                    | ubyte(ts[i]);
        }

        protected int fastShift ( final int k ) {
            final int h = BMWu.hashBits(k, search.fastShiftBits);
            return ubyte(search.fastShifts[h]);
        }

        /**
         * Gives the index in keys, or a negative value when k is absent, as Arrays.binarySearch
         * does.
         */
        protected int keyCluster ( final int k )
        { return Arrays.binarySearch(search.keys, k); }

        protected int slowShift ( final int c )
        { return ubyte(search.keyShifts[c]); }

        protected boolean longMatch ( final int c ) {
            // Tries the cluster's patterns in pats order and takes the first that lies inside
            // tinit to tend and equals the text from minit. Example: abc and bcd on xabc give i 4,
            // minit 1, and abc at index 0 matches.
            int j = search.keyPats[c];
            final int minit = i - search.minlen2;
            final int bound = search.keyPats[c + 1];
            for ( ; j < bound; j++) {
                final byte[] ps = search.pats[j];
                if (    minit >= tinit
                        && minit + ps.length <= tend
                        && matches(ps, minit) )
                {
                    match = j;
                    return true;
                }
            }
            return false;
        }

        protected boolean matches ( final byte[] ps, final int off ) {
            return ArrayTrait.equals(ts, off, ps, 0, ps.length);
        }
    }

    /**
     * Gathers lengths and builds the shift and key tables from pats; multiSearch runs compile and
     * then hands these fields to BMWu, whose constructor assigns the arrays directly.
     */
    public static class Builder {
    // environment
        protected final byte[][] pats;
        protected int fastShiftBits;

    // invariants
        protected int minlen;
        protected int minlen2;
        protected int maxlen;
        /**
         * Index of the first shortest pattern, which becomes the empty pattern's index when minlen
         * is 0.
         */
        protected int minpos;
        protected int block;
        /**
         * Low block * 8 bits set, so updatedKey keeps only the last block bytes.
         */
        protected int keyMask;
        protected byte[] fastShifts;
        protected int[] keys;
        protected byte[] keyShifts;
        protected int[] keyPats;
        protected long[] monos;

    // support
        protected ArrayList<KeyedPattern> kps2;
        /**
         * Least shift seen for each block value across all pattern prefixes.
         */
        protected Map<Integer, MInt> key2shift;
        protected int monoCount;

    // construction
        public Builder ( final byte[][] pats ) {
            this.pats = pats;
            fastShiftBits = DEFAULT_FAST_SHIFT_BITS;
        }

    // configuration
        public Builder fastShiftBits ( final int n ) {
            // Values above MAX_FAST_SHIFT_BITS are lowered to it.
            fastShiftBits = Math.min(n, MAX_FAST_SHIFT_BITS);
            return this;
        }

    // construction
        public MultiSearch multiSearch () {
            compile();
            // An empty pattern matches at every position, so the search becomes an
            // EmptyMultiSearch that reports that pattern.
            return minlen == 0
            ?   new EmptyMultiSearch(pats, maxlen, minpos)
            :   new BMWu(this);
        }

    // utilities
        protected Builder compile () {
            computeLengths();
            if (minlen > 0) {
                // computeKeys must run first because the later steps read kps2 and key2shift;
                // fillMonos must run before fillClusters, which writes the longer patterns after
                // the monoCount single-byte ones.
                computeKeys();
                fillMonos();
                fillFastShifts();
                fillClusters();
            }
            return this;
        }

        protected void computeLengths () {
            minpos = -1;
            minlen2 = Integer.MAX_VALUE;
            minlen = Integer.MAX_VALUE;
            maxlen = 0;
            for (int i = 0; i < pats.length; i++) {
                final int l = pats[i].length;
                maxlen = Math.max(maxlen, l);
                // Strict comparison keeps the first of equally short patterns in minpos.
                if (l < minlen) {
                    minlen = l;
                    minpos = i;
                }
                if (l > 1)
                    minlen2 = Math.min(minlen2, l);
            }
            // With no pattern longer than one byte the key table stays empty and 2 keeps the
            // default shift at 1.
            if (minlen2 == Integer.MAX_VALUE)
                minlen2 = 2;
            block = 2;
            // For a block of 2 this is -1 >>> 16, which is 0xFFFF.
            keyMask = -1 >>> (4 - block) * 8;
        }

        protected void computeKeys () {
            kps2 = new ArrayList<KeyedPattern>(pats.length);
            key2shift = new HashMap<Integer, MInt>(pats.length);
            for (final byte[] ps: pats)
                if (ps.length > 1) {
                    int k = initialKey(ps);
                    // A block whose last byte is at offset i lies minlen2 - (i + 1) bytes before
                    // the prefix end. Example with minlen2 3 and abc: ab gets 1, bc gets 0, and bc
                    // becomes the pattern's key.
                    for (int i = block - 1; i < minlen2; i++) {
                        k = updatedKey(k, ubyte(ps[i]));
                        keyShift(k, minlen2 - (i + 1));
                    }
                    kps2.add(new KeyedPattern(ps, k));
                }
            // Sorting by key keeps each cluster contiguous for fillClusters, and the lexicographic
            // tie-break fixes the order within a cluster.
            Collections.sort(kps2, ByKeyPattern.THE);
        }

        protected int initialKey ( final byte[] ps ) {
            int k = 0;
            for (int i = 0; i < block - 1; i++)
                k = (k << 8) | ubyte(ps[i]);
            return k;
        }

        protected int updatedKey ( int k, final int t )
        { return ((k << 8) | t) & keyMask; }

        protected void keyShift ( final int k, final int s ) {
            final MInt min = key2shift.get(k);
            if (min == null)
                key2shift.put(k, new MInt(s));
            else
                min.set(Math.min(min.get(), s));
        }

        protected void fillMonos () {
            monoCount = 0;
            if (minlen > 1) {
                monos = null;
            } else {
                // 256 bits, one per byte value.
                monos = new long[4];
                for (int i = 0; i < pats.length; i++)
                    if (pats[i].length == 1) {
                        // This rewrites the array passed to the Builder in place, and fillClusters
                        // fills the rest, so matchers report indexes into this new order, not the
                        // caller's original one.
                        pats[monoCount] = pats[i];
                        monoCount++;
                        final int p = ubyte(pats[i][0]);
                        monoSet(monos, p);
                    }
                Arrays.sort(pats, 0, monoCount, ByFirstByte.THE);
            }
        }

        protected void fillFastShifts () {
            fastShifts = new byte[1 << fastShiftBits];
            // Blocks absent from every prefix get minlen2 - 1, the shift find also uses when the
            // exact lookup misses.
            Arrays.fill(fastShifts,
                        byteShift(minlen2 - block + 1));
            for (final Map.Entry<Integer, MInt> ks: key2shift.entrySet()) {
                final int h = hashBits(ks.getKey(), fastShiftBits);
                final int s = ks.getValue().get();
                // Keys sharing a slot leave the smaller shift.
                fastShifts[h] =
                         (byte)Math.min(ubyte(fastShifts[h]), s);
            }
        }

        protected void fillClusters () {
            final int clusters = key2shift.size();
            keys = new int[clusters];
            int i = 0;
            for (final int k: key2shift.keySet())
                keys[i++] = k;
            Arrays.sort(keys);
            keyShifts = new byte[clusters];
            for (i = 0; i < clusters; i++)
                keyShifts[i] = byteShift(key2shift.get(keys[i]).get());
            keyPats = new int[clusters + 1];
            i = 0;
            int p = monoCount;
            // keyPats[i] becomes the index where the first pattern with key >= keys[i] lands.
            // Example: keys ab, bc and cd with sorted patterns abc (key bc) and bcd (key cd) give
            // keyPats 0, 0, 1, 2, so ab has no patterns, bc has abc and cd has bcd.
            for (final KeyedPattern kp: kps2) {
                final int k = kp.key;
                for ( ; i < clusters && keys[i] <= k; i++)
                    keyPats[i] = p;
                pats[p++] = kp.pattern;
            }
            // Keys above every pattern's key, and the closing entry, point at the end of pats.
            for ( ; i < keyPats.length; i++)
                keyPats[i] = p;
        }

        /**
         * Clamping only ever makes a stored shift smaller than the computed one.
         */
        protected byte byteShift ( final int s )
        { return (byte)Math.min(s, 255); }
    }

    /**
     * Pairs a pattern with the block ending its prefix, for sorting into clusters.
     */
    protected static class KeyedPattern {
    // invariants
        public final byte[] pattern;
        public final int key;

    // construction
        public KeyedPattern ( final byte[] pattern, final int key ) {
            this.pattern = pattern;
            this.key = key;
        }
    }

    protected static class ByKeyPattern
        implements Comparator<KeyedPattern>
    {
    // constants
        public static final ByKeyPattern THE = new ByKeyPattern();

    // operations
        @Override
        public int compare ( final KeyedPattern kp0, final KeyedPattern kp1 ) {
            final int cmp = Comparisons.compare(kp0.key, kp1.key);
            if (cmp != 0)
                return cmp;
            else
                return ArrayTrait.lex(kp0.pattern, kp1.pattern);
        }
    }

    protected static class ByFirstByte
        implements Comparator<byte[]>
    {
    // constants
        public static final ByFirstByte THE = new ByFirstByte();

    // operations
        @Override
        public int compare ( final byte[] bs0, final byte[] bs1 )
        { return Comparisons.compare(bs0[0], bs1[0]); }
    }
// locals
    protected static void monoSet ( final long[] monos, final int t )
    { monos[monoWord(t)] |= monoMask(t); }

    protected static boolean monoTest ( final long[] monos, final int t )
    { return (monos[monoWord(t)] & monoMask(t)) != 0L; }

    /**
     * Example: byte 200 lies in word 3 at bit 8.
     */
    protected static int monoWord ( final int t )
    { return t >>> 6; }

    protected static int monoBit ( final int t )
    { return t & 63; }

    protected static long monoMask ( final int t )
    { return 1L << monoBit(t); }

    /**
     * Keeps bits 16 and up of the product, masked by l - 1, which gives an index below l when l is
     * a power of two.
     */
    protected static int hashLenght ( final int k, final int l )
    { return (k * 0x9E3779B1 >>> 16) & (l - 1); }

    public static final int HC = 0x9E3779B1;
    /**
     * Results lie from 0 to 2^w - 1, matching the fastShifts length of 1 << fastShiftBits.
     */
    protected static int hashBits ( final int k, final int w )
    // multiplicative hashing: top w bits of k * HC
    { return k * HC >>> (32 - w); }
}
