/*
 * Sorts a range of an array, a list or an opaque sortable in place with an iterative quicksort,
 * repeating one loop for each element type. Each sort call keeps (offset, length) pairs on a small
 * int stack. It pops a pair and hands a range shorter than minSize to smallSorter, or drops it
 * when there is none. Otherwise it asks pivotSelection for a pivot index, swaps that element to
 * the front and partitions around it. The two parts are pushed with the smaller one on top, so it
 * is popped first, and the two presets at the end combine these settings.
 */
package galtavo.util;

import java.util.Comparator;
import java.util.List;

import galtavo.lang.MathTrait;

// Iterative quicksort: the pivot is moved to the front, the range is partitioned in place, and the
// smaller part is pushed last on an explicit stack so that it is processed first.
public class IP2Quicksort extends Sorter.Skeleton {
	/**
	 * Ranges shorter than this are not partitioned. The constructor raises it to at least 2, so
	 * partitioning only ever sees two or more elements.
	 */
	protected final int minSize;
	/**
	 * Sorts ranges shorter than minSize and may be null, in which case those ranges are left as
	 * they are.
	 */
	protected final Sorter smallSorter;
	/**
	 * Returns a pivot index for a range given as an inclusive start and an exclusive end. The
	 * chosen element is then swapped into the range's first slot before partitioning.
	 */
	protected final Pivot pivotSelection;
	
	public IP2Quicksort(int minSize, Sorter smallSorter, Pivot pivotSelection) {
		// Example: a minSize of 0 or 1 becomes 2, which PURE relies on.
		this.minSize = Math.max(2, minSize);
		this.smallSorter = smallSorter;
		this.pivotSelection = pivotSelection;
	}
	
	public String toString() {
		return "IP2Quicksort[min size: "+minSize
				+", small sorter: "+smallSorter
				+", pivot selection: "+pivotSelection+"]";
	}
	
	/**
	 * Returns true because the OpaqueSortable overload is implemented here.
	 */
	public boolean supportsOpaque() { return true; }
	
	public void sort(byte[] xs, int off, int len) {
		// Holds 2 + floorLog2(len) pairs of (offset, length). Since the smaller part of each split
		// is popped first, each extra pair on the stack sits above a range at most half the size
		// of the one below it. Example: len 1000 gives floorLog2 9, so 11 pairs or 22 ints.
		int[] stack = new int[2*(2+MathTrait.floorLog2(Math.max(0, len)))];
		stack[0] = off;
		stack[1] = len;
		// top counts the used ints and is always even. The loop ends once every pushed range has
		// been either partitioned, handed to smallSorter or dropped.
		int top = 2;
		while(top > 0) {
			int init = stack[top-2];
			int n = stack[top-1];
			top -= 2;
			// With PURE, smallSorter is null and minSize is 2, so only ranges of 0 or 1 elements
			// are dropped, and those are already in order.
			if(n < minSize) {
				if(smallSorter != null) smallSorter.sort(xs, init, n);
				continue;
			}
			// The end index passed is exclusive, so the range covered is [init, init+n).
			int p = pivotSelection.pivot(xs, init, init+n);
			CollectionTrait.swap(xs, init, p);
			// a scans upward from the pivot and b scans downward from one past the end. xs[init]
			// holds the pivot for the whole partition.
			int a = init, b = init + n;
			// The first inner scan moves a past elements smaller than the pivot, bounded by b. The
			// second moves b down past larger elements without a bound, because the pivot at init
			// compares equal to itself and stops it. Both scans stop on elements equal to the
			// pivot, so equal keys are swapped and spread over both sides rather than collecting
			// in one.
			while(true) {
				while(++a < b && Sorter.Trait.compare(xs, init, a) > 0);
				while(Sorter.Trait.compare(xs, init, --b) < 0);
				// Once the pointers cross, everything in (init, b] is no greater than the pivot
				// and everything from a onward is no smaller. Swapping the pivot into b puts it in
				// its final place. Before they cross, the pair at a and b is out of place, so it
				// is exchanged and scanning resumes.
				if(b < a) {
					CollectionTrait.swap(xs, init, b);
					// Example: n = 10 and b - init = 7 give a left part of 7 at init and a right
					// part of 2 starting at b+1. The pivot at b belongs to neither part.
					int n1 = b - init;
					int n2 = n - n1 - 1;
					// i1 is 0 when the left part is at least as large as the right. The left part
					// then goes in the lower slot and the right part on top; on a tie the right
					// part is popped first.
					int i1 = n1 >= n2 ? 0 : 1;
					stack[top +2*i1   ] = init;
					stack[top +2*i1 +1] = n1;
					stack[top +2*(1-i1)   ] = b+1;
					stack[top +2*(1-i1) +1] = n2;
					// The stack grows by one pair per partition, because the two ints freed by the
					// pop are reused.
					top += 4;
					break;
				} else CollectionTrait.swap(xs, a, b);
			}
		}
	}
	/**
	 * Same steps as the byte version, applied to char elements.
	 */
	public void sort(char[] xs, int off, int len) {
		int[] stack = new int[2*(2+MathTrait.floorLog2(Math.max(0, len)))];
		stack[0] = off;
		stack[1] = len;
		int top = 2;
		while(top > 0) {
			int init = stack[top-2];
			int n = stack[top-1];
			top -= 2;
			if(n < minSize) {
				if(smallSorter != null) smallSorter.sort(xs, init, n);
				continue;
			}
			int p = pivotSelection.pivot(xs, init, init+n);
			CollectionTrait.swap(xs, init, p);
			int a = init, b = init + n;
			while(true) {
				while(++a < b && Sorter.Trait.compare(xs, init, a) > 0);
				while(Sorter.Trait.compare(xs, init, --b) < 0);
				if(b < a) {
					CollectionTrait.swap(xs, init, b);
					int n1 = b - init;
					int n2 = n - n1 - 1;
					int i1 = n1 >= n2 ? 0 : 1;
					stack[top +2*i1   ] = init;
					stack[top +2*i1 +1] = n1;
					stack[top +2*(1-i1)   ] = b+1;
					stack[top +2*(1-i1) +1] = n2;
					top += 4;
					break;
				} else CollectionTrait.swap(xs, a, b);
			}
		}
	}
	/**
	 * Same steps as the byte version, applied to short elements.
	 */
	public void sort(short[] xs, int off, int len) {
		int[] stack = new int[2*(2+MathTrait.floorLog2(Math.max(0, len)))];
		stack[0] = off;
		stack[1] = len;
		int top = 2;
		while(top > 0) {
			int init = stack[top-2];
			int n = stack[top-1];
			top -= 2;
			if(n < minSize) {
				if(smallSorter != null) smallSorter.sort(xs, init, n);
				continue;
			}
			int p = pivotSelection.pivot(xs, init, init+n);
			CollectionTrait.swap(xs, init, p);
			int a = init, b = init + n;
			while(true) {
				while(++a < b && Sorter.Trait.compare(xs, init, a) > 0);
				while(Sorter.Trait.compare(xs, init, --b) < 0);
				if(b < a) {
					CollectionTrait.swap(xs, init, b);
					int n1 = b - init;
					int n2 = n - n1 - 1;
					int i1 = n1 >= n2 ? 0 : 1;
					stack[top +2*i1   ] = init;
					stack[top +2*i1 +1] = n1;
					stack[top +2*(1-i1)   ] = b+1;
					stack[top +2*(1-i1) +1] = n2;
					top += 4;
					break;
				} else CollectionTrait.swap(xs, a, b);
			}
		}
	}
	/**
	 * Same steps as the byte version, applied to int elements.
	 */
	public void sort(int[] xs, int off, int len) {
		int[] stack = new int[2*(2+MathTrait.floorLog2(Math.max(0, len)))];
		stack[0] = off;
		stack[1] = len;
		int top = 2;
		while(top > 0) {
			int init = stack[top-2];
			int n = stack[top-1];
			top -= 2;
			if(n < minSize) {
				if(smallSorter != null) smallSorter.sort(xs, init, n);
				continue;
			}
			int p = pivotSelection.pivot(xs, init, init+n);
			CollectionTrait.swap(xs, init, p);
			int a = init, b = init + n;
			while(true) {
				while(++a < b && Sorter.Trait.compare(xs, init, a) > 0);
				while(Sorter.Trait.compare(xs, init, --b) < 0);
				if(b < a) {
					CollectionTrait.swap(xs, init, b);
					int n1 = b - init;
					int n2 = n - n1 - 1;
					int i1 = n1 >= n2 ? 0 : 1;
					stack[top +2*i1   ] = init;
					stack[top +2*i1 +1] = n1;
					stack[top +2*(1-i1)   ] = b+1;
					stack[top +2*(1-i1) +1] = n2;
					top += 4;
					break;
				} else CollectionTrait.swap(xs, a, b);
			}
		}
	}
	/**
	 * Same steps as the byte version, applied to long elements.
	 */
	public void sort(long[] xs, int off, int len) {
		int[] stack = new int[2*(2+MathTrait.floorLog2(Math.max(0, len)))];
		stack[0] = off;
		stack[1] = len;
		int top = 2;
		while(top > 0) {
			int init = stack[top-2];
			int n = stack[top-1];
			top -= 2;
			if(n < minSize) {
				if(smallSorter != null) smallSorter.sort(xs, init, n);
				continue;
			}
			int p = pivotSelection.pivot(xs, init, init+n);
			CollectionTrait.swap(xs, init, p);
			int a = init, b = init + n;
			while(true) {
				while(++a < b && Sorter.Trait.compare(xs, init, a) > 0);
				while(Sorter.Trait.compare(xs, init, --b) < 0);
				if(b < a) {
					CollectionTrait.swap(xs, init, b);
					int n1 = b - init;
					int n2 = n - n1 - 1;
					int i1 = n1 >= n2 ? 0 : 1;
					stack[top +2*i1   ] = init;
					stack[top +2*i1 +1] = n1;
					stack[top +2*(1-i1)   ] = b+1;
					stack[top +2*(1-i1) +1] = n2;
					top += 4;
					break;
				} else CollectionTrait.swap(xs, a, b);
			}
		}
	}
	/**
	 * Same steps as the byte version, applied to float elements, with ordering taken from
	 * Sorter.Trait.compare.
	 */
	public void sort(float[] xs, int off, int len) {
		int[] stack = new int[2*(2+MathTrait.floorLog2(Math.max(0, len)))];
		stack[0] = off;
		stack[1] = len;
		int top = 2;
		while(top > 0) {
			int init = stack[top-2];
			int n = stack[top-1];
			top -= 2;
			if(n < minSize) {
				if(smallSorter != null) smallSorter.sort(xs, init, n);
				continue;
			}
			int p = pivotSelection.pivot(xs, init, init+n);
			CollectionTrait.swap(xs, init, p);
			int a = init, b = init + n;
			while(true) {
				while(++a < b && Sorter.Trait.compare(xs, init, a) > 0);
				while(Sorter.Trait.compare(xs, init, --b) < 0);
				if(b < a) {
					CollectionTrait.swap(xs, init, b);
					int n1 = b - init;
					int n2 = n - n1 - 1;
					int i1 = n1 >= n2 ? 0 : 1;
					stack[top +2*i1   ] = init;
					stack[top +2*i1 +1] = n1;
					stack[top +2*(1-i1)   ] = b+1;
					stack[top +2*(1-i1) +1] = n2;
					top += 4;
					break;
				} else CollectionTrait.swap(xs, a, b);
			}
		}
	}
	/**
	 * Same steps as the byte version, applied to double elements, with ordering taken from
	 * Sorter.Trait.compare.
	 */
	public void sort(double[] xs, int off, int len) {
		int[] stack = new int[2*(2+MathTrait.floorLog2(Math.max(0, len)))];
		stack[0] = off;
		stack[1] = len;
		int top = 2;
		while(top > 0) {
			int init = stack[top-2];
			int n = stack[top-1];
			top -= 2;
			if(n < minSize) {
				if(smallSorter != null) smallSorter.sort(xs, init, n);
				continue;
			}
			int p = pivotSelection.pivot(xs, init, init+n);
			CollectionTrait.swap(xs, init, p);
			int a = init, b = init + n;
			while(true) {
				while(++a < b && Sorter.Trait.compare(xs, init, a) > 0);
				while(Sorter.Trait.compare(xs, init, --b) < 0);
				if(b < a) {
					CollectionTrait.swap(xs, init, b);
					int n1 = b - init;
					int n2 = n - n1 - 1;
					int i1 = n1 >= n2 ? 0 : 1;
					stack[top +2*i1   ] = init;
					stack[top +2*i1 +1] = n1;
					stack[top +2*(1-i1)   ] = b+1;
					stack[top +2*(1-i1) +1] = n2;
					top += 4;
					break;
				} else CollectionTrait.swap(xs, a, b);
			}
		}
	}
	/**
	 * Same steps on a Comparable array. The unbounded downward scan relies on an element compared
	 * with itself giving 0.
	 */
	public <T extends Comparable<T>> void sort(T[] xs, int off, int len) {
		int[] stack = new int[2*(2+MathTrait.floorLog2(Math.max(0, len)))];
		stack[0] = off;
		stack[1] = len;
		int top = 2;
		while(top > 0) {
			int init = stack[top-2];
			int n = stack[top-1];
			top -= 2;
			if(n < minSize) {
				if(smallSorter != null) smallSorter.sort(xs, init, n);
				continue;
			}
			int p = pivotSelection.pivot(xs, init, init+n);
			CollectionTrait.swap(xs, init, p);
			int a = init, b = init + n;
			while(true) {
				while(++a < b && Sorter.Trait.compare(xs, init, a) > 0);
				while(Sorter.Trait.compare(xs, init, --b) < 0);
				if(b < a) {
					CollectionTrait.swap(xs, init, b);
					int n1 = b - init;
					int n2 = n - n1 - 1;
					int i1 = n1 >= n2 ? 0 : 1;
					stack[top +2*i1   ] = init;
					stack[top +2*i1 +1] = n1;
					stack[top +2*(1-i1)   ] = b+1;
					stack[top +2*(1-i1) +1] = n2;
					top += 4;
					break;
				} else CollectionTrait.swap(xs, a, b);
			}
		}
	}
	/**
	 * Same steps on the list range [off, off+len), using the Comparable ordering of its elements.
	 */
	public <T extends Comparable<T>> void sort(List<T> xs, int off, int len) {
		int[] stack = new int[2*(2+MathTrait.floorLog2(Math.max(0, len)))];
		stack[0] = off;
		stack[1] = len;
		int top = 2;
		while(top > 0) {
			int init = stack[top-2];
			int n = stack[top-1];
			top -= 2;
			if(n < minSize) {
				if(smallSorter != null) smallSorter.sort(xs, init, n);
				continue;
			}
			int p = pivotSelection.pivot(xs, init, init+n);
			CollectionTrait.swap(xs, init, p);
			int a = init, b = init + n;
			while(true) {
				while(++a < b && Sorter.Trait.compare(xs, init, a) > 0);
				while(Sorter.Trait.compare(xs, init, --b) < 0);
				if(b < a) {
					CollectionTrait.swap(xs, init, b);
					int n1 = b - init;
					int n2 = n - n1 - 1;
					int i1 = n1 >= n2 ? 0 : 1;
					stack[top +2*i1   ] = init;
					stack[top +2*i1 +1] = n1;
					stack[top +2*(1-i1)   ] = b+1;
					stack[top +2*(1-i1) +1] = n2;
					top += 4;
					break;
				} else CollectionTrait.swap(xs, a, b);
			}
		}
	}
	/**
	 * cmp is passed to the pivot choice, to every comparison and to the small sorter, so one
	 * ordering governs all three. The downward scan needs cmp to return 0 for an element compared
	 * with itself.
	 */
	public <T> void sort(Comparator<? super T> cmp, T[] xs, int off, int len) {
		int[] stack = new int[2*(2+MathTrait.floorLog2(Math.max(0, len)))];
		stack[0] = off;
		stack[1] = len;
		int top = 2;
		while(top > 0) {
			int init = stack[top-2];
			int n = stack[top-1];
			top -= 2;
			if(n < minSize) {
				if(smallSorter != null) smallSorter.sort(cmp, xs, init, n);
				continue;
			}
			int p = pivotSelection.pivot(cmp, xs, init, init+n);
			CollectionTrait.swap(xs, init, p);
			int a = init, b = init + n;
			while(true) {
				while(++a < b && Sorter.Trait.compare(cmp, xs, init, a) > 0);
				while(Sorter.Trait.compare(cmp, xs, init, --b) < 0);
				if(b < a) {
					CollectionTrait.swap(xs, init, b);
					int n1 = b - init;
					int n2 = n - n1 - 1;
					int i1 = n1 >= n2 ? 0 : 1;
					stack[top +2*i1   ] = init;
					stack[top +2*i1 +1] = n1;
					stack[top +2*(1-i1)   ] = b+1;
					stack[top +2*(1-i1) +1] = n2;
					top += 4;
					break;
				} else CollectionTrait.swap(xs, a, b);
			}
		}
	}
	/**
	 * Same as the Comparator array version, applied to the list range [off, off+len).
	 */
	public <T> void sort(Comparator<? super T> cmp, List<T> xs, int off, int len) {
		int[] stack = new int[2*(2+MathTrait.floorLog2(Math.max(0, len)))];
		stack[0] = off;
		stack[1] = len;
		int top = 2;
		while(top > 0) {
			int init = stack[top-2];
			int n = stack[top-1];
			top -= 2;
			if(n < minSize) {
				if(smallSorter != null) smallSorter.sort(cmp, xs, init, n);
				continue;
			}
			int p = pivotSelection.pivot(cmp, xs, init, init+n);
			CollectionTrait.swap(xs, init, p);
			int a = init, b = init + n;
			while(true) {
				while(++a < b && Sorter.Trait.compare(cmp, xs, init, a) > 0);
				while(Sorter.Trait.compare(cmp, xs, init, --b) < 0);
				if(b < a) {
					CollectionTrait.swap(xs, init, b);
					int n1 = b - init;
					int n2 = n - n1 - 1;
					int i1 = n1 >= n2 ? 0 : 1;
					stack[top +2*i1   ] = init;
					stack[top +2*i1 +1] = n1;
					stack[top +2*(1-i1)   ] = b+1;
					stack[top +2*(1-i1) +1] = n2;
					top += 4;
					break;
				} else CollectionTrait.swap(xs, a, b);
			}
		}
	}
	/**
	 * Same steps on an OpaqueSortable, which is why supportsOpaque returns true. Comparisons and
	 * swaps go through Sorter.Trait.compare and CollectionTrait.swap.
	 */
	public void sort(OpaqueSortable xs, int off, int len) {
		int[] stack = new int[2*(2+MathTrait.floorLog2(Math.max(0, len)))];
		stack[0] = off;
		stack[1] = len;
		int top = 2;
		while(top > 0) {
			int init = stack[top-2];
			int n = stack[top-1];
			top -= 2;
			if(n < minSize) {
				if(smallSorter != null) smallSorter.sort(xs, init, n);
				continue;
			}
			int p = pivotSelection.pivot(xs, init, init+n);
			CollectionTrait.swap(xs, init, p);
			int a = init, b = init + n;
			while(true) {
				while(++a < b && Sorter.Trait.compare(xs, init, a) > 0);
				while(Sorter.Trait.compare(xs, init, --b) < 0);
				if(b < a) {
					CollectionTrait.swap(xs, init, b);
					int n1 = b - init;
					int n2 = n - n1 - 1;
					int i1 = n1 >= n2 ? 0 : 1;
					stack[top +2*i1   ] = init;
					stack[top +2*i1 +1] = n1;
					stack[top +2*(1-i1)   ] = b+1;
					stack[top +2*(1-i1) +1] = n2;
					top += 4;
					break;
				} else CollectionTrait.swap(xs, a, b);
			}
		}
	}
	
	/**
	 * minSize 0 is raised to 2 and there is no small sorter, so partitioning continues down to
	 * single elements. The pivot comes from nested Pivot.Threshold choices with limits 7 and 40
	 * over First, Mid and Ninther.
	 */
	public static final IP2Quicksort PURE = new IP2Quicksort(0, null,
		Pivot.Threshold.of(Pivot.First.THE, 7,
			Pivot.Threshold.of(Pivot.Mid.THE, 40,
				Pivot.Ninther.THE)));
	/**
	 * Ranges under 50 elements go to InsertionSort.THE, and every larger range takes its pivot
	 * from Ninther.
	 */
	public static final IP2Quicksort MIXED = new IP2Quicksort(50,
		InsertionSort.THE, Pivot.Ninther.THE);
}
