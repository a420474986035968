/*
 * Checks galtavo.util in several areas. Hashing is compared with published test vectors, and
 * several sorts with Arrays.sort. Binary search must return insertion points, and a lexicographic
 * byte comparison must encode where two arrays differ. Further checks cover caches, sorted and
 * scoped maps, bit and interval sets, the iterator of a canonical weak map and a comparator
 * wrapper. Most cases pin one edge: a partial hash block, a sort of a sub-range, a change made
 * after clearing a scope, or a comparator that returns Integer.MIN_VALUE.
 */
package galtavo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

import galtavo.util.ArrayTrait;
import galtavo.util.BinarySearch;
import galtavo.util.BitSetOn2Long;
import galtavo.util.CanonicalMap;
import galtavo.util.Comparators;
import galtavo.util.DumpingScopedMap;
import galtavo.util.EncodedStringImmutableIndex;
import galtavo.util.IP2Quicksort;
import galtavo.util.IP3Quicksort;
import galtavo.util.ModIntSet;
import galtavo.util.InsertionSort;
import galtavo.util.Pivot;
import galtavo.util.IntSet;
import galtavo.util.IntervalSet;
import galtavo.util.MurmurHasher128By64;
import galtavo.util.MurmurHasher128By64Slide;
import galtavo.util.MurmurHasher32;
import galtavo.util.OpaqueSearchable;
import galtavo.util.Sorter;
import galtavo.util.StaticSortedSet;
import galtavo.util.cache.LRUHashCache;
import galtavo.util.hash.SafeSipHasherFactory;
import galtavo.util.hash.SipHash;
import galtavo.util.hash.SipHasherFactory;

/** Hashing, sorts and binary search, the special collections and caches. */
class UtilTest {

    @Test
    void hashesMatchTheReferenceVectors() {
        byte[] m = new byte[15];
        // The message is the 15 bytes 00..0e.
        for (int i = 0; i < m.length; i++) m[i] = (byte) i;
        // SipHash-2-4 paper vector: key 00..0f, message 00..0e.
        assertThat(new SafeSipHasherFactory().hasher1(SipHash.K0, SipHash.K1).process(m).hash64()).isEqualTo(0xa129ca6149be45e5L);
        // The incremental hasher fed through add must reach the same value as the one-shot
        // process.
        assertThat(SipHasherFactory.getInstance().hasher(SipHash.K0, SipHash.K1).add(m).hash64()).isEqualTo(0xa129ca6149be45e5L);
        byte[] hello = "hello".getBytes(StandardCharsets.US_ASCII);
        // "hello" is one whole 4-byte block plus a 1-byte tail.
        assertThat(MurmurHasher32.fixed(0).add(hello).hash32()).isEqualTo(0x248bfa47);
        // A length that is a multiple of four ends on a whole block.
        assertThat(MurmurHasher32.fixed(0).add("test".getBytes(StandardCharsets.US_ASCII)).hash32()).isEqualTo(0xba6bd213);
        assertThat(MurmurHasher128By64.fixed(0).add(hello).hash64()).isEqualTo(0xcbd8a7b341bd9b02L);
        // An int completing the first block of "abcdefghijklmnopqrs" leaves three bytes for the next.
        byte[] abc = "abcdefghijklmno".getBytes(StandardCharsets.US_ASCII);
        // The int is added low byte first, giving p, q, r, s. With the 15 bytes before them, its
        // first byte completes the 16-byte block and its other three start the tail.
        assertThat(MurmurHasher128By64Slide.fixed(0).add(abc).add(0x73727170).hash64()).isEqualTo(0x1590bc23de9e6d88L);
        // The upper half of a negative long split over two words brings no sign bits along.
        byte[] abl = Arrays.copyOf(abc, 12);
        // The 12 bytes and the 8-byte long make 20. The long's low four bytes complete the first
        // 16-byte block, and its high four form the tail.
        assertThat(MurmurHasher128By64Slide.fixed(0).add(abl).add(0xfedcba9876543210L).hash64()).isEqualTo(0xb8aa2484fbe634afL);
    }

    @Test
    void sortsAgreeWithTheJdkAndSearchesFindInsertionPoints() {
        Random rnd = new Random(3);
        // Each sorter runs on its own random array and on the same word list.
        for (Sorter s : List.of(IP3Quicksort.PURE, IP3Quicksort.MIXED, new IP2Quicksort(10, InsertionSort.THE, Pivot.Med3.THE))) {
            int[] xs = rnd.ints(500, -50, 50).toArray();
            int[] ys = xs.clone();
            // The sorter takes a start and a length while Arrays.sort takes a start and an end:
            // 100 + 300 = 400 covers the same slice.
            s.sort(xs, 100, 300);
            Arrays.sort(ys, 100, 400);
            assertThat(xs).as(s.toString()).isEqualTo(ys);
            List<String> ws = new ArrayList<>(List.of("pear", "fig", "apple", "kiwi", "fig", "date"));
            s.sort(ws);
            // The duplicate "fig" must appear twice in the sorted list.
            assertThat(ws).containsExactly("apple", "date", "fig", "fig", "kiwi", "pear");
        }
        long[] vs = {2, 4, 4, 4, 9};
        // With three 4s the search returns the first, at index 1.
        assertThat(BinarySearch.search(vs.length, new OpaqueSearchable.OfLong(4, vs))).isEqualTo(1);
        // A missing key gives -(insertion point) - 1. Here 5 goes at index 4, giving -5; 1 goes at
        // 0, giving -1; and 10 goes at 5, giving -6.
        assertThat(BinarySearch.search(vs.length, new OpaqueSearchable.OfLong(5, vs))).isEqualTo(-5);
        assertThat(BinarySearch.search(vs.length, new OpaqueSearchable.OfLong(1, vs))).isEqualTo(-1);
        assertThat(BinarySearch.search(vs.length, new OpaqueSearchable.OfLong(10, vs))).isEqualTo(-6);
    }

    @Test
    void lexicographicComparisonsTellWhereTheyFail() {
        byte[] abc = {1, 2, 3}, abd = {1, 2, 4}, ab = {1, 2};
        // The result is plus or minus (index of the first difference + 1). abc and abd differ at
        // index 2, so the result is -3.
        assertThat(ArrayTrait.lex(abc, abd)).isEqualTo(-3);
        assertThat(ArrayTrait.lex(abd, abc)).isEqualTo(3);
        // A proper prefix counts as differing at its own length: length 2 gives -3.
        assertThat(ArrayTrait.lex(ab, abc)).isEqualTo(-3);
        assertThat(ArrayTrait.lex(abc, ab)).isEqualTo(3);
        assertThat(ArrayTrait.lex(abc, abc.clone())).isZero();
        // rlex compares from the last byte backwards: bytes 3 and 2 agree, and 9 > 8 is the third
        // byte looked at, giving 3.
        assertThat(ArrayTrait.rlex(new byte[] {9, 2, 3}, new byte[] {8, 2, 3})).isEqualTo(3);

        String[] words = {"ant", "bee", "cat", "dog"};
        byte[] encs = String.join("", words).getBytes(StandardCharsets.UTF_8);
        // Five offsets mark the start of each of the four words plus the end of the last.
        int[] offs = {0, 3, 6, 9, 12};
        EncodedStringImmutableIndex idx = new EncodedStringImmutableIndex(StandardCharsets.UTF_8,
            ArrayTrait.ByteComparator.Lex.THE, encs, offs);
        assertThat(idx.indexOf("ant")).isZero();
        assertThat(idx.indexOf("dog")).isEqualTo(3);
        // Missing words give -(insertion point) - 1. "aa" goes before "ant", giving -1; "bz" goes
        // at 2, giving -3; and "zz" goes at 4, giving -5.
        assertThat(idx.indexOf("aa")).isEqualTo(-1);
        assertThat(idx.indexOf("bz")).isEqualTo(-3);
        assertThat(idx.indexOf("zz")).isEqualTo(-5);
    }

    @Test
    void specialCollectionsAndCaches() {
        LRUHashCache<String, Integer> cache = new LRUHashCache<>(2);
        cache.put("a", 1);
        cache.put("b", 2);
        // Reading "a" makes it the most recent, so adding "c" at capacity 2 evicts "b".
        cache.get("a");
        cache.put("c", 3);
        assertThat(cache).containsOnlyKeys("a", "c");
        cache.get("a");
        // Shrinking to 1 evicts "c", since "a" was read last.
        cache.setMaxSize(1);
        assertThat(cache).containsOnlyKeys("a");
        cache.put("e", 5);
        assertThat(cache).containsOnlyKeys("e");

        StaticSortedSet<Integer> set = StaticSortedSet.copyingUnsorted(List.of(40, 10, 30, 20));
        assertThat(set).containsExactly(10, 20, 30, 40);
        // floor and ceiling include an equal element; lower and higher exclude it and give null
        // past either end.
        assertThat(set.floor(25)).isEqualTo(20);
        assertThat(set.floor(20)).isEqualTo(20);
        assertThat(set.lower(20)).isEqualTo(10);
        assertThat(set.ceiling(25)).isEqualTo(30);
        assertThat(set.higher(30)).isEqualTo(40);
        assertThat(set.higher(40)).isNull();
        assertThat(set.lower(10)).isNull();
        // subSet includes 15 as its lower bound and excludes 40.
        assertThat(set.subSet(15, 40)).containsExactly(20, 30);
        assertThat(set.headSet(30, true)).containsExactly(10, 20, 30);
        assertThat(set.tailSet(20, false)).containsExactly(30, 40);

        // A change made after clearing a scope is still undone when the scope is left.
        DumpingScopedMap<String, Integer> scoped = new DumpingScopedMap<>();
        scoped.put("k", 1);
        // in() opens an inner scope, and the value 2 is put in it.
        scoped.in().put("k", 2);
        scoped.clearScope().put("k", 3);
        scoped.out();
        assertThat(scoped.get("k")).isEqualTo(1);
        // Keys removed through the views come back when the scope is left.
        scoped.put("j", 2);
        scoped.in().keySet().remove("k");
        // retainAll on an empty list removes every key visible in the inner scope.
        scoped.keySet().retainAll(List.of());
        scoped.out();
        assertThat(scoped).containsOnly(Map.entry("k", 1), Map.entry("j", 2));

        // Copies read the elements of the upper word at their own values.
        assertThat(new ArrayList<>(new BitSetOn2Long(List.of(3, 70, 127)))).containsExactly(3, 70, 127);

        IntervalSet all = IntervalSet.all();
        IntSet a = all.interval(1, 10), b = all.some(5, 6, 7, 20);
        // some(5, 6, 7, 20) merges consecutive values into 5..7 plus 20, and the union with 1..10
        // absorbs 5..7.
        assertThat(a.union(b).toString()).isEqualTo("[1..10,20]");
        // A repeated value adds no interval of its own.
        assertThat(all.some(7, 5, 7, 6)).isEqualTo(all.interval(5, 7));
        assertThat(a.intersection(b).toString()).isEqualTo("[5..7]");
        // Removing 5..7 leaves two pieces of 1..10.
        assertThat(a.sub(b).toString()).isEqualTo("[1..4,8..10]");
        assertThat(a.contains(all.interval(2, 4))).isTrue();
        assertThat(a.intersects(all.one(11))).isFalse();
        // The complement of 1..10 holds everything outside it, including 0.
        assertThat(a.complement().contains(0)).isTrue();
        assertThat(a.complement().contains(5)).isFalse();
        // Intervals reaching Integer.MAX_VALUE merge as well.
        assertThat(all.interval(-3, 3).complement().union(all.interval(-1, 1).complement()))
            .isEqualTo(all.interval(-1, 1).complement());
    }

    @Test
    void iteratorRemoveDropsTheEntryLastReturned() {
        String va = "va", vb = "vb", vc = "vc";
        CanonicalMap<String, String> map = CanonicalMap.newWeakHash();
        map.put("a", va);
        map.put("b", vb);
        map.put("c", vc);
        Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
        // The keys come out in no fixed order, so only the first one returned is removed.
        String first = it.next().getKey();
        // hasNext looks ahead to the following entry before the remove.
        assertThat(it.hasNext()).isTrue();
        it.remove();
        assertThat(map).doesNotContainKey(first).hasSize(2);
        int rest = 0;
        while (it.hasNext()) {
            it.next();
            rest++;
        }
        // Three entries minus the one removed leaves two to visit.
        assertThat(rest).isEqualTo(2);
    }

    @Test
    void emptyModIntSetStillWorksAfterMinimize() {
        ModIntSet set = new ModIntSet(8);
        set.minimize();
        // Fails the test after 10 seconds instead of stalling the run if these calls loop forever
        // on the minimized empty set.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            assertThat(set.contains(1)).isFalse();
            assertThat(set.add(5)).isTrue();
            assertThat(set.contains(5)).isTrue();
        });
    }

    @Test
    void reversedComparatorReversesTheLeastResult() {
        // Integer.MIN_VALUE has no positive negation in int, since -MIN_VALUE is MIN_VALUE again.
        // A plain negation would therefore still report "less"; the test expects a positive
        // result.
        Comparator<Integer> cmp = (a, b) -> a < b ? Integer.MIN_VALUE : a > b ? 1 : 0;
        assertThat(Comparators.reversed(cmp).compare(1, 2)).isPositive();
        Integer[] xs = {2, 1, 3};
        Arrays.sort(xs, Comparators.reversed(cmp));
        // Reversed order sorts descending.
        assertThat(xs).containsExactly(3, 2, 1);
    }
}
