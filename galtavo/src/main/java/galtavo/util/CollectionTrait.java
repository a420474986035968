/*
 * Static helpers for arrays of each primitive type, object arrays, strings, lists, collections and
 * maps. They cover indexed get, set, move and swap; bulk adding into collections; building lists,
 * sets and maps from arrays or varargs; null-tolerant size and emptiness tests; counting,
 * searching and order checks; reversal, flattening and in-place rotation; and joining or printing
 * as text. Most families pair a whole-array form, which forwards with off 0 and the full length,
 * with a ranged (xs, off, len) form that does the work and expects off..off+len-1 to lie inside
 * the array. The rotation code is written against this class's own get and set overloads, so one
 * cycle-walking body serves every element type, with shifts reduced through MathTrait. Reversal
 * and flattening take their result arrays from ArrayTrait, and equality and ordering go through
 * Comparisons.
 */
package galtavo.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import galtavo.lang.Comparisons;
import galtavo.lang.MathTrait;

/**
 * Every member is static and the class declares no fields, so the methods can be called in any
 * order and act only on their arguments.
 */
public class CollectionTrait {

	/**
	 * Returns the last element of the given list. If the latter is empty, an
	 * {@link IndexOutOfBoundsException} is raised.
	 */
	public static <A> A last(List<A> xs) {
		return xs.get(xs.size() - 1);
	}



	/**
	 * The get overloads give strings, char sequences, lists and arrays one call shape, which lets
	 * the rotation bodies below stay textually identical across element types. An index outside
	 * the range throws from charAt, List.get or the array access itself.
	 */
	public static char get(String str, int i) {
		return str.charAt(i);
	}

	public static char get(CharSequence cs, int i) {
		return cs.charAt(i);
	}

	public static <T> T get(List<T> xs, int i) {
		return xs.get(i);
	}

	public static <T> T get(T[] xs, int i) {
		return xs[i];
	}



	/**
	 * The primitive-array getters return the element unboxed, so the primitive rotation loops move
	 * raw values without creating wrapper objects.
	 */
	public static byte get(byte[] xs, int i) {
		return xs[i];
	}

	public static char get(char[] xs, int i) {
		return xs[i];
	}

	public static short get(short[] xs, int i) {
		return xs[i];
	}

	public static int get(int[] xs, int i) {
		return xs[i];
	}

	public static long get(long[] xs, int i) {
		return xs[i];
	}

	public static float get(float[] xs, int i) {
		return xs[i];
	}

	public static double get(double[] xs, int i) {
		return xs[i];
	}



	/**
	 * Writes through List.set, so a list that does not allow replacement, such as one from
	 * Collections.unmodifiableList, throws UnsupportedOperationException here.
	 */
	public static <T> void set(List<T> xs, int i, T v) {
		xs.set(i, v);
	}

	public static <T> void set(T[] xs, int i, T v) {
		xs[i] = v;
	}



	public static void set(byte[] xs, int i, byte v) {
		xs[i] = v;
	}

	public static void set(char[] xs, int i, char v) {
		xs[i] = v;
	}

	public static void set(short[] xs, int i, short v) {
		xs[i] = v;
	}

	public static void set(int[] xs, int i, int v) {
		xs[i] = v;
	}

	public static void set(long[] xs, int i, long v) {
		xs[i] = v;
	}

	public static void set(float[] xs, int i, float v) {
		xs[i] = v;
	}

	public static void set(double[] xs, int i, double v) {
		xs[i] = v;
	}



	/**
	 * Copies the element at i over position j and leaves i untouched, so both slots then hold the
	 * same value. For [a, b, c] with i = 0 and j = 2 the list becomes [a, b, a].
	 */
	public static <T> void move(List<T> xs, int i, int j) {
		xs.set(j, xs.get(i));
	}

	public static <T> void move(T[] xs, int i, int j) {
		xs[j] = xs[i];
	}



	public static void move(byte[] xs, int i, int j) {
		xs[j] = xs[i];
	}

	public static void move(char[] xs, int i, int j) {
		xs[j] = xs[i];
	}

	public static void move(short[] xs, int i, int j) {
		xs[j] = xs[i];
	}

	public static void move(int[] xs, int i, int j) {
		xs[j] = xs[i];
	}

	public static void move(long[] xs, int i, int j) {
		xs[j] = xs[i];
	}

	public static void move(float[] xs, int i, int j) {
		xs[j] = xs[i];
	}

	public static void move(double[] xs, int i, int j) {
		xs[j] = xs[i];
	}



	/**
	 * Delegates to the argument's own swap, so how the exchange happens is up to that
	 * implementation.
	 */
	public static void swap(OpaqueSortable xs, int i, int j) {
		xs.swap(i, j);
	}

	/**
	 * Holds the element at i in tmp before overwriting it, so neither value is lost; with i equal
	 * to j the list ends unchanged.
	 */
	public static <T> void swap(List<T> xs, int i, int j) {
		T tmp = xs.get(i);
		xs.set(i, xs.get(j));
		xs.set(j, tmp);
	}

	public static <T> void swap(T[] xs, int i, int j) {
		T tmp = xs[i];
		xs[i] = xs[j];
		xs[j] = tmp;
	}



	/**
	 * The primitive swaps use the same three-step exchange through a local of the element type,
	 * with no boxing.
	 */
	public static void swap(byte[] xs, int i, int j) {
		byte tmp = xs[i];
		xs[i] = xs[j];
		xs[j] = tmp;
	}

	public static void swap(char[] xs, int i, int j) {
		char tmp = xs[i];
		xs[i] = xs[j];
		xs[j] = tmp;
	}

	public static void swap(short[] xs, int i, int j) {
		short tmp = xs[i];
		xs[i] = xs[j];
		xs[j] = tmp;
	}

	public static void swap(int[] xs, int i, int j) {
		int tmp = xs[i];
		xs[i] = xs[j];
		xs[j] = tmp;
	}

	public static void swap(long[] xs, int i, int j) {
		long tmp = xs[i];
		xs[i] = xs[j];
		xs[j] = tmp;
	}

	public static void swap(float[] xs, int i, int j) {
		float tmp = xs[i];
		xs[i] = xs[j];
		xs[j] = tmp;
	}

	public static void swap(double[] xs, int i, int j) {
		double tmp = xs[i];
		xs[i] = xs[j];
		xs[j] = tmp;
	}



	/**
	 * Returns true when at least one add reported a change. The |= operator is used instead of ||
	 * so every remaining element is still added after the first true. A null iterator adds nothing
	 * and returns false.
	 */
	public static <A> boolean addAll(Collection<A> c, Iterator<? extends A> it) {
		boolean some = false;
		if (it != null) {
			while (it.hasNext()) some |= c.add(it.next());
		}
		return some;
	}

	/**
	 * Same flag logic over an Iterable. For a set target, an element already present makes add
	 * return false and leaves the flag as it was.
	 */
	public static <A> boolean addAll(Collection<A> c, Iterable<A> xs) {
		boolean some = false;
		if (xs != null) {
			for (A x : xs) some |= c.add(x);
		}
		return some;
	}

	public static <A> boolean addAll(Collection<A> c, A[] xs) {
		boolean some = false;
		if (xs != null) {
			for (A x : xs) some |= c.add(x);
		}
		return some;
	}

	/**
	 * Unlike the whole-array form there is no null check: xs is read whenever len is positive. A
	 * len of zero or less adds nothing and returns false.
	 */
	public static <A> boolean addAll(Collection<A> c, A[] xs, int off, int len) {
		boolean some = false;
		for (int i = 0; i < len; ++i) some |= c.add(xs[off + i]);
		return some;
	}

	/**
	 * A null array gives false before c is touched; otherwise the whole array goes to the ranged
	 * form, with each byte boxed as it is added. The other primitive pairs below follow the same
	 * split.
	 */
	public static boolean addAll(Collection<Byte> c, byte[] xs) {
		return xs != null && addAll(c, xs, 0, xs.length);
	}

	public static boolean addAll(Collection<Byte> c, byte[] xs, int off, int len) {
		boolean some = false;
		for (int i = 0; i < len; ++i) some |= c.add(xs[off + i]);
		return some;
	}

	public static boolean addAll(Collection<Character> c, char[] xs) {
		return xs != null && addAll(c, xs, 0, xs.length);
	}

	public static boolean addAll(Collection<Character> c, char[] xs, int off, int len) {
		boolean some = false;
		for (int i = 0; i < len; ++i) some |= c.add(xs[off + i]);
		return some;
	}

	public static boolean addAll(Collection<Short> c, short[] xs) {
		return xs != null && addAll(c, xs, 0, xs.length);
	}

	public static boolean addAll(Collection<Short> c, short[] xs, int off, int len) {
		boolean some = false;
		for (int i = 0; i < len; ++i) some |= c.add(xs[off + i]);
		return some;
	}

	public static boolean addAll(Collection<Integer> c, int[] xs) {
		return xs != null && addAll(c, xs, 0, xs.length);
	}

	public static boolean addAll(Collection<Integer> c, int[] xs, int off, int len) {
		boolean some = false;
		for (int i = 0; i < len; ++i) some |= c.add(xs[off + i]);
		return some;
	}

	public static boolean addAll(Collection<Long> c, long[] xs) {
		return xs != null && addAll(c, xs, 0, xs.length);
	}

	public static boolean addAll(Collection<Long> c, long[] xs, int off, int len) {
		boolean some = false;
		for (int i = 0; i < len; ++i) some |= c.add(xs[off + i]);
		return some;
	}

	public static boolean addAll(Collection<Float> c, float[] xs) {
		return xs != null && addAll(c, xs, 0, xs.length);
	}

	public static boolean addAll(Collection<Float> c, float[] xs, int off, int len) {
		boolean some = false;
		for (int i = 0; i < len; ++i) some |= c.add(xs[off + i]);
		return some;
	}

	public static boolean addAll(Collection<Double> c, double[] xs) {
		return xs != null && addAll(c, xs, 0, xs.length);
	}

	public static boolean addAll(Collection<Double> c, double[] xs, int off, int len) {
		boolean some = false;
		for (int i = 0; i < len; ++i) some |= c.add(xs[off + i]);
		return some;
	}

	/**
	 * Adds c2 into c1 in place and returns c1. When c1 is null, c2 itself is returned rather than
	 * a copy, so the caller may get either argument back, and two nulls give null.
	 */
	public static <A, C extends Collection<A>> C addOn(C c1, C c2) {
		if (c1 == null) return c2;
		if (c2 != null) c1.addAll(c2);
		return c1;
	}



	/**
	 * Works like addAll but returns the target collection for chaining instead of a changed flag;
	 * a null source leaves c untouched.
	 */
	public static <A, C extends Collection<A>> C collect(C c, Iterator<? extends A> it) {
		if (it != null) {
			while (it.hasNext()) c.add(it.next());
		}
		return c;
	}

	public static <A, C extends Collection<A>> C collect(C c, Iterable<? extends A> xs) {
		if (xs != null) {
			for (A x : xs) c.add(x);
		}
		return c;
	}

	public static <A, C extends Collection<A>> C collect(C c, A[] xs) {
		if (xs != null) {
			for (A x : xs) c.add(x);
		}
		return c;
	}

	/**
	 * Each primitive is boxed on add, so the result holds Byte objects in array order.
	 */
	public static <C extends Collection<Byte>> C collect(C c, byte[] xs) {
		if (xs != null) {
			for (byte x : xs) c.add(x);
		}
		return c;
	}

	public static <C extends Collection<Character>> C collect(C c, char[] xs) {
		if (xs != null) {
			for (char x : xs) c.add(x);
		}
		return c;
	}

	public static <C extends Collection<Short>> C collect(C c, short[] xs) {
		if (xs != null) {
			for (short x : xs) c.add(x);
		}
		return c;
	}

	public static <C extends Collection<Integer>> C collect(C c, int[] xs) {
		if (xs != null) {
			for (int x : xs) c.add(x);
		}
		return c;
	}

	public static <C extends Collection<Long>> C collect(C c, long[] xs) {
		if (xs != null) {
			for (long x : xs) c.add(x);
		}
		return c;
	}

	public static <C extends Collection<Float>> C collect(C c, float[] xs) {
		if (xs != null) {
			for (float x : xs) c.add(x);
		}
		return c;
	}

	public static <C extends Collection<Double>> C collect(C c, double[] xs) {
		if (xs != null) {
			for (double x : xs) c.add(x);
		}
		return c;
	}



	/**
	 * When either list is null the other is returned as is, possibly null and not copied. Only
	 * when both exist is a new ArrayList built with capacity a.size() + b.size() and filled with a
	 * then b: [1, 2] and [3] give a fresh [1, 2, 3].
	 */
	public static <A> List<A> concat(List<A> a, List<A> b) {
		return
			(a == null) ? b :
			(b == null) ? a : collect(collect(new ArrayList<A>(a.size() + b.size()), a), b);
	}



	/**
	 * Same null rules as the list concat. When both sets exist, a is copied into a new HashSet and
	 * b is added to the copy, so neither argument is modified and duplicates collapse.
	 */
	public static <A> Set<A> union(Set<A> a, Set<A> b) {
		return
			(a == null) ? b :
			(b == null) ? a : collect(new HashSet<A>(a), b);
	}



	/**
	 * Collects into a temporary ArrayList and then calls List.toArray(c), which fills c when it is
	 * large enough and otherwise allocates a new array of c's runtime type.
	 */
	public static <A> A[] toArray(A[] c, Iterator<A> it) {
		return collect(new ArrayList<A>(), it).toArray(c);
	}

	public static <A> A[] toArray(A[] c, Iterable<A> xs) {
		return collect(new ArrayList<A>(), xs).toArray(c);
	}

	public static <A> ArrayList<A> toArrayList(Iterator<A> it) {
		return collect(new ArrayList<A>(), it);
	}

	public static <A> ArrayList<A> toArrayList(Iterable<A> xs) {
		return collect(new ArrayList<A>(), xs);
	}

	/**
	 * Sizes the list with ArrayTrait.length(xs) up front. collect skips a null xs, so in that case
	 * the list stays empty.
	 */
	public static <A> ArrayList<A> arrayList(A[] xs) {
		return collect(new ArrayList<A>(ArrayTrait.length(xs)), xs);
	}

	public static ArrayList<Byte> arrayList(byte[] xs) {
		return collect(new ArrayList<Byte>(ArrayTrait.length(xs)), xs);
	}

	public static ArrayList<Character> arrayList(char[] xs) {
		return collect(new ArrayList<Character>(ArrayTrait.length(xs)), xs);
	}

	public static ArrayList<Short> arrayList(short[] xs) {
		return collect(new ArrayList<Short>(ArrayTrait.length(xs)), xs);
	}

	public static ArrayList<Integer> arrayList(int[] xs) {
		return collect(new ArrayList<Integer>(ArrayTrait.length(xs)), xs);
	}

	public static ArrayList<Long> arrayList(long[] xs) {
		return collect(new ArrayList<Long>(ArrayTrait.length(xs)), xs);
	}

	public static ArrayList<Float> arrayList(float[] xs) {
		return collect(new ArrayList<Float>(ArrayTrait.length(xs)), xs);
	}

	public static ArrayList<Double> arrayList(double[] xs) {
		return collect(new ArrayList<Double>(ArrayTrait.length(xs)), xs);
	}



	/**
	 * set and hashSet both return a mutable HashSet, in which repeated arguments collapse to one
	 * element.
	 */
	@SafeVarargs
	public static <A> Set<A> set(A... xs) {
		return hashSet(xs);
	}

	/**
	 * The initial capacity comes from this class's size(Object[]), which is 0 for a null varargs
	 * array; collect then adds nothing.
	 */
	@SafeVarargs
	public static <A> HashSet<A> hashSet(A... xs) {
		return collect(new HashSet<A>(size(xs)), xs);
	}

	/**
	 * Builds a map whose keys and values share one type, taken from alternating arguments.
	 */
	@SafeVarargs
	public static <A> Map<A, A> map(A... xs) {
		return hashMap(xs);
	}

	@SafeVarargs
	public static <A> HashMap<A, A> hashMap(A... xs) {
		// The capacity xs.length / 2 matches the number of pairs. Entries are read as key, value,
		// key, value, so ("x", "1", "y", "2") gives {x=1, y=2}. A repeated key keeps its last
		// value, and an odd count makes the final xs[i + 1] read throw
		// ArrayIndexOutOfBoundsException.
		HashMap<A, A> map = new HashMap<A, A>(xs.length / 2);
		for (int i = 0; i < xs.length; i += 2) map.put(xs[i], xs[i + 1]);
		return map;
	}

	public static <K, V> Map<K, V> map(Class<K> key, Class<V> value, Object... pairs) {
		return hashMap(key, value, pairs);
	}

	/**
	 * Each key and value passes through Class.cast, so a wrongly typed entry throws
	 * ClassCastException at its position, while null keys or values pass the cast unchanged.
	 * Pairing and odd-count behaviour match the untyped hashMap.
	 */
	public static <K, V> HashMap<K, V> hashMap(Class<K> key, Class<V> value, Object... pairs) {
		HashMap<K, V> map = new HashMap<K, V>(pairs.length / 2);
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(key.cast(pairs[i]), value.cast(pairs[i + 1]));
		}
		return map;
	}



	/** Identify the given collection of elements, by equality. That means an unique index is given to each element having a different value. */
	public static <A> Map<A,Integer> identify(Collection<A> xs) {
		HashMap<A,Integer> map = new HashMap<A,Integer>();
		// map.size() before the put is the next free index, so ids run 0, 1, 2 in order of first
		// appearance. [b, a, b, c] yields b=0, a=1, c=2, and containsKey skips the second b.
		for (A x : xs) if (!map.containsKey(x)) map.put(x, map.size());
		return map;
	}

	/**
	 * Turns an element-to-index map, such as one from identify, back into an array indexed by id:
	 * {b=0, a=1, c=2} becomes [b, a, c].
	 */
	public static <K, A extends K> K[] arrayResolving(Class<K> klass, Map<A,Integer> map) {
		// max starts at 0, so the array always has at least one slot, even for an empty map. Null
		// and negative ids are ignored both here and in the fill loop.
		int max = 0;
		for (Integer i : map.values()) {
			if (i != null && i >= 0) max = Math.max(max, i);
		}

		K[] keys = ArrayTrait.array(klass, max + 1);
		// Slots that no key maps to are not written. If two keys share an id, the one met later in
		// entrySet order wins.
		for (Map.Entry<A,Integer> entry : map.entrySet()) {
			Integer i = entry.getValue();
			if (i != null && i >= 0) keys[i] = entry.getKey();
		}

		return keys;
	}



	/**
	 * Maps each element to its position. Later puts overwrite earlier ones, so a repeated element
	 * keeps its last index: [x, y, x] gives x=2, y=1.
	 */
	public static <A> Map<A,Integer> inverse(final A[] xs) {
		Map<A,Integer> map = new HashMap<A,Integer>(xs.length);
		for (int i = 0; i < xs.length; ++i) map.put(xs[i], i);
		return map;
	}

	/**
	 * Same as inverse, but each index is boxed as a Long.
	 */
	public static <A> Map<A,Long> inverseLong(final A[] xs) {
		Map<A,Long> map = new HashMap<A,Long>(xs.length);
		for (int i = 0; i < xs.length; ++i) map.put(xs[i], (long) i);
		return map;
	}



	/* CAST */

	public static <K, C extends Collection<K>> C cast(Class<K> klass, C trg, Collection<?> src) {
		// Casts every element of src with klass.cast before adding it. The first wrongly typed
		// element throws ClassCastException after the earlier ones are already in trg.
		for (Object x : src) trg.add(klass.cast(x));
		return trg;
	}

	public static <K> List<K> cast(Class<K> klass, List<?> src) {
		// A null list maps to null rather than to an empty list; otherwise the new ArrayList is
		// presized to src.size().
		return (src == null) ? null : cast(klass, new ArrayList<K>(src.size()), src);
	}






	/** Returns true if both collections have the same size and are equal by {@code equals}. A null collection counts as an empty one. */
	public static boolean semiequals(Collection<?> xs, Collection<?> ys) {

		// The n == 0 test short-circuits, so two collections that are each empty or null compare
		// equal without equals ever being called on a null xs. When the sizes differ, equals is
		// not called either.
		int n = size(xs);
		return n == size(ys) && (n == 0 || xs.equals(ys));

	}



	/**
	 * A null reference counts as empty for every isEmpty overload.
	 */
	public static boolean isEmpty(Collection<?> xs) {
		return xs == null || xs.isEmpty();
	}
	
	public static boolean isEmpty(byte[] xs) {
		return xs == null || xs.length == 0;
	}
	
	public static boolean isEmpty(char[] xs) {
		return xs == null || xs.length == 0;
	}
	
	public static boolean isEmpty(short[] xs) {
		return xs == null || xs.length == 0;
	}
	
	public static boolean isEmpty(int[] xs) {
		return xs == null || xs.length == 0;
	}
	
	public static boolean isEmpty(long[] xs) {
		return xs == null || xs.length == 0;
	}
	
	public static boolean isEmpty(float[] xs) {
		return xs == null || xs.length == 0;
	}
	
	public static boolean isEmpty(double[] xs) {
		return xs == null || xs.length == 0;
	}
	
	public static boolean isEmpty(Object[] xs) {
		return xs == null || xs.length == 0;
	}



	/**
	 * Each length overload returns 0 for null, and each size overload forwards to the matching
	 * length.
	 */
	public static int length(CharSequence cs) {
		return (cs == null) ? 0 : cs.length();
	}

	public static int length(String cs) {
		return (cs == null) ? 0 : cs.length();
	}

	public static int length(Collection<?> xs) {
		return (xs == null) ? 0 : xs.size();
	}

	public static int size(Collection<?> xs) {
		return length(xs);
	}



	public static int length(byte[] bs) {
		return (bs == null) ? 0 : bs.length;
	}

	public static int size(byte[] bs) {
		return length(bs);
	}



	public static int length(char[] bs) {
		return (bs == null) ? 0 : bs.length;
	}

	public static int size(char[] bs) {
		return length(bs);
	}



	public static int length(short[] bs) {
		return (bs == null) ? 0 : bs.length;
	}

	public static int size(short[] bs) {
		return length(bs);
	}



	public static int length(int[] bs) {
		return (bs == null) ? 0 : bs.length;
	}

	public static int size(int[] bs) {
		return length(bs);
	}



	public static int length(long[] bs) {
		return (bs == null) ? 0 : bs.length;
	}

	public static int size(long[] bs) {
		return length(bs);
	}



	public static int length(float[] bs) {
		return (bs == null) ? 0 : bs.length;
	}

	public static int size(float[] bs) {
		return length(bs);
	}



	public static int length(double[] bs) {
		return (bs == null) ? 0 : bs.length;
	}

	public static int size(double[] bs) {
		return length(bs);
	}



	public static int length(Object[] bs) {
		return (bs == null) ? 0 : bs.length;
	}

	public static int size(Object[] bs) {
		return length(bs);
	}



	public static int length(Map<?, ?> map) {
		return (map == null) ? 0 : map.size();
	}

	public static int size(Map<?, ?> map) {
		return length(map);
	}



	/**
	 * Sums the lengths of all inner arrays. The outer array must be non-null, since the whole form
	 * reads bs.length.
	 */
	public static int totaSize(byte[][] bs) {
		return totalLength(bs);
	}

	public static int totalLength(byte[][] bs) {
		return totalLength(bs, 0, bs.length);
	}

	public static int totalSize(byte[][] bs, int off, int len) {
		return totalLength(bs, off, len);
	}

	/**
	 * Adds up rows off..off+len-1, with a null row counting 0 through length. The sum is an int,
	 * so totals beyond Integer.MAX_VALUE wrap around. For [[1, 2], null, [3]] the result is 3.
	 */
	public static int totalLength(byte[][] bs, int off, int len) {
		int n = 0;
		for (int i = 0; i < len; ++i) n += length(bs[off + i]);
		return n;
	}



	public static int totaSize(char[][] bs) {
		return totalLength(bs);
	}

	public static int totalLength(char[][] bs) {
		return totalLength(bs, 0, bs.length);
	}

	public static int totalSize(char[][] bs, int off, int len) {
		return totalLength(bs, off, len);
	}

	public static int totalLength(char[][] bs, int off, int len) {
		int n = 0;
		for (int i = 0; i < len; ++i) n += length(bs[off + i]);
		return n;
	}



	public static int totaSize(short[][] bs) {
		return totalLength(bs);
	}

	public static int totalLength(short[][] bs) {
		return totalLength(bs, 0, bs.length);
	}

	public static int totalSize(short[][] bs, int off, int len) {
		return totalLength(bs, off, len);
	}

	public static int totalLength(short[][] bs, int off, int len) {
		int n = 0;
		for (int i = 0; i < len; ++i) n += length(bs[off + i]);
		return n;
	}



	public static int totaSize(int[][] bs) {
		return totalLength(bs);
	}

	public static int totalLength(int[][] bs) {
		return totalLength(bs, 0, bs.length);
	}

	public static int totalSize(int[][] bs, int off, int len) {
		return totalLength(bs, off, len);
	}

	public static int totalLength(int[][] bs, int off, int len) {
		int n = 0;
		for (int i = 0; i < len; ++i) n += length(bs[off + i]);
		return n;
	}



	public static int totaSize(long[][] bs) {
		return totalLength(bs);
	}

	public static int totalLength(long[][] bs) {
		return totalLength(bs, 0, bs.length);
	}

	public static int totalSize(long[][] bs, int off, int len) {
		return totalLength(bs, off, len);
	}

	public static int totalLength(long[][] bs, int off, int len) {
		int n = 0;
		for (int i = 0; i < len; ++i) n += length(bs[off + i]);
		return n;
	}



	public static int totaSize(float[][] bs) {
		return totalLength(bs);
	}

	public static int totalLength(float[][] bs) {
		return totalLength(bs, 0, bs.length);
	}

	public static int totalSize(float[][] bs, int off, int len) {
		return totalLength(bs, off, len);
	}

	public static int totalLength(float[][] bs, int off, int len) {
		int n = 0;
		for (int i = 0; i < len; ++i) n += length(bs[off + i]);
		return n;
	}



	public static int totaSize(double[][] bs) {
		return totalLength(bs);
	}

	public static int totalLength(double[][] bs) {
		return totalLength(bs, 0, bs.length);
	}

	public static int totalSize(double[][] bs, int off, int len) {
		return totalLength(bs, off, len);
	}

	public static int totalLength(double[][] bs, int off, int len) {
		int n = 0;
		for (int i = 0; i < len; ++i) n += length(bs[off + i]);
		return n;
	}



	public static int totaSize(Object[][] bs) {
		return totalLength(bs);
	}

	public static int totalLength(Object[][] bs) {
		return totalLength(bs, 0, bs.length);
	}

	public static int totalSize(Object[][] bs, int off, int len) {
		return totalLength(bs, off, len);
	}

	public static int totalLength(Object[][] bs, int off, int len) {
		int n = 0;
		for (int i = 0; i < len; ++i) n += length(bs[off + i]);
		return n;
	}



	/**
	 * Alias of containsSome.
	 */
	public static boolean intersects(Collection<?> xs, Collection<?> ys) {
		return containsSome(xs, ys);
	}

	public static boolean containsSome(Collection<?> xs, Collection<?> ys) {
		// A null on either side means no shared element, so the result is false.
		if (xs == null || ys == null) return false;

		Collection<?> as, bs;
		// Loops over the smaller collection and probes the larger with contains, so the loop runs
		// at most min(size) times. With sizes 3 and 1000, at most three contains calls are made.
		if (xs.size() <= ys.size()) {
			as = xs; bs = ys;
		} else {
			as = ys; bs = xs;
		}
		// Returns at the first shared element. With equal sizes, xs is the side iterated.
		for (Object x : as) if (bs.contains(x)) return true;
		return false;
	}



	/**
	 * Matches are judged by Comparisons.equals, not by identity. xs must be non-null because it is
	 * iterated directly.
	 */
	public static int count(Object what, Iterable<?> xs) {
		int n = 0;
		for (Object x : xs) {
			if (Comparisons.equals(what, x)) ++n;
		}
		return n;
	}

	/**
	 * The whole-array forms read xs.length, so a null array throws here instead of counting 0.
	 */
	public static int count(byte what, byte[] xs) {
		return count(what, xs, 0, xs.length);
	}

	public static int count(byte what, byte[] xs, int off, int len) {
		int n = 0;
		for (int i = 0; i < len; ++i) {
			if (Comparisons.equals(what, xs[off + i])) ++n;
		}
		return n;
	}

	public static int count(char what, char[] xs) {
		return count(what, xs, 0, xs.length);
	}

	public static int count(char what, char[] xs, int off, int len) {
		int n = 0;
		for (int i = 0; i < len; ++i) {
			if (Comparisons.equals(what, xs[off + i])) ++n;
		}
		return n;
	}

	public static int count(short what, short[] xs) {
		return count(what, xs, 0, xs.length);
	}

	public static int count(short what, short[] xs, int off, int len) {
		int n = 0;
		for (int i = 0; i < len; ++i) {
			if (Comparisons.equals(what, xs[off + i])) ++n;
		}
		return n;
	}

	public static int count(int what, int[] xs) {
		return count(what, xs, 0, xs.length);
	}

	public static int count(int what, int[] xs, int off, int len) {
		int n = 0;
		for (int i = 0; i < len; ++i) {
			if (Comparisons.equals(what, xs[off + i])) ++n;
		}
		return n;
	}

	public static int count(long what, long[] xs) {
		return count(what, xs, 0, xs.length);
	}

	public static int count(long what, long[] xs, int off, int len) {
		int n = 0;
		for (int i = 0; i < len; ++i) {
			if (Comparisons.equals(what, xs[off + i])) ++n;
		}
		return n;
	}

	public static int count(float what, float[] xs) {
		return count(what, xs, 0, xs.length);
	}

	public static int count(float what, float[] xs, int off, int len) {
		int n = 0;
		for (int i = 0; i < len; ++i) {
			if (Comparisons.equals(what, xs[off + i])) ++n;
		}
		return n;
	}

	public static int count(double what, double[] xs) {
		return count(what, xs, 0, xs.length);
	}

	public static int count(double what, double[] xs, int off, int len) {
		int n = 0;
		for (int i = 0; i < len; ++i) {
			if (Comparisons.equals(what, xs[off + i])) ++n;
		}
		return n;
	}

	public static <T> int count(T what, T[] xs) {
		return count(what, xs, 0, xs.length);
	}

	public static <T> int count(T what, T[] xs, int off, int len) {
		int n = 0;
		for (int i = 0; i < len; ++i) {
			if (Comparisons.equals(what, xs[off + i])) ++n;
		}
		return n;
	}



	public static byte[] reversed(byte[] bs) {
		return reversed(bs, 0, bs.length);
	}

	public static byte[] reversed(byte[] bs, int off, int len) {
		// Allocates the result through ArrayTrait.spine with length len and writes bs[off + i]
		// into rs[len - 1 - i], leaving bs unchanged. For bs = [1, 2, 3, 4], off = 1 and len = 3
		// the result is [4, 3, 2].
		byte[] rs = ArrayTrait.spine(bs, len);
		for (int i = 0; i < len; ++i) {
			rs[len - 1 - i] = bs[off + i];
		}
		return rs;
	}

	public static void reverse(byte[] bs) {
		reverse(bs, 0, bs.length);
	}

	public static void reverse(byte[] bs, int off, int len) {
		// Swaps pairs from the two ends inward for len / 2 steps, so an odd len leaves the middle
		// element in place. For off = 0 and len = 5, the pairs (0, 4) and (1, 3) are swapped and
		// index 2 stays. A len of 0 or 1 changes nothing.
		int m = len / 2;
		int end = off + len - 1;
		for (int i = 0; i < m; ++i) {
			ArrayTrait.swap(bs, off + i, end - i);
		}
	}



	/**
	 * Same copying reversal as the byte form, for char arrays; the short, int, long, float, double
	 * and Object versions below repeat it for their types.
	 */
	public static char[] reversed(char[] bs) {
		return reversed(bs, 0, bs.length);
	}

	public static char[] reversed(char[] bs, int off, int len) {
		char[] rs = ArrayTrait.spine(bs, len);
		for (int i = 0; i < len; ++i) {
			rs[len - 1 - i] = bs[off + i];
		}
		return rs;
	}

	public static void reverse(char[] bs) {
		reverse(bs, 0, bs.length);
	}

	public static void reverse(char[] bs, int off, int len) {
		int m = len / 2;
		int end = off + len - 1;
		for (int i = 0; i < m; ++i) {
			ArrayTrait.swap(bs, off + i, end - i);
		}
	}



	public static short[] reversed(short[] bs) {
		return reversed(bs, 0, bs.length);
	}

	public static short[] reversed(short[] bs, int off, int len) {
		short[] rs = ArrayTrait.spine(bs, len);
		for (int i = 0; i < len; ++i) {
			rs[len - 1 - i] = bs[off + i];
		}
		return rs;
	}

	public static void reverse(short[] bs) {
		reverse(bs, 0, bs.length);
	}

	public static void reverse(short[] bs, int off, int len) {
		int m = len / 2;
		int end = off + len - 1;
		for (int i = 0; i < m; ++i) {
			ArrayTrait.swap(bs, off + i, end - i);
		}
	}



	public static int[] reversed(int[] bs) {
		return reversed(bs, 0, bs.length);
	}

	public static int[] reversed(int[] bs, int off, int len) {
		int[] rs = ArrayTrait.spine(bs, len);
		for (int i = 0; i < len; ++i) {
			rs[len - 1 - i] = bs[off + i];
		}
		return rs;
	}

	public static void reverse(int[] bs) {
		reverse(bs, 0, bs.length);
	}

	public static void reverse(int[] bs, int off, int len) {
		int m = len / 2;
		int end = off + len - 1;
		for (int i = 0; i < m; ++i) {
			ArrayTrait.swap(bs, off + i, end - i);
		}
	}



	public static long[] reversed(long[] bs) {
		return reversed(bs, 0, bs.length);
	}

	public static long[] reversed(long[] bs, int off, int len) {
		long[] rs = ArrayTrait.spine(bs, len);
		for (int i = 0; i < len; ++i) {
			rs[len - 1 - i] = bs[off + i];
		}
		return rs;
	}

	public static void reverse(long[] bs) {
		reverse(bs, 0, bs.length);
	}

	public static void reverse(long[] bs, int off, int len) {
		int m = len / 2;
		int end = off + len - 1;
		for (int i = 0; i < m; ++i) {
			ArrayTrait.swap(bs, off + i, end - i);
		}
	}



	public static float[] reversed(float[] bs) {
		return reversed(bs, 0, bs.length);
	}

	public static float[] reversed(float[] bs, int off, int len) {
		float[] rs = ArrayTrait.spine(bs, len);
		for (int i = 0; i < len; ++i) {
			rs[len - 1 - i] = bs[off + i];
		}
		return rs;
	}

	public static void reverse(float[] bs) {
		reverse(bs, 0, bs.length);
	}

	public static void reverse(float[] bs, int off, int len) {
		int m = len / 2;
		int end = off + len - 1;
		for (int i = 0; i < m; ++i) {
			ArrayTrait.swap(bs, off + i, end - i);
		}
	}



	public static double[] reversed(double[] bs) {
		return reversed(bs, 0, bs.length);
	}

	public static double[] reversed(double[] bs, int off, int len) {
		double[] rs = ArrayTrait.spine(bs, len);
		for (int i = 0; i < len; ++i) {
			rs[len - 1 - i] = bs[off + i];
		}
		return rs;
	}

	public static void reverse(double[] bs) {
		reverse(bs, 0, bs.length);
	}

	public static void reverse(double[] bs, int off, int len) {
		int m = len / 2;
		int end = off + len - 1;
		for (int i = 0; i < m; ++i) {
			ArrayTrait.swap(bs, off + i, end - i);
		}
	}



	public static Object[] reversed(Object[] bs) {
		return reversed(bs, 0, bs.length);
	}

	public static Object[] reversed(Object[] bs, int off, int len) {
		Object[] rs = ArrayTrait.spine(bs, len);
		for (int i = 0; i < len; ++i) {
			rs[len - 1 - i] = bs[off + i];
		}
		return rs;
	}

	public static void reverse(Object[] bs) {
		reverse(bs, 0, bs.length);
	}

	public static void reverse(Object[] bs, int off, int len) {
		int m = len / 2;
		int end = off + len - 1;
		for (int i = 0; i < m; ++i) {
			ArrayTrait.swap(bs, off + i, end - i);
		}
	}



	public static byte[] flat(byte[][] bss) {
		return flat(bss, 0, bss.length);
	}

	public static byte[] flat(byte[][] bss, int off, int len) {
		// Sums the row lengths first to size the result, then copies each non-null row in order at
		// the running offset j. A null row contributes nothing, so [[1, 2], null, [3]] flattens to
		// [1, 2, 3].
		int n = totalLength(bss, off, len);
		// ArrayTrait.spine gets the first row of the range plus the total n, and the loop fills
		// positions 0..n-1 of what it returns. bss[off] is read even when len is 0, so off must
		// name an existing row.
		byte[] rs = ArrayTrait.spine(bss[off], n);

		int j = 0;
		for (int i = 0; i < len; ++i) {
			byte[] bs = bss[off + i];
			if (bs != null) {
				int l = bs.length;
				System.arraycopy(bs, 0, rs, j, l);
				j += l;
			}
		}
		return rs;
	}



	public static char[] flat(char[][] bss) {
		return flat(bss, 0, bss.length);
	}

	public static char[] flat(char[][] bss, int off, int len) {
		int n = totalLength(bss, off, len);
		char[] rs = ArrayTrait.spine(bss[off], n);

		int j = 0;
		for (int i = 0; i < len; ++i) {
			char[] bs = bss[off + i];
			if (bs != null) {
				int l = bs.length;
				System.arraycopy(bs, 0, rs, j, l);
				j += l;
			}
		}
		return rs;
	}



	public static short[] flat(short[][] bss) {
		return flat(bss, 0, bss.length);
	}

	public static short[] flat(short[][] bss, int off, int len) {
		int n = totalLength(bss, off, len);
		short[] rs = ArrayTrait.spine(bss[off], n);

		int j = 0;
		for (int i = 0; i < len; ++i) {
			short[] bs = bss[off + i];
			if (bs != null) {
				int l = bs.length;
				System.arraycopy(bs, 0, rs, j, l);
				j += l;
			}
		}
		return rs;
	}



	public static int[] flat(int[][] bss) {
		return flat(bss, 0, bss.length);
	}

	public static int[] flat(int[][] bss, int off, int len) {
		int n = totalLength(bss, off, len);
		int[] rs = ArrayTrait.spine(bss[off], n);

		int j = 0;
		for (int i = 0; i < len; ++i) {
			int[] bs = bss[off + i];
			if (bs != null) {
				int l = bs.length;
				System.arraycopy(bs, 0, rs, j, l);
				j += l;
			}
		}
		return rs;
	}



	public static long[] flat(long[][] bss) {
		return flat(bss, 0, bss.length);
	}

	public static long[] flat(long[][] bss, int off, int len) {
		int n = totalLength(bss, off, len);
		long[] rs = ArrayTrait.spine(bss[off], n);

		int j = 0;
		for (int i = 0; i < len; ++i) {
			long[] bs = bss[off + i];
			if (bs != null) {
				int l = bs.length;
				System.arraycopy(bs, 0, rs, j, l);
				j += l;
			}
		}
		return rs;
	}



	public static float[] flat(float[][] bss) {
		return flat(bss, 0, bss.length);
	}

	public static float[] flat(float[][] bss, int off, int len) {
		int n = totalLength(bss, off, len);
		float[] rs = ArrayTrait.spine(bss[off], n);

		int j = 0;
		for (int i = 0; i < len; ++i) {
			float[] bs = bss[off + i];
			if (bs != null) {
				int l = bs.length;
				System.arraycopy(bs, 0, rs, j, l);
				j += l;
			}
		}
		return rs;
	}



	public static double[] flat(double[][] bss) {
		return flat(bss, 0, bss.length);
	}

	public static double[] flat(double[][] bss, int off, int len) {
		int n = totalLength(bss, off, len);
		double[] rs = ArrayTrait.spine(bss[off], n);

		int j = 0;
		for (int i = 0; i < len; ++i) {
			double[] bs = bss[off + i];
			if (bs != null) {
				int l = bs.length;
				System.arraycopy(bs, 0, rs, j, l);
				j += l;
			}
		}
		return rs;
	}



	public static <T> T[] flat(T[][] bss) {
		return flat(bss, 0, bss.length);
	}

	/**
	 * For object rows, System.arraycopy throws ArrayStoreException if a row element cannot be
	 * stored in the array that spine returned.
	 */
	public static <T> T[] flat(T[][] bss, int off, int len) {
		int n = totalLength(bss, off, len);
		T[] rs = ArrayTrait.spine(bss[off], n);

		int j = 0;
		for (int i = 0; i < len; ++i) {
			T[] bs = bss[off + i];
			if (bs != null) {
				int l = bs.length;
				System.arraycopy(bs, 0, rs, j, l);
				j += l;
			}
		}
		return rs;
	}



	/**
	 * A right rotation by n equals a left rotation by m - n, so MathTrait.mod(m - n, m) is passed
	 * on as the left shift. With m = 5 and n = 2 that is 3, turning [a, b, c, d, e] into [d, e, a,
	 * b, c].
	 */
	public static void rotateRight(byte[] xs, int n) {

		int m = size(xs);
		rotateTo0(xs, MathTrait.mod(m - n, m));

	}

	public static void rotateLeft(byte[] xs, int n) {

		// The shift is first reduced with MathTrait.mod against the size, because rotateTo0 steps
		// through indices assuming a shift of at least 0 and below the length.
		rotateTo0(xs, MathTrait.mod(n, size(xs)));

	}

	/** Rotates left by n, following each of the gcd(m, n) cycles of the permutation. */
	protected static void rotateTo0(byte[] xs, int n) {

		// A zero shift changes nothing, so the walk is skipped entirely.
		if (n == 0) return;

		int m = size(xs);
		// Each of the p cycles has m / p members, and cycle a visits a, a + n, a + 2n and so on
		// modulo m. With m = 6 and n = 4, p = 2 and the cycles are 0, 4, 2 and 1, 5, 3.
		int p = MathTrait.gcd(m, n);

		for (int a = 0; a < p; ++a) {
			// The head of the cycle is saved because its slot is overwritten first. Each step
			// pulls the value n places ahead into slot i; when the next index wraps back to a, the
			// saved head goes into the last slot visited. For m = 6 and n = 4, cycle 0 sets xs[0]
			// = xs[4], then xs[4] = xs[2], then xs[2] = first.
			byte first = get(xs, a);
			int i = a;
			while (true) {
				int j = i + n;
				// Because i stays below m and n is below m, a single subtraction always brings j
				// back into 0..m-1.
				if (j >= m) j -= m;
				// Reaching a again closes the cycle. Together the p cycles write each slot once,
				// without a scratch array.
				if (j == a) break;
				set(xs, i, get(xs, j));
				i = j;
			}
			set(xs, i, first);
		}

	}



	/**
	 * Same as the byte form, for char arrays.
	 */
	public static void rotateRight(char[] xs, int n) {

		int m = size(xs);
		rotateTo0(xs, MathTrait.mod(m - n, m));

	}

	public static void rotateLeft(char[] xs, int n) {

		rotateTo0(xs, MathTrait.mod(n, size(xs)));

	}

	/**
	 * Same gcd-cycle walk as the byte version; only the element type of first differs.
	 */
	protected static void rotateTo0(char[] xs, int n) {

		if (n == 0) return;

		int m = size(xs);
		int p = MathTrait.gcd(m, n);

		for (int a = 0; a < p; ++a) {
			char first = get(xs, a);
			int i = a;
			while (true) {
				int j = i + n;
				if (j >= m) j -= m;
				if (j == a) break;
				set(xs, i, get(xs, j));
				i = j;
			}
			set(xs, i, first);
		}

	}



	public static void rotateRight(short[] xs, int n) {

		int m = size(xs);
		rotateTo0(xs, MathTrait.mod(m - n, m));

	}

	public static void rotateLeft(short[] xs, int n) {

		rotateTo0(xs, MathTrait.mod(n, size(xs)));

	}

	protected static void rotateTo0(short[] xs, int n) {

		if (n == 0) return;

		int m = size(xs);
		int p = MathTrait.gcd(m, n);

		for (int a = 0; a < p; ++a) {
			short first = get(xs, a);
			int i = a;
			while (true) {
				int j = i + n;
				if (j >= m) j -= m;
				if (j == a) break;
				set(xs, i, get(xs, j));
				i = j;
			}
			set(xs, i, first);
		}

	}



	public static void rotateRight(int[] xs, int n) {

		int m = size(xs);
		rotateTo0(xs, MathTrait.mod(m - n, m));

	}

	public static void rotateLeft(int[] xs, int n) {

		rotateTo0(xs, MathTrait.mod(n, size(xs)));

	}

	protected static void rotateTo0(int[] xs, int n) {

		if (n == 0) return;

		int m = size(xs);
		int p = MathTrait.gcd(m, n);

		for (int a = 0; a < p; ++a) {
			int first = get(xs, a);
			int i = a;
			while (true) {
				int j = i + n;
				if (j >= m) j -= m;
				if (j == a) break;
				set(xs, i, get(xs, j));
				i = j;
			}
			set(xs, i, first);
		}

	}



	public static void rotateRight(long[] xs, int n) {

		int m = size(xs);
		rotateTo0(xs, MathTrait.mod(m - n, m));

	}

	public static void rotateLeft(long[] xs, int n) {

		rotateTo0(xs, MathTrait.mod(n, size(xs)));

	}

	protected static void rotateTo0(long[] xs, int n) {

		if (n == 0) return;

		int m = size(xs);
		int p = MathTrait.gcd(m, n);

		for (int a = 0; a < p; ++a) {
			long first = get(xs, a);
			int i = a;
			while (true) {
				int j = i + n;
				if (j >= m) j -= m;
				if (j == a) break;
				set(xs, i, get(xs, j));
				i = j;
			}
			set(xs, i, first);
		}

	}



	public static void rotateRight(float[] xs, int n) {

		int m = size(xs);
		rotateTo0(xs, MathTrait.mod(m - n, m));

	}

	public static void rotateLeft(float[] xs, int n) {

		rotateTo0(xs, MathTrait.mod(n, size(xs)));

	}

	protected static void rotateTo0(float[] xs, int n) {

		if (n == 0) return;

		int m = size(xs);
		int p = MathTrait.gcd(m, n);

		for (int a = 0; a < p; ++a) {
			float first = get(xs, a);
			int i = a;
			while (true) {
				int j = i + n;
				if (j >= m) j -= m;
				if (j == a) break;
				set(xs, i, get(xs, j));
				i = j;
			}
			set(xs, i, first);
		}

	}



	public static void rotateRight(double[] xs, int n) {

		int m = size(xs);
		rotateTo0(xs, MathTrait.mod(m - n, m));

	}

	public static void rotateLeft(double[] xs, int n) {

		rotateTo0(xs, MathTrait.mod(n, size(xs)));

	}

	protected static void rotateTo0(double[] xs, int n) {

		if (n == 0) return;

		int m = size(xs);
		int p = MathTrait.gcd(m, n);

		for (int a = 0; a < p; ++a) {
			double first = get(xs, a);
			int i = a;
			while (true) {
				int j = i + n;
				if (j >= m) j -= m;
				if (j == a) break;
				set(xs, i, get(xs, j));
				i = j;
			}
			set(xs, i, first);
		}

	}



	public static <T> void rotateRight(T[] xs, int n) {

		int m = size(xs);
		rotateTo0(xs, MathTrait.mod(m - n, m));

	}

	public static <T> void rotateLeft(T[] xs, int n) {

		rotateTo0(xs, MathTrait.mod(n, size(xs)));

	}

	/**
	 * For object arrays the walk moves references only; the elements themselves are never copied.
	 */
	protected static <T> void rotateTo0(T[] xs, int n) {

		if (n == 0) return;

		int m = size(xs);
		int p = MathTrait.gcd(m, n);

		for (int a = 0; a < p; ++a) {
			T first = get(xs, a);
			int i = a;
			while (true) {
				int j = i + n;
				if (j >= m) j -= m;
				if (j == a) break;
				set(xs, i, get(xs, j));
				i = j;
			}
			set(xs, i, first);
		}

	}



	public static <T> void rotateRight(List<T> xs, int n) {

		int m = size(xs);
		rotateTo0(xs, MathTrait.mod(m - n, m));

	}

	public static <T> void rotateLeft(List<T> xs, int n) {

		rotateTo0(xs, MathTrait.mod(n, size(xs)));

	}

	/**
	 * Goes through List.get and List.set, so each step costs one indexed access. On a LinkedList
	 * every such access walks the list, which makes the whole rotation quadratic in its size.
	 */
	protected static <T> void rotateTo0(List<T> xs, int n) {

		if (n == 0) return;

		int m = size(xs);
		int p = MathTrait.gcd(m, n);

		for (int a = 0; a < p; ++a) {
			T first = get(xs, a);
			int i = a;
			while (true) {
				int j = i + n;
				if (j >= m) j -= m;
				if (j == a) break;
				set(xs, i, get(xs, j));
				i = j;
			}
			set(xs, i, first);
		}

	}



	/**
	 * For a negative value written as -(p + 1), the form Arrays.binarySearch uses for a missing
	 * key, this returns p, the insertion point: -3 gives 2. A non-negative, found index passes
	 * through unchanged.
	 */
	public static int indexCeil(int i) {
		return (i >= 0) ? i : -(i + 1);
	}

	/**
	 * For the same encoding this returns p - 1, the slot just before the insertion point. -3 gives
	 * 1, and -1 (insertion at 0) gives -1. Found indices pass through.
	 */
	public static int indexFloor(int i) {
		return (i >= 0) ? i : -(i + 2);
	}



	public static int indexOf(byte what, byte[] xs) {
		return indexOf(what, xs, 0, xs.length);
	}

	public static int indexOf(byte what, byte[] xs, int off, int len) {
		// Scans off..off+len-1 forward and returns the absolute index of the first match, or -1. A
		// len of 0 or less returns -1 at once. Matching uses Comparisons.equals, as in every
		// indexOf overload.
		int end = off + len;
		for (int i = off; i < end; ++i) {
			if (Comparisons.equals(what, xs[i])) return i;
		}
		return -1;
	}

	public static int lastIndexOf(byte what, byte[] xs) {
		return lastIndexOf(what, xs, 0, xs.length);
	}

	public static int lastIndexOf(byte what, byte[] xs, int off, int len) {
		// Walks end down from the last index of the range while there is no match; stopping with
		// off <= end means end is the last match. For [5, 7, 5] with off 0, len 3 and what 5, end
		// stops at 2.
		int end = off + len - 1;
		while (off <= end && !Comparisons.equals(what, xs[end])) --end;
		return (off <= end) ? end : -1;
	}



	public static int indexOf(char what, char[] xs) {
		return indexOf(what, xs, 0, xs.length);
	}

	public static int indexOf(char what, char[] xs, int off, int len) {
		int end = off + len;
		for (int i = off; i < end; ++i) {
			if (Comparisons.equals(what, xs[i])) return i;
		}
		return -1;
	}

	public static int lastIndexOf(char what, char[] xs) {
		return lastIndexOf(what, xs, 0, xs.length);
	}

	public static int lastIndexOf(char what, char[] xs, int off, int len) {
		int end = off + len - 1;
		while (off <= end && !Comparisons.equals(what, xs[end])) --end;
		return (off <= end) ? end : -1;
	}



	public static int indexOf(short what, short[] xs) {
		return indexOf(what, xs, 0, xs.length);
	}

	public static int indexOf(short what, short[] xs, int off, int len) {
		int end = off + len;
		for (int i = off; i < end; ++i) {
			if (Comparisons.equals(what, xs[i])) return i;
		}
		return -1;
	}

	public static int lastIndexOf(short what, short[] xs) {
		return lastIndexOf(what, xs, 0, xs.length);
	}

	public static int lastIndexOf(short what, short[] xs, int off, int len) {
		int end = off + len - 1;
		while (off <= end && !Comparisons.equals(what, xs[end])) --end;
		return (off <= end) ? end : -1;
	}



	public static int indexOf(int what, int[] xs) {
		return indexOf(what, xs, 0, xs.length);
	}

	public static int indexOf(int what, int[] xs, int off, int len) {
		int end = off + len;
		for (int i = off; i < end; ++i) {
			if (Comparisons.equals(what, xs[i])) return i;
		}
		return -1;
	}

	public static int lastIndexOf(int what, int[] xs) {
		return lastIndexOf(what, xs, 0, xs.length);
	}

	public static int lastIndexOf(int what, int[] xs, int off, int len) {
		int end = off + len - 1;
		while (off <= end && !Comparisons.equals(what, xs[end])) --end;
		return (off <= end) ? end : -1;
	}



	public static int indexOf(long what, long[] xs) {
		return indexOf(what, xs, 0, xs.length);
	}

	public static int indexOf(long what, long[] xs, int off, int len) {
		int end = off + len;
		for (int i = off; i < end; ++i) {
			if (Comparisons.equals(what, xs[i])) return i;
		}
		return -1;
	}

	public static int lastIndexOf(long what, long[] xs) {
		return lastIndexOf(what, xs, 0, xs.length);
	}

	public static int lastIndexOf(long what, long[] xs, int off, int len) {
		int end = off + len - 1;
		while (off <= end && !Comparisons.equals(what, xs[end])) --end;
		return (off <= end) ? end : -1;
	}



	public static int indexOf(float what, float[] xs) {
		return indexOf(what, xs, 0, xs.length);
	}

	public static int indexOf(float what, float[] xs, int off, int len) {
		int end = off + len;
		for (int i = off; i < end; ++i) {
			if (Comparisons.equals(what, xs[i])) return i;
		}
		return -1;
	}

	public static int lastIndexOf(float what, float[] xs) {
		return lastIndexOf(what, xs, 0, xs.length);
	}

	public static int lastIndexOf(float what, float[] xs, int off, int len) {
		int end = off + len - 1;
		while (off <= end && !Comparisons.equals(what, xs[end])) --end;
		return (off <= end) ? end : -1;
	}



	public static int indexOf(double what, double[] xs) {
		return indexOf(what, xs, 0, xs.length);
	}

	public static int indexOf(double what, double[] xs, int off, int len) {
		int end = off + len;
		for (int i = off; i < end; ++i) {
			if (Comparisons.equals(what, xs[i])) return i;
		}
		return -1;
	}

	public static int lastIndexOf(double what, double[] xs) {
		return lastIndexOf(what, xs, 0, xs.length);
	}

	public static int lastIndexOf(double what, double[] xs, int off, int len) {
		int end = off + len - 1;
		while (off <= end && !Comparisons.equals(what, xs[end])) --end;
		return (off <= end) ? end : -1;
	}



	public static int indexOf(Object what, Object[] xs) {
		return indexOf(what, xs, 0, xs.length);
	}

	public static int indexOf(Object what, Object[] xs, int off, int len) {
		int end = off + len;
		for (int i = off; i < end; ++i) {
			if (Comparisons.equals(what, xs[i])) return i;
		}
		return -1;
	}

	public static int lastIndexOf(Object what, Object[] xs) {
		return lastIndexOf(what, xs, 0, xs.length);
	}

	public static int lastIndexOf(Object what, Object[] xs, int off, int len) {
		int end = off + len - 1;
		while (off <= end && !Comparisons.equals(what, xs[end])) --end;
		return (off <= end) ? end : -1;
	}



	/**
	 * Orders the elements by their compareTo through ComparableComparator.
	 */
	public static <A extends Comparable<A>> A max(Collection<A> xs) {
		return max(xs, new ComparableComparator<A>());
	}

	public static <A> A max(Collection<A> xs, Comparator<? super A> cmp) {

		// An empty collection returns null. xs must be non-null, since iterator() is called
		// directly.
		final Iterator<A> it = xs.iterator();
		if (!it.hasNext()) return null;

		A better = it.next();
		while (it.hasNext()) {
			A cand = it.next();
			// The candidate replaces the current best only when it is strictly greater, so among
			// equal maxima the first one in iteration order is returned.
			if (cmp.compare(better, cand) < 0) better = cand;
		}

		return better;

	}



	public static int isAscending(byte[] xs) {
		return isAscending(xs, 0, xs.length);
	}

	/**
	 * Returns the absolute index of the first element that compares below its predecessor, or -1
	 * when the range never descends. Equal neighbours are allowed, so [1, 3, 3, 2] returns 3.
	 */
	public static int isAscending(byte[] xs, int off, int len) {

		// A range of zero or one element counts as ordered. Returning before xs[off] is read lets
		// an empty range pass even at off = xs.length.
		if (len <= 1) return -1;

		byte prev = xs[off];
		for (int i = off + 1, end = off + len; i < end; ++i) {
			byte curr = xs[i];
			if (Comparisons.compare(prev, curr) > 0) return i;
			prev = curr;
		}

		return -1;

	}

	public static int isStrictAscending(byte[] xs) {
		return isStrictAscending(xs, 0, xs.length);
	}

	/**
	 * Same walk, but >= 0 also rejects equal neighbours, so [1, 3, 3, 2] stops at index 2.
	 */
	public static int isStrictAscending(byte[] xs, int off, int len) {

		if (len <= 1) return -1;

		byte prev = xs[off];
		for (int i = off + 1, end = off + len; i < end; ++i) {
			byte curr = xs[i];
			if (Comparisons.compare(prev, curr) >= 0) return i;
			prev = curr;
		}

		return -1;

	}



	public static int isAscending(char[] xs) {
		return isAscending(xs, 0, xs.length);
	}

	public static int isAscending(char[] xs, int off, int len) {

		if (len <= 1) return -1;

		char prev = xs[off];
		for (int i = off + 1, end = off + len; i < end; ++i) {
			char curr = xs[i];
			if (Comparisons.compare(prev, curr) > 0) return i;
			prev = curr;
		}

		return -1;

	}

	public static int isStrictAscending(char[] xs) {
		return isStrictAscending(xs, 0, xs.length);
	}

	public static int isStrictAscending(char[] xs, int off, int len) {

		if (len <= 1) return -1;

		char prev = xs[off];
		for (int i = off + 1, end = off + len; i < end; ++i) {
			char curr = xs[i];
			if (Comparisons.compare(prev, curr) >= 0) return i;
			prev = curr;
		}

		return -1;

	}



	public static int isAscending(short[] xs) {
		return isAscending(xs, 0, xs.length);
	}

	public static int isAscending(short[] xs, int off, int len) {

		if (len <= 1) return -1;

		short prev = xs[off];
		for (int i = off + 1, end = off + len; i < end; ++i) {
			short curr = xs[i];
			if (Comparisons.compare(prev, curr) > 0) return i;
			prev = curr;
		}

		return -1;

	}

	public static int isStrictAscending(short[] xs) {
		return isStrictAscending(xs, 0, xs.length);
	}

	public static int isStrictAscending(short[] xs, int off, int len) {

		if (len <= 1) return -1;

		short prev = xs[off];
		for (int i = off + 1, end = off + len; i < end; ++i) {
			short curr = xs[i];
			if (Comparisons.compare(prev, curr) >= 0) return i;
			prev = curr;
		}

		return -1;

	}



	public static int isAscending(int[] xs) {
		return isAscending(xs, 0, xs.length);
	}

	public static int isAscending(int[] xs, int off, int len) {

		if (len <= 1) return -1;

		int prev = xs[off];
		for (int i = off + 1, end = off + len; i < end; ++i) {
			int curr = xs[i];
			if (Comparisons.compare(prev, curr) > 0) return i;
			prev = curr;
		}

		return -1;

	}

	public static int isStrictAscending(int[] xs) {
		return isStrictAscending(xs, 0, xs.length);
	}

	public static int isStrictAscending(int[] xs, int off, int len) {

		if (len <= 1) return -1;

		int prev = xs[off];
		for (int i = off + 1, end = off + len; i < end; ++i) {
			int curr = xs[i];
			if (Comparisons.compare(prev, curr) >= 0) return i;
			prev = curr;
		}

		return -1;

	}



	public static int isAscending(long[] xs) {
		return isAscending(xs, 0, xs.length);
	}

	public static int isAscending(long[] xs, int off, int len) {

		if (len <= 1) return -1;

		long prev = xs[off];
		for (int i = off + 1, end = off + len; i < end; ++i) {
			long curr = xs[i];
			if (Comparisons.compare(prev, curr) > 0) return i;
			prev = curr;
		}

		return -1;

	}

	public static int isStrictAscending(long[] xs) {
		return isStrictAscending(xs, 0, xs.length);
	}

	public static int isStrictAscending(long[] xs, int off, int len) {

		if (len <= 1) return -1;

		long prev = xs[off];
		for (int i = off + 1, end = off + len; i < end; ++i) {
			long curr = xs[i];
			if (Comparisons.compare(prev, curr) >= 0) return i;
			prev = curr;
		}

		return -1;

	}



	public static int isAscending(float[] xs) {
		return isAscending(xs, 0, xs.length);
	}

	public static int isAscending(float[] xs, int off, int len) {

		if (len <= 1) return -1;

		float prev = xs[off];
		for (int i = off + 1, end = off + len; i < end; ++i) {
			float curr = xs[i];
			if (Comparisons.compare(prev, curr) > 0) return i;
			prev = curr;
		}

		return -1;

	}

	public static int isStrictAscending(float[] xs) {
		return isStrictAscending(xs, 0, xs.length);
	}

	public static int isStrictAscending(float[] xs, int off, int len) {

		if (len <= 1) return -1;

		float prev = xs[off];
		for (int i = off + 1, end = off + len; i < end; ++i) {
			float curr = xs[i];
			if (Comparisons.compare(prev, curr) >= 0) return i;
			prev = curr;
		}

		return -1;

	}



	public static int isAscending(double[] xs) {
		return isAscending(xs, 0, xs.length);
	}

	public static int isAscending(double[] xs, int off, int len) {

		if (len <= 1) return -1;

		double prev = xs[off];
		for (int i = off + 1, end = off + len; i < end; ++i) {
			double curr = xs[i];
			if (Comparisons.compare(prev, curr) > 0) return i;
			prev = curr;
		}

		return -1;

	}

	public static int isStrictAscending(double[] xs) {
		return isStrictAscending(xs, 0, xs.length);
	}

	public static int isStrictAscending(double[] xs, int off, int len) {

		if (len <= 1) return -1;

		double prev = xs[off];
		for (int i = off + 1, end = off + len; i < end; ++i) {
			double curr = xs[i];
			if (Comparisons.compare(prev, curr) >= 0) return i;
			prev = curr;
		}

		return -1;

	}



	public static <T extends Comparable<T>> int isAscending(T[] xs) {
		return isAscending(xs, 0, xs.length);
	}

	/**
	 * The generic form orders through Comparisons.compare on the Comparable elements. The result
	 * index is absolute, not relative to off.
	 */
	public static <T extends Comparable<T>> int isAscending(T[] xs, int off, int len) {

		if (len <= 1) return -1;

		T prev = xs[off];
		for (int i = off + 1, end = off + len; i < end; ++i) {
			T curr = xs[i];
			if (Comparisons.compare(prev, curr) > 0) return i;
			prev = curr;
		}

		return -1;

	}

	public static <T extends Comparable<T>> int isStrictAscending(T[] xs) {
		return isStrictAscending(xs, 0, xs.length);
	}

	public static <T extends Comparable<T>> int isStrictAscending(T[] xs, int off, int len) {

		if (len <= 1) return -1;

		T prev = xs[off];
		for (int i = off + 1, end = off + len; i < end; ++i) {
			T curr = xs[i];
			if (Comparisons.compare(prev, curr) >= 0) return i;
			prev = curr;
		}

		return -1;

	}



	public static <T> int isAscending(Comparator<T> cmp, T[] xs) {
		return isAscending(cmp, xs, 0, xs.length);
	}

	/**
	 * The comparator is passed to Comparisons.compare along with both neighbours, so the order is
	 * the caller's rather than the natural one.
	 */
	public static <T> int isAscending(Comparator<T> cmp, T[] xs, int off, int len) {

		if (len <= 1) return -1;

		T prev = xs[off];
		for (int i = off + 1, end = off + len; i < end; ++i) {
			T curr = xs[i];
			if (Comparisons.compare(cmp, prev, curr) > 0) return i;
			prev = curr;
		}

		return -1;

	}

	public static <T> int isStrictAscending(Comparator<T> cmp, T[] xs) {
		return isStrictAscending(cmp, xs, 0, xs.length);
	}

	public static <T> int isStrictAscending(Comparator<T> cmp, T[] xs, int off, int len) {

		if (len <= 1) return -1;

		T prev = xs[off];
		for (int i = off + 1, end = off + len; i < end; ++i) {
			T curr = xs[i];
			if (Comparisons.compare(cmp, prev, curr) >= 0) return i;
			prev = curr;
		}

		return -1;

	}



	public static int areCascadingMultiples(byte[] xs) {
		return areCascadingMultiples(xs, 0, xs.length);
	}

	/**
	 * Checks that each element is a multiple of its predecessor and not below it, returning the
	 * index of the first failure or -1. A zero predecessor fails at once, which also keeps curr %
	 * prev from dividing by zero. [2, 6, 12, 24] gives -1, and [2, 6, 9] gives 2 because 9 % 6 is
	 * 3.
	 */
	public static int areCascadingMultiples(byte[] xs, int off, int len) {

		if (len <= 1) return -1;

		byte prev = xs[off];
		for (int i = off + 1, end = off + len; i < end; ++i) {
			byte curr = xs[i];
			if (prev == 0 || prev > curr || curr % prev != 0) return i;
			prev = curr;
		}

		return -1;

	}



	public static int areCascadingMultiples(char[] xs) {
		return areCascadingMultiples(xs, 0, xs.length);
	}

	/**
	 * For char values, the comparison and the remainder work on their unsigned numeric codes after
	 * promotion to int.
	 */
	public static int areCascadingMultiples(char[] xs, int off, int len) {

		if (len <= 1) return -1;

		char prev = xs[off];
		for (int i = off + 1, end = off + len; i < end; ++i) {
			char curr = xs[i];
			if (prev == 0 || prev > curr || curr % prev != 0) return i;
			prev = curr;
		}

		return -1;

	}



	public static int areCascadingMultiples(short[] xs) {
		return areCascadingMultiples(xs, 0, xs.length);
	}

	public static int areCascadingMultiples(short[] xs, int off, int len) {

		if (len <= 1) return -1;

		short prev = xs[off];
		for (int i = off + 1, end = off + len; i < end; ++i) {
			short curr = xs[i];
			if (prev == 0 || prev > curr || curr % prev != 0) return i;
			prev = curr;
		}

		return -1;

	}



	public static int areCascadingMultiples(int[] xs) {
		return areCascadingMultiples(xs, 0, xs.length);
	}

	public static int areCascadingMultiples(int[] xs, int off, int len) {

		if (len <= 1) return -1;

		int prev = xs[off];
		for (int i = off + 1, end = off + len; i < end; ++i) {
			int curr = xs[i];
			if (prev == 0 || prev > curr || curr % prev != 0) return i;
			prev = curr;
		}

		return -1;

	}



	public static int areCascadingMultiples(long[] xs) {
		return areCascadingMultiples(xs, 0, xs.length);
	}

	public static int areCascadingMultiples(long[] xs, int off, int len) {

		if (len <= 1) return -1;

		long prev = xs[off];
		for (int i = off + 1, end = off + len; i < end; ++i) {
			long curr = xs[i];
			if (prev == 0 || prev > curr || curr % prev != 0) return i;
			prev = curr;
		}

		return -1;

	}



	/**
	 * Joins with an empty separator, so ["a", "b"] becomes "ab".
	 */
	public static String concat(String[] xs) {
		return concat("", xs);
	}

	public static String concat(String sep, String[] cs) {
		return concat(sep, cs, 0, cs.length);
	}

	public static String concat(String sep, String[] cs, int off, int len) {
		return concat(new StringBuilder(), sep, cs, off, len).toString();
	}

	/**
	 * Appends into the caller's builder and returns it, so several joins can share one buffer. A
	 * len of 0 or less appends nothing.
	 */
	public static StringBuilder concat(StringBuilder sb, String sep, String[] cs, int off, int len) {

		// The first element goes in bare and each later one is prefixed by sep, so n elements get
		// n - 1 separators: sep "," over [a, b, c] gives a,b,c. A null element is appended as the
		// text null.
		if (len > 0) {
			sb.append(cs[off]);
			for (int i = 1; i < len; ++i) {
				sb.append(sep).append(cs[off + i]);
			}
		}

		return sb;

	}

	public static String concat(Object[] xs) {
		return concat("", xs);
	}

	public static String concat(String sep, Object[] cs) {
		return concat(sep, cs, 0, cs.length);
	}

	public static String concat(String sep, Object[] cs, int off, int len) {
		return concat(new StringBuilder(), sep, cs, off, len).toString();
	}

	public static StringBuilder concat(StringBuilder sb, String sep, Object[] cs, int off, int len) {

		if (len > 0) {
			// Each element is rendered by StringBuilder.append(Object), which uses String.valueOf,
			// so null elements print as null.
			sb.append(cs[off]);
			for (int i = 1; i < len; ++i) {
				sb.append(sep).append(cs[off + i]);
			}
		}

		return sb;

	}

	public static String concat(Collection<?> xs) {
		return concat("", xs);
	}

	public static String concat(String sep, Collection<?> cs) {
		return concat(new StringBuilder(), sep, cs).toString();
	}

	public static StringBuilder concat(StringBuilder sb, String sep, Collection<?> cs) {
		// effsep starts empty and becomes sep after the first element, so no separator leads the
		// output and the loop needs no index counter.
		String effsep = "";
		for (Object c : cs) {
			sb.append(effsep).append(c);
			effsep = sep;
		}
		return sb;
	}



	public static String toString(byte[] bs) {
		// Produces [e0,e1,...] with commas and no spaces, so {1, 2, 3} becomes "[1,2,3]". A null
		// array becomes the text null rather than throwing.
		return (bs == null) ? "null" : toString(new StringBuilder(), bs).toString();
	}

	public static String toString(byte[] bs, int off, int len) {
		return (bs == null) ? "null" : toString(new StringBuilder(), bs, off, len).toString();
	}

	public static StringBuilder toString(StringBuilder sb, byte[] bs) {
		return (bs == null) ? sb.append("null") : toString(sb, bs, 0, bs.length);
	}

	public static StringBuilder toString(StringBuilder sb, byte[] bs, int off, int len) {

		// The null check is repeated here because callers may pass a builder and an array to this
		// ranged form directly. off and len are not checked against bs.length.
		if (bs == null) return sb.append("null");

		sb.append('[');
		for (int i = 0; i < len; ++i) {
			if (i > 0) sb.append(',');
			sb.append(bs[off + i]);
		}

		return sb.append(']');

	}



	public static String toString(char[] bs) {
		return (bs == null) ? "null" : toString(new StringBuilder(), bs).toString();
	}

	public static String toString(char[] bs, int off, int len) {
		return (bs == null) ? "null" : toString(new StringBuilder(), bs, off, len).toString();
	}

	public static StringBuilder toString(StringBuilder sb, char[] bs) {
		return (bs == null) ? sb.append("null") : toString(sb, bs, 0, bs.length);
	}

	/**
	 * StringBuilder.append(char) writes the character itself rather than its numeric code, so
	 * ['a', 'b'] prints as [a,b].
	 */
	public static StringBuilder toString(StringBuilder sb, char[] bs, int off, int len) {

		if (bs == null) return sb.append("null");

		sb.append('[');
		for (int i = 0; i < len; ++i) {
			if (i > 0) sb.append(',');
			sb.append(bs[off + i]);
		}

		return sb.append(']');

	}



	public static String toString(short[] bs) {
		return (bs == null) ? "null" : toString(new StringBuilder(), bs).toString();
	}

	public static String toString(short[] bs, int off, int len) {
		return (bs == null) ? "null" : toString(new StringBuilder(), bs, off, len).toString();
	}

	public static StringBuilder toString(StringBuilder sb, short[] bs) {
		return (bs == null) ? sb.append("null") : toString(sb, bs, 0, bs.length);
	}

	public static StringBuilder toString(StringBuilder sb, short[] bs, int off, int len) {

		if (bs == null) return sb.append("null");

		sb.append('[');
		for (int i = 0; i < len; ++i) {
			if (i > 0) sb.append(',');
			sb.append(bs[off + i]);
		}

		return sb.append(']');

	}



	public static String toString(int[] bs) {
		return (bs == null) ? "null" : toString(new StringBuilder(), bs).toString();
	}

	public static String toString(int[] bs, int off, int len) {
		return (bs == null) ? "null" : toString(new StringBuilder(), bs, off, len).toString();
	}

	public static StringBuilder toString(StringBuilder sb, int[] bs) {
		return (bs == null) ? sb.append("null") : toString(sb, bs, 0, bs.length);
	}

	public static StringBuilder toString(StringBuilder sb, int[] bs, int off, int len) {

		if (bs == null) return sb.append("null");

		sb.append('[');
		for (int i = 0; i < len; ++i) {
			if (i > 0) sb.append(',');
			sb.append(bs[off + i]);
		}

		return sb.append(']');

	}



	public static String toString(long[] bs) {
		return (bs == null) ? "null" : toString(new StringBuilder(), bs).toString();
	}

	public static String toString(long[] bs, int off, int len) {
		return (bs == null) ? "null" : toString(new StringBuilder(), bs, off, len).toString();
	}

	public static StringBuilder toString(StringBuilder sb, long[] bs) {
		return (bs == null) ? sb.append("null") : toString(sb, bs, 0, bs.length);
	}

	public static StringBuilder toString(StringBuilder sb, long[] bs, int off, int len) {

		if (bs == null) return sb.append("null");

		sb.append('[');
		for (int i = 0; i < len; ++i) {
			if (i > 0) sb.append(',');
			sb.append(bs[off + i]);
		}

		return sb.append(']');

	}



	public static String toString(float[] bs) {
		return (bs == null) ? "null" : toString(new StringBuilder(), bs).toString();
	}

	public static String toString(float[] bs, int off, int len) {
		return (bs == null) ? "null" : toString(new StringBuilder(), bs, off, len).toString();
	}

	public static StringBuilder toString(StringBuilder sb, float[] bs) {
		return (bs == null) ? sb.append("null") : toString(sb, bs, 0, bs.length);
	}

	public static StringBuilder toString(StringBuilder sb, float[] bs, int off, int len) {

		if (bs == null) return sb.append("null");

		sb.append('[');
		for (int i = 0; i < len; ++i) {
			if (i > 0) sb.append(',');
			sb.append(bs[off + i]);
		}

		return sb.append(']');

	}



	public static String toString(double[] bs) {
		return (bs == null) ? "null" : toString(new StringBuilder(), bs).toString();
	}

	public static String toString(double[] bs, int off, int len) {
		return (bs == null) ? "null" : toString(new StringBuilder(), bs, off, len).toString();
	}

	public static StringBuilder toString(StringBuilder sb, double[] bs) {
		return (bs == null) ? sb.append("null") : toString(sb, bs, 0, bs.length);
	}

	public static StringBuilder toString(StringBuilder sb, double[] bs, int off, int len) {

		if (bs == null) return sb.append("null");

		sb.append('[');
		for (int i = 0; i < len; ++i) {
			if (i > 0) sb.append(',');
			sb.append(bs[off + i]);
		}

		return sb.append(']');

	}



	public static String toString(Object[] bs) {
		return (bs == null) ? "null" : toString(new StringBuilder(), bs).toString();
	}

	public static String toString(Object[] bs, int off, int len) {
		return (bs == null) ? "null" : toString(new StringBuilder(), bs, off, len).toString();
	}

	public static StringBuilder toString(StringBuilder sb, Object[] bs) {
		return (bs == null) ? sb.append("null") : toString(sb, bs, 0, bs.length);
	}

	/**
	 * Elements go through StringBuilder.append(Object), so a nested array prints as its default
	 * Object text rather than its contents.
	 */
	public static StringBuilder toString(StringBuilder sb, Object[] bs, int off, int len) {

		if (bs == null) return sb.append("null");

		sb.append('[');
		for (int i = 0; i < len; ++i) {
			if (i > 0) sb.append(',');
			sb.append(bs[off + i]);
		}

		return sb.append(']');

	}



}
