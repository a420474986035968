/*
 * Sorts a range of an array, a list or an OpaqueSortable in place with a quicksort that splits
 * each range three ways: keys ordered before the pivot, keys equal to it, and keys after it. Every
 * overload runs the same loop over an int stack of (start, length) pairs. It pops a range and
 * hands it to the small sorter if it is under minSize. Otherwise it picks a pivot through
 * pivotSelection, partitions the range, and pushes the two outer parts. Equal keys are never
 * pushed again, so inputs with many duplicates finish quickly. The three fields set at
 * construction are only read during sorting, and all working state is local to each call.
 */
package galtavo.util;

import java.util.Comparator;
import java.util.List;

import galtavo.lang.MathTrait;

/**
 * Quicksort with three-way partitioning and an explicit stack instead of
 * recursion.
 * <p>
 * Ranges shorter than {@code minSize} are handed to {@code smallSorter} (or left
 * as they are when it is {@code null}); the pivot is chosen by
 * {@code pivotSelection}.
 */
public class IP3Quicksort extends Sorter.Skeleton {

	/**
	 * Ranges strictly shorter than this are not partitioned; the constructor keeps it at 2 or
	 * more.
	 */
	protected final int minSize;
	/**
	 * Receives each range below minSize as (collection, start, length). When null, such ranges are
	 * left untouched, so they stay unsorted unless minSize is 2.
	 */
	protected final Sorter smallSorter;
	/**
	 * Returns the absolute index of the pivot within [start, start + length); the sort then swaps
	 * that element to the front of the range.
	 */
	protected final Pivot pivotSelection;

	/**
	 * With minSize raised to 2 and no small sorter, this variant partitions every range of two or
	 * more elements itself and skips only empty or single-element ranges, which are already in
	 * order.
	 */
	public static final IP3Quicksort PURE = new IP3Quicksort(0, null,
			Pivot.Threshold.of(Pivot.First.THE, 7, Pivot.Threshold.of(Pivot.Mid.THE, 40, Pivot.Ninther.THE)));
	/**
	 * Ranges of fewer than 50 elements are finished by InsertionSort.THE instead of being
	 * partitioned further.
	 */
	public static final IP3Quicksort MIXED = new IP3Quicksort(50, InsertionSort.THE, Pivot.Ninther.THE);

	public IP3Quicksort(int minSize, Sorter smallSorter, Pivot pivotSelection) {
		// The floor of 2 means every range that reaches the partitioning loop has at least two
		// elements; a negative or zero argument also yields 2.
		this.minSize = Math.max(2, minSize);
		this.smallSorter = smallSorter;
		this.pivotSelection = pivotSelection;
	}

	@Override
	public String toString() {
		return "IP3Quicksort[min size: " + minSize + ", small sorter: " + smallSorter + ", pivot selection: "
				+ pivotSelection + ']';
	}

	@Override
	public boolean supportsOpaque() {
		// The OpaqueSortable overload below is implemented with the same algorithm, so true is
		// returned unconditionally.
		return true;
	}

	@Override
	public void sort(final byte[] xs, final int off, final int len) {
		// Holds two ints per pending range. Its size, taken from floorLog2 of the length plus room
		// for two more ranges, relies on the smaller part of each split being popped first, which
		// keeps the number of pending ranges logarithmic in len. Math.max keeps a negative len
		// from reaching floorLog2.
		final int[] stack = new int[2 * (2 + MathTrait.floorLog2(Math.max(0, len)))];
		int top = 0;
		stack[top++] = off;
		stack[top++] = len;
		// Each iteration pops one range; the loop ends once every pushed range has been either
		// handed off or split.
		while (top > 0) {
			int init = stack[top - 2];
			int n = stack[top - 1];
			top -= 2;
			// Ranges below minSize end here, sorted by smallSorter when it is present. Because of
			// the floor of 2, this also absorbs the empty parts pushed after a split.
			if (n < minSize) {
				if (smallSorter != null) smallSorter.sort(xs, init, n);
				continue;
			}
			// The chosen pivot is moved to init so that it stays in place during the scans and can
			// be compared by index; it rejoins the other equal keys in the block moves.
			int p = pivotSelection.pivot(xs, init, init + n);
			CollectionTrait.swap(xs, init, p);
			// Keys equal to the pivot are parked at both ends and moved to the middle afterwards
			int a = init + 1;
			int b = a;
			int c = init + n - 1;
			int d = c;
			// Invariant while scanning: [init, a) holds pivot-equal keys, [a, b) keys before the
			// pivot, (c, d] keys after it and (d, init + n) pivot-equal keys, while [b, c] is
			// still unread.
			while (true) {
				int t;
				// Advances b over keys not after the pivot. An equal key is swapped down to a,
				// growing the left equal block, and the key that lands at b came from [a, b), so
				// the invariant still holds.
				while (b <= c && (t = Sorter.Trait.compare(xs, init, b)) >= 0) {
					if (t == 0) CollectionTrait.swap(xs, a++, b);
					b++;
				}
				// Mirror of the left scan: c retreats over keys not before the pivot, and equal
				// ones are swapped up to d, growing the right equal block.
				while (b <= c && (t = Sorter.Trait.compare(xs, init, c)) <= 0) {
					if (t == 0) CollectionTrait.swap(xs, c, d--);
					c--;
				}
				// The scans have crossed, so no key is left unread. Example: [3, 1, 3, 5, 3] with
				// the first 3 as pivot ends with a = 2, b = 3, c = 2, d = 3. That gives n1 = 1 and
				// n2 = 1, so only the 1 and the 5 are pushed and the three 3s are already in
				// place.
				if (c < b) {
					// The two block moves bring both equal blocks to the middle. This leaves the
					// n1 smaller keys at [init, init + n1) and the n2 larger keys in the last n2
					// slots, which is exactly what the pushes below record.
					Sorter.Trait.vecswap(xs, init, a, b);
					Sorter.Trait.vecswap(xs, b, d + 1, init + n);
					int n1 = b - a;
					int n2 = d - c;
					// The smaller part goes on top so it is sorted first, which bounds the stack
					int i1 = n1 >= n2 ? 0 : 1;
					// On a tie (n1 == n2) the left part sits below, so the right part is popped
					// first.
					stack[top + 2 * i1] = init;
					stack[top + 2 * i1 + 1] = n1;
					stack[top + 2 * (1 - i1)] = init + n - n2;
					stack[top + 2 * (1 - i1) + 1] = n2;
					top += 4;
					break;
				}
				// Both scans stopped on a misplaced key: b on one ordered after the pivot, c on
				// one ordered before it. Swapping the two lets both scans continue.
				CollectionTrait.swap(xs, b, c);
				b++;
				c--;
			}
		}
	}

	@Override
	public void sort(char[] xs, int off, int len) {
		// Same partitioning as the byte overload, on char values; comparisons go through the char
		// overload of Sorter.Trait.compare.
		int[] stack = new int[2 * (2 + MathTrait.floorLog2(Math.max(0, len)))];
		int top = 0;
		stack[top++] = off;
		stack[top++] = len;
		while (top > 0) {
			int init = stack[top - 2];
			int n = stack[top - 1];
			top -= 2;
			if (n < minSize) {
				if (smallSorter != null) smallSorter.sort(xs, init, n);
				continue;
			}
			int p = pivotSelection.pivot(xs, init, init + n);
			CollectionTrait.swap(xs, init, p);
			int a = init + 1;
			int b = a;
			int c = init + n - 1;
			int d = c;
			while (true) {
				int t;
				while (b <= c && (t = Sorter.Trait.compare(xs, init, b)) >= 0) {
					if (t == 0) CollectionTrait.swap(xs, a++, b);
					b++;
				}
				while (b <= c && (t = Sorter.Trait.compare(xs, init, c)) <= 0) {
					if (t == 0) CollectionTrait.swap(xs, c, d--);
					c--;
				}
				if (c < b) {
					Sorter.Trait.vecswap(xs, init, a, b);
					Sorter.Trait.vecswap(xs, b, d + 1, init + n);
					int n1 = b - a;
					int n2 = d - c;
					int i1 = n1 >= n2 ? 0 : 1;
					stack[top + 2 * i1] = init;
					stack[top + 2 * i1 + 1] = n1;
					stack[top + 2 * (1 - i1)] = init + n - n2;
					stack[top + 2 * (1 - i1) + 1] = n2;
					top += 4;
					break;
				}
				CollectionTrait.swap(xs, b, c);
				b++;
				c--;
			}
		}
	}

	@Override
	public void sort(short[] xs, int off, int len) {
		// Identical algorithm for short values; see the byte overload for the scan invariants and
		// the push order.
		int[] stack = new int[2 * (2 + MathTrait.floorLog2(Math.max(0, len)))];
		int top = 0;
		stack[top++] = off;
		stack[top++] = len;
		while (top > 0) {
			int init = stack[top - 2];
			int n = stack[top - 1];
			top -= 2;
			if (n < minSize) {
				if (smallSorter != null) smallSorter.sort(xs, init, n);
				continue;
			}
			int p = pivotSelection.pivot(xs, init, init + n);
			CollectionTrait.swap(xs, init, p);
			int a = init + 1;
			int b = a;
			int c = init + n - 1;
			int d = c;
			while (true) {
				int t;
				while (b <= c && (t = Sorter.Trait.compare(xs, init, b)) >= 0) {
					if (t == 0) CollectionTrait.swap(xs, a++, b);
					b++;
				}
				while (b <= c && (t = Sorter.Trait.compare(xs, init, c)) <= 0) {
					if (t == 0) CollectionTrait.swap(xs, c, d--);
					c--;
				}
				if (c < b) {
					Sorter.Trait.vecswap(xs, init, a, b);
					Sorter.Trait.vecswap(xs, b, d + 1, init + n);
					int n1 = b - a;
					int n2 = d - c;
					int i1 = n1 >= n2 ? 0 : 1;
					stack[top + 2 * i1] = init;
					stack[top + 2 * i1 + 1] = n1;
					stack[top + 2 * (1 - i1)] = init + n - n2;
					stack[top + 2 * (1 - i1) + 1] = n2;
					top += 4;
					break;
				}
				CollectionTrait.swap(xs, b, c);
				b++;
				c--;
			}
		}
	}

	@Override
	public void sort(int[] xs, int off, int len) {
		// int variant of the same loop. The stack is also an int[] here but holds positions and
		// lengths, not keys.
		int[] stack = new int[2 * (2 + MathTrait.floorLog2(Math.max(0, len)))];
		int top = 0;
		stack[top++] = off;
		stack[top++] = len;
		while (top > 0) {
			int init = stack[top - 2];
			int n = stack[top - 1];
			top -= 2;
			if (n < minSize) {
				if (smallSorter != null) smallSorter.sort(xs, init, n);
				continue;
			}
			int p = pivotSelection.pivot(xs, init, init + n);
			CollectionTrait.swap(xs, init, p);
			int a = init + 1;
			int b = a;
			int c = init + n - 1;
			int d = c;
			while (true) {
				int t;
				while (b <= c && (t = Sorter.Trait.compare(xs, init, b)) >= 0) {
					if (t == 0) CollectionTrait.swap(xs, a++, b);
					b++;
				}
				while (b <= c && (t = Sorter.Trait.compare(xs, init, c)) <= 0) {
					if (t == 0) CollectionTrait.swap(xs, c, d--);
					c--;
				}
				if (c < b) {
					Sorter.Trait.vecswap(xs, init, a, b);
					Sorter.Trait.vecswap(xs, b, d + 1, init + n);
					int n1 = b - a;
					int n2 = d - c;
					int i1 = n1 >= n2 ? 0 : 1;
					stack[top + 2 * i1] = init;
					stack[top + 2 * i1 + 1] = n1;
					stack[top + 2 * (1 - i1)] = init + n - n2;
					stack[top + 2 * (1 - i1) + 1] = n2;
					top += 4;
					break;
				}
				CollectionTrait.swap(xs, b, c);
				b++;
				c--;
			}
		}
	}

	@Override
	public void sort(long[] xs, int off, int len) {
		// long variant; only the key type differs, and the stack and all bookkeeping stay ints as
		// in every overload.
		int[] stack = new int[2 * (2 + MathTrait.floorLog2(Math.max(0, len)))];
		int top = 0;
		stack[top++] = off;
		stack[top++] = len;
		while (top > 0) {
			int init = stack[top - 2];
			int n = stack[top - 1];
			top -= 2;
			if (n < minSize) {
				if (smallSorter != null) smallSorter.sort(xs, init, n);
				continue;
			}
			int p = pivotSelection.pivot(xs, init, init + n);
			CollectionTrait.swap(xs, init, p);
			int a = init + 1;
			int b = a;
			int c = init + n - 1;
			int d = c;
			while (true) {
				int t;
				while (b <= c && (t = Sorter.Trait.compare(xs, init, b)) >= 0) {
					if (t == 0) CollectionTrait.swap(xs, a++, b);
					b++;
				}
				while (b <= c && (t = Sorter.Trait.compare(xs, init, c)) <= 0) {
					if (t == 0) CollectionTrait.swap(xs, c, d--);
					c--;
				}
				if (c < b) {
					Sorter.Trait.vecswap(xs, init, a, b);
					Sorter.Trait.vecswap(xs, b, d + 1, init + n);
					int n1 = b - a;
					int n2 = d - c;
					int i1 = n1 >= n2 ? 0 : 1;
					stack[top + 2 * i1] = init;
					stack[top + 2 * i1 + 1] = n1;
					stack[top + 2 * (1 - i1)] = init + n - n2;
					stack[top + 2 * (1 - i1) + 1] = n2;
					top += 4;
					break;
				}
				CollectionTrait.swap(xs, b, c);
				b++;
				c--;
			}
		}
	}

	@Override
	public void sort(float[] xs, int off, int len) {
		// float variant. The three-way grouping follows only the sign returned by
		// Sorter.Trait.compare for float arrays.
		int[] stack = new int[2 * (2 + MathTrait.floorLog2(Math.max(0, len)))];
		int top = 0;
		stack[top++] = off;
		stack[top++] = len;
		while (top > 0) {
			int init = stack[top - 2];
			int n = stack[top - 1];
			top -= 2;
			if (n < minSize) {
				if (smallSorter != null) smallSorter.sort(xs, init, n);
				continue;
			}
			int p = pivotSelection.pivot(xs, init, init + n);
			CollectionTrait.swap(xs, init, p);
			int a = init + 1;
			int b = a;
			int c = init + n - 1;
			int d = c;
			while (true) {
				int t;
				while (b <= c && (t = Sorter.Trait.compare(xs, init, b)) >= 0) {
					if (t == 0) CollectionTrait.swap(xs, a++, b);
					b++;
				}
				while (b <= c && (t = Sorter.Trait.compare(xs, init, c)) <= 0) {
					if (t == 0) CollectionTrait.swap(xs, c, d--);
					c--;
				}
				if (c < b) {
					Sorter.Trait.vecswap(xs, init, a, b);
					Sorter.Trait.vecswap(xs, b, d + 1, init + n);
					int n1 = b - a;
					int n2 = d - c;
					int i1 = n1 >= n2 ? 0 : 1;
					stack[top + 2 * i1] = init;
					stack[top + 2 * i1 + 1] = n1;
					stack[top + 2 * (1 - i1)] = init + n - n2;
					stack[top + 2 * (1 - i1) + 1] = n2;
					top += 4;
					break;
				}
				CollectionTrait.swap(xs, b, c);
				b++;
				c--;
			}
		}
	}

	@Override
	public void sort(double[] xs, int off, int len) {
		// double variant with the same structure; where a key lands depends only on the sign of
		// its comparison with the pivot.
		int[] stack = new int[2 * (2 + MathTrait.floorLog2(Math.max(0, len)))];
		int top = 0;
		stack[top++] = off;
		stack[top++] = len;
		while (top > 0) {
			int init = stack[top - 2];
			int n = stack[top - 1];
			top -= 2;
			if (n < minSize) {
				if (smallSorter != null) smallSorter.sort(xs, init, n);
				continue;
			}
			int p = pivotSelection.pivot(xs, init, init + n);
			CollectionTrait.swap(xs, init, p);
			int a = init + 1;
			int b = a;
			int c = init + n - 1;
			int d = c;
			while (true) {
				int t;
				while (b <= c && (t = Sorter.Trait.compare(xs, init, b)) >= 0) {
					if (t == 0) CollectionTrait.swap(xs, a++, b);
					b++;
				}
				while (b <= c && (t = Sorter.Trait.compare(xs, init, c)) <= 0) {
					if (t == 0) CollectionTrait.swap(xs, c, d--);
					c--;
				}
				if (c < b) {
					Sorter.Trait.vecswap(xs, init, a, b);
					Sorter.Trait.vecswap(xs, b, d + 1, init + n);
					int n1 = b - a;
					int n2 = d - c;
					int i1 = n1 >= n2 ? 0 : 1;
					stack[top + 2 * i1] = init;
					stack[top + 2 * i1 + 1] = n1;
					stack[top + 2 * (1 - i1)] = init + n - n2;
					stack[top + 2 * (1 - i1) + 1] = n2;
					top += 4;
					break;
				}
				CollectionTrait.swap(xs, b, c);
				b++;
				c--;
			}
		}
	}

	@Override
	public <T extends Comparable<T>> void sort(T[] xs, int off, int len) {
		// Object array of Comparable keys, where the keys' own comparison decides each step.
		// Objects that compare equal to the pivot stay grouped in the middle block without further
		// sorting.
		int[] stack = new int[2 * (2 + MathTrait.floorLog2(Math.max(0, len)))];
		int top = 0;
		stack[top++] = off;
		stack[top++] = len;
		while (top > 0) {
			int init = stack[top - 2];
			int n = stack[top - 1];
			top -= 2;
			if (n < minSize) {
				if (smallSorter != null) smallSorter.sort(xs, init, n);
				continue;
			}
			int p = pivotSelection.pivot(xs, init, init + n);
			CollectionTrait.swap(xs, init, p);
			int a = init + 1;
			int b = a;
			int c = init + n - 1;
			int d = c;
			while (true) {
				int t;
				while (b <= c && (t = Sorter.Trait.compare(xs, init, b)) >= 0) {
					if (t == 0) CollectionTrait.swap(xs, a++, b);
					b++;
				}
				while (b <= c && (t = Sorter.Trait.compare(xs, init, c)) <= 0) {
					if (t == 0) CollectionTrait.swap(xs, c, d--);
					c--;
				}
				if (c < b) {
					Sorter.Trait.vecswap(xs, init, a, b);
					Sorter.Trait.vecswap(xs, b, d + 1, init + n);
					int n1 = b - a;
					int n2 = d - c;
					int i1 = n1 >= n2 ? 0 : 1;
					stack[top + 2 * i1] = init;
					stack[top + 2 * i1 + 1] = n1;
					stack[top + 2 * (1 - i1)] = init + n - n2;
					stack[top + 2 * (1 - i1) + 1] = n2;
					top += 4;
					break;
				}
				CollectionTrait.swap(xs, b, c);
				b++;
				c--;
			}
		}
	}

	@Override
	public <T extends Comparable<T>> void sort(List<T> xs, int off, int len) {
		// List counterpart of the Comparable array overload; off and len address list positions,
		// and every read and swap goes through list indices.
		int[] stack = new int[2 * (2 + MathTrait.floorLog2(Math.max(0, len)))];
		int top = 0;
		stack[top++] = off;
		stack[top++] = len;
		while (top > 0) {
			int init = stack[top - 2];
			int n = stack[top - 1];
			top -= 2;
			if (n < minSize) {
				if (smallSorter != null) smallSorter.sort(xs, init, n);
				continue;
			}
			int p = pivotSelection.pivot(xs, init, init + n);
			CollectionTrait.swap(xs, init, p);
			int a = init + 1;
			int b = a;
			int c = init + n - 1;
			int d = c;
			while (true) {
				int t;
				while (b <= c && (t = Sorter.Trait.compare(xs, init, b)) >= 0) {
					if (t == 0) CollectionTrait.swap(xs, a++, b);
					b++;
				}
				while (b <= c && (t = Sorter.Trait.compare(xs, init, c)) <= 0) {
					if (t == 0) CollectionTrait.swap(xs, c, d--);
					c--;
				}
				if (c < b) {
					Sorter.Trait.vecswap(xs, init, a, b);
					Sorter.Trait.vecswap(xs, b, d + 1, init + n);
					int n1 = b - a;
					int n2 = d - c;
					int i1 = n1 >= n2 ? 0 : 1;
					stack[top + 2 * i1] = init;
					stack[top + 2 * i1 + 1] = n1;
					stack[top + 2 * (1 - i1)] = init + n - n2;
					stack[top + 2 * (1 - i1) + 1] = n2;
					top += 4;
					break;
				}
				CollectionTrait.swap(xs, b, c);
				b++;
				c--;
			}
		}
	}

	@Override
	public <T> void sort(Comparator<? super T> cmp, T[] xs, int off, int len) {
		// Comparator overload: cmp is passed to pivot selection, to both scans and to the small
		// sorter, so every ordering decision in this sort uses it.
		int[] stack = new int[2 * (2 + MathTrait.floorLog2(Math.max(0, len)))];
		int top = 0;
		stack[top++] = off;
		stack[top++] = len;
		while (top > 0) {
			int init = stack[top - 2];
			int n = stack[top - 1];
			top -= 2;
			if (n < minSize) {
				if (smallSorter != null) smallSorter.sort(cmp, xs, init, n);
				continue;
			}
			int p = pivotSelection.pivot(cmp, xs, init, init + n);
			CollectionTrait.swap(xs, init, p);
			int a = init + 1;
			int b = a;
			int c = init + n - 1;
			int d = c;
			while (true) {
				int t;
				while (b <= c && (t = Sorter.Trait.compare(cmp, xs, init, b)) >= 0) {
					if (t == 0) CollectionTrait.swap(xs, a++, b);
					b++;
				}
				while (b <= c && (t = Sorter.Trait.compare(cmp, xs, init, c)) <= 0) {
					if (t == 0) CollectionTrait.swap(xs, c, d--);
					c--;
				}
				if (c < b) {
					Sorter.Trait.vecswap(xs, init, a, b);
					Sorter.Trait.vecswap(xs, b, d + 1, init + n);
					int n1 = b - a;
					int n2 = d - c;
					int i1 = n1 >= n2 ? 0 : 1;
					stack[top + 2 * i1] = init;
					stack[top + 2 * i1 + 1] = n1;
					stack[top + 2 * (1 - i1)] = init + n - n2;
					stack[top + 2 * (1 - i1) + 1] = n2;
					top += 4;
					break;
				}
				CollectionTrait.swap(xs, b, c);
				b++;
				c--;
			}
		}
	}

	@Override
	public <T> void sort(Comparator<? super T> cmp, List<T> xs, int off, int len) {
		// List form of the comparator overload; the same cmp drives pivot choice, the scans and
		// the small-range sorter.
		int[] stack = new int[2 * (2 + MathTrait.floorLog2(Math.max(0, len)))];
		int top = 0;
		stack[top++] = off;
		stack[top++] = len;
		while (top > 0) {
			int init = stack[top - 2];
			int n = stack[top - 1];
			top -= 2;
			if (n < minSize) {
				if (smallSorter != null) smallSorter.sort(cmp, xs, init, n);
				continue;
			}
			int p = pivotSelection.pivot(cmp, xs, init, init + n);
			CollectionTrait.swap(xs, init, p);
			int a = init + 1;
			int b = a;
			int c = init + n - 1;
			int d = c;
			while (true) {
				int t;
				while (b <= c && (t = Sorter.Trait.compare(cmp, xs, init, b)) >= 0) {
					if (t == 0) CollectionTrait.swap(xs, a++, b);
					b++;
				}
				while (b <= c && (t = Sorter.Trait.compare(cmp, xs, init, c)) <= 0) {
					if (t == 0) CollectionTrait.swap(xs, c, d--);
					c--;
				}
				if (c < b) {
					Sorter.Trait.vecswap(xs, init, a, b);
					Sorter.Trait.vecswap(xs, b, d + 1, init + n);
					int n1 = b - a;
					int n2 = d - c;
					int i1 = n1 >= n2 ? 0 : 1;
					stack[top + 2 * i1] = init;
					stack[top + 2 * i1 + 1] = n1;
					stack[top + 2 * (1 - i1)] = init + n - n2;
					stack[top + 2 * (1 - i1) + 1] = n2;
					top += 4;
					break;
				}
				CollectionTrait.swap(xs, b, c);
				b++;
				c--;
			}
		}
	}

	@Override
	public void sort(OpaqueSortable xs, int off, int len) {
		// OpaqueSortable overload, whose support supportsOpaque reports. Comparisons and swaps are
		// made by index on the OpaqueSortable through the same helpers as the other overloads.
		int[] stack = new int[2 * (2 + MathTrait.floorLog2(Math.max(0, len)))];
		int top = 0;
		stack[top++] = off;
		stack[top++] = len;
		while (top > 0) {
			int init = stack[top - 2];
			int n = stack[top - 1];
			top -= 2;
			if (n < minSize) {
				if (smallSorter != null) smallSorter.sort(xs, init, n);
				continue;
			}
			int p = pivotSelection.pivot(xs, init, init + n);
			CollectionTrait.swap(xs, init, p);
			int a = init + 1;
			int b = a;
			int c = init + n - 1;
			int d = c;
			while (true) {
				int t;
				while (b <= c && (t = Sorter.Trait.compare(xs, init, b)) >= 0) {
					if (t == 0) CollectionTrait.swap(xs, a++, b);
					b++;
				}
				while (b <= c && (t = Sorter.Trait.compare(xs, init, c)) <= 0) {
					if (t == 0) CollectionTrait.swap(xs, c, d--);
					c--;
				}
				if (c < b) {
					Sorter.Trait.vecswap(xs, init, a, b);
					Sorter.Trait.vecswap(xs, b, d + 1, init + n);
					int n1 = b - a;
					int n2 = d - c;
					int i1 = n1 >= n2 ? 0 : 1;
					stack[top + 2 * i1] = init;
					stack[top + 2 * i1 + 1] = n1;
					stack[top + 2 * (1 - i1)] = init + n - n2;
					stack[top + 2 * (1 - i1) + 1] = n2;
					top += 4;
					break;
				}
				CollectionTrait.swap(xs, b, c);
				b++;
				c--;
			}
		}
	}
}
