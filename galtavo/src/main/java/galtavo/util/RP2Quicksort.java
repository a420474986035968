/*
 * Sorts a range of primitive arrays, object arrays, lists or an OpaqueSortable in place with
 * quicksort. Each pass asks the Pivot strategy for a pivot and partitions the range around it. It
 * then recurses into the smaller part and loops on the larger one. Ranges shorter than minSize end
 * the loop and go to the optional small sorter, or stay as they are when there is none. Every
 * overload runs the same steps, differing only in element type and comparison; the comparator
 * overloads pass cmp to both the pivot choice and the scans.
 */
package galtavo.util;

import java.util.Comparator;
import java.util.List;

/**
 * Settings are fixed by the constructor and only read afterwards; all state of a running sort
 * lives in locals and the recursion.
 */
public class RP2Quicksort extends Sorter.Skeleton {
    /**
     * Smallest range length that is still partitioned; a shorter range ends the loop. Never below
     * 2.
     */
    protected final int minSize;
    /**
     * Finishes each range shorter than minSize; when null, those ranges keep whatever order
     * partitioning left them in.
     */
    protected final Sorter smallSorter;
    /**
     * Called with a start and an exclusive end; the index it returns is swapped to the front of
     * the range and used as the pivot.
     */
    protected final Pivot pivotSelection;

    public RP2Quicksort(int minSize_, Sorter smallSorter_, Pivot pivotSelection_) {
        // Clamping to 2 keeps ranges of length 0 and 1 out of the partition loop, which needs at
        // least the pivot slot to stop its downward scan; a requested 0 becomes 2.
        minSize = Math.max(2, minSize_);
        smallSorter = smallSorter_;
        pivotSelection = pivotSelection_;
    }

    @Override
    public String toString() {
        // A null small sorter prints as "null" through string concatenation.
        return "RP2Quicksort[min size: " + minSize + ", "
                + ("small sorter: " + smallSorter) + ", "
                + ("pivot selection: " + pivotSelection) + "]";
    }

    @Override
    public boolean supportsOpaque() {
        // Returns true because sort(OpaqueSortable, ...) below runs the same partition loop.
        return true;
    }

    @Override
    public void sort(byte[] xs, int off, int len) {
        // q1 and s1 are the start and length of the range still to sort; each pass shrinks them to
        // the larger partition.
        int q1 = off, s1 = len;
        while (minSize <= s1) {
            // The pivot is moved to q1 so that every scan compares against one fixed slot.
            int p1 = pivotSelection.pivot(xs, q1, q1 + s1);
            CollectionTrait.swap(xs, q1, p1);
            // Both indices start one step outside the range on each side, because both scans step
            // before they compare.
            int a1 = q1, b1 = q1 + s1;
            // The up scan skips elements smaller than the pivot and stops at b1. The down scan
            // skips larger elements with no bound check: at the latest it stops at q1, where the
            // pivot compares equal to itself. Elements equal to the pivot stop both scans and are
            // swapped, so runs of duplicates split across both sides.
            while (true) {
                while (++a1 < b1 && Sorter.Trait.compare(xs, q1, a1) > 0);
                while (Sorter.Trait.compare(xs, q1, --b1) < 0);
                // Once the scans cross, slots left of a1 hold values not greater than the pivot
                // and slots right of b1 hold values not smaller. If they meet on one slot, it is
                // swapped with itself and the next round makes them cross.
                if (b1 < a1) break;
                CollectionTrait.swap(xs, a1, b1);
            }
            // b1 is now the last slot not greater than the pivot, or q1 itself, so this swap puts
            // the pivot in its final place. Example: [3,1,4,1,5] with pivot index 0. First a1
            // stops at 2 and b1 at 3, and the swap gives [3,1,1,4,5]. Then a1 stops at 3 and b1 at
            // 2, the loop breaks, and this swap gives [1,1,3,4,5].
            CollectionTrait.swap(xs, q1, b1);
            // n1 counts the left part [q1, b1) and n2 the right part after b1, both without the
            // pivot; in the example n1 = 2 and n2 = 5 - 2 - 1 = 2.
            int n1 = b1 - q1, n2 = s1 - n1 - 1, q2 = 0, s2 = 0;
            // Recursing only into the smaller part gives each call at most half its range, keeping
            // stack depth near log2(len). On a tie, as in the example, the right part is recursed
            // and the loop keeps the left part with q1 unchanged.
            if (n1 < n2) {
                q2 = q1; s2 = n1;
                q1 = b1 + 1; s1 = n2;
            } else {
                q2 = b1 + 1; s2 = n2;
                s1 = n1;
            }
            sort(xs, q2, s2);
        }
        // Runs once per call, on whatever range ended the loop, including a len below minSize
        // passed in directly.
        if (smallSorter != null)
            smallSorter.sort(xs, q1, s1);
    }

    @Override
    public void sort(char[] xs, int off, int len) {
        // Same partition-and-loop scheme as the byte overload, for char elements.
        int q1 = off, s1 = len;
        while (minSize <= s1) {
            int p1 = pivotSelection.pivot(xs, q1, q1 + s1);
            CollectionTrait.swap(xs, q1, p1);
            int a1 = q1, b1 = q1 + s1;
            while (true) {
                while (++a1 < b1 && Sorter.Trait.compare(xs, q1, a1) > 0);
                while (Sorter.Trait.compare(xs, q1, --b1) < 0);
                if (b1 < a1) break;
                CollectionTrait.swap(xs, a1, b1);
            }
            CollectionTrait.swap(xs, q1, b1);
            int n1 = b1 - q1, n2 = s1 - n1 - 1, q2 = 0, s2 = 0;
            if (n1 < n2) {
                q2 = q1; s2 = n1;
                q1 = b1 + 1; s1 = n2;
            } else {
                q2 = b1 + 1; s2 = n2;
                s1 = n1;
            }
            sort(xs, q2, s2);
        }
        if (smallSorter != null)
            smallSorter.sort(xs, q1, s1);
    }

    @Override
    public void sort(short[] xs, int off, int len) {
        // Same scheme for short elements; all comparisons go through Sorter.Trait.compare on two
        // slots.
        int q1 = off, s1 = len;
        while (minSize <= s1) {
            int p1 = pivotSelection.pivot(xs, q1, q1 + s1);
            CollectionTrait.swap(xs, q1, p1);
            int a1 = q1, b1 = q1 + s1;
            while (true) {
                while (++a1 < b1 && Sorter.Trait.compare(xs, q1, a1) > 0);
                while (Sorter.Trait.compare(xs, q1, --b1) < 0);
                if (b1 < a1) break;
                CollectionTrait.swap(xs, a1, b1);
            }
            CollectionTrait.swap(xs, q1, b1);
            int n1 = b1 - q1, n2 = s1 - n1 - 1, q2 = 0, s2 = 0;
            if (n1 < n2) {
                q2 = q1; s2 = n1;
                q1 = b1 + 1; s1 = n2;
            } else {
                q2 = b1 + 1; s2 = n2;
                s1 = n1;
            }
            sort(xs, q2, s2);
        }
        if (smallSorter != null)
            smallSorter.sort(xs, q1, s1);
    }

    @Override
    public void sort(int[] xs, int off, int len) {
        int q1 = off, s1 = len;
        while (minSize <= s1) {
            int p1 = pivotSelection.pivot(xs, q1, q1 + s1);
            CollectionTrait.swap(xs, q1, p1);
            int a1 = q1, b1 = q1 + s1;
            while (true) {
                while (++a1 < b1 && Sorter.Trait.compare(xs, q1, a1) > 0);
                while (Sorter.Trait.compare(xs, q1, --b1) < 0);
                if (b1 < a1) break;
                CollectionTrait.swap(xs, a1, b1);
            }
            CollectionTrait.swap(xs, q1, b1);
            int n1 = b1 - q1, n2 = s1 - n1 - 1, q2 = 0, s2 = 0;
            if (n1 < n2) {
                q2 = q1; s2 = n1;
                q1 = b1 + 1; s1 = n2;
            } else {
                q2 = b1 + 1; s2 = n2;
                s1 = n1;
            }
            // The recursive call reaches this same overload, so a recursed part below minSize
            // skips the loop and goes straight to the small sorter.
            sort(xs, q2, s2);
        }
        if (smallSorter != null)
            smallSorter.sort(xs, q1, s1);
    }

    @Override
    public void sort(long[] xs, int off, int len) {
        int q1 = off, s1 = len;
        while (minSize <= s1) {
            int p1 = pivotSelection.pivot(xs, q1, q1 + s1);
            CollectionTrait.swap(xs, q1, p1);
            int a1 = q1, b1 = q1 + s1;
            while (true) {
                while (++a1 < b1 && Sorter.Trait.compare(xs, q1, a1) > 0);
                while (Sorter.Trait.compare(xs, q1, --b1) < 0);
                if (b1 < a1) break;
                CollectionTrait.swap(xs, a1, b1);
            }
            CollectionTrait.swap(xs, q1, b1);
            int n1 = b1 - q1, n2 = s1 - n1 - 1, q2 = 0, s2 = 0;
            if (n1 < n2) {
                q2 = q1; s2 = n1;
                q1 = b1 + 1; s1 = n2;
            } else {
                q2 = b1 + 1; s2 = n2;
                s1 = n1;
            }
            sort(xs, q2, s2);
        }
        if (smallSorter != null)
            smallSorter.sort(xs, q1, s1);
    }

    @Override
    public void sort(float[] xs, int off, int len) {
        // Order between float values is whatever Sorter.Trait.compare defines, not the raw
        // operators.
        int q1 = off, s1 = len;
        while (minSize <= s1) {
            int p1 = pivotSelection.pivot(xs, q1, q1 + s1);
            CollectionTrait.swap(xs, q1, p1);
            int a1 = q1, b1 = q1 + s1;
            while (true) {
                while (++a1 < b1 && Sorter.Trait.compare(xs, q1, a1) > 0);
                while (Sorter.Trait.compare(xs, q1, --b1) < 0);
                if (b1 < a1) break;
                CollectionTrait.swap(xs, a1, b1);
            }
            CollectionTrait.swap(xs, q1, b1);
            int n1 = b1 - q1, n2 = s1 - n1 - 1, q2 = 0, s2 = 0;
            if (n1 < n2) {
                q2 = q1; s2 = n1;
                q1 = b1 + 1; s1 = n2;
            } else {
                q2 = b1 + 1; s2 = n2;
                s1 = n1;
            }
            sort(xs, q2, s2);
        }
        if (smallSorter != null)
            smallSorter.sort(xs, q1, s1);
    }

    @Override
    public void sort(double[] xs, int off, int len) {
        // Same scheme for double elements, ordered by Sorter.Trait.compare.
        int q1 = off, s1 = len;
        while (minSize <= s1) {
            int p1 = pivotSelection.pivot(xs, q1, q1 + s1);
            CollectionTrait.swap(xs, q1, p1);
            int a1 = q1, b1 = q1 + s1;
            while (true) {
                while (++a1 < b1 && Sorter.Trait.compare(xs, q1, a1) > 0);
                while (Sorter.Trait.compare(xs, q1, --b1) < 0);
                if (b1 < a1) break;
                CollectionTrait.swap(xs, a1, b1);
            }
            CollectionTrait.swap(xs, q1, b1);
            int n1 = b1 - q1, n2 = s1 - n1 - 1, q2 = 0, s2 = 0;
            if (n1 < n2) {
                q2 = q1; s2 = n1;
                q1 = b1 + 1; s1 = n2;
            } else {
                q2 = b1 + 1; s2 = n2;
                s1 = n1;
            }
            sort(xs, q2, s2);
        }
        if (smallSorter != null)
            smallSorter.sort(xs, q1, s1);
    }

    @Override
    public <T extends Comparable<T>> void sort(T[] xs, int off, int len) {
        // The down scan needs the pivot to compare equal to itself in order to stop at q1.
        int q1 = off, s1 = len;
        while (minSize <= s1) {
            int p1 = pivotSelection.pivot(xs, q1, q1 + s1);
            CollectionTrait.swap(xs, q1, p1);
            int a1 = q1, b1 = q1 + s1;
            while (true) {
                while (++a1 < b1 && Sorter.Trait.compare(xs, q1, a1) > 0);
                while (Sorter.Trait.compare(xs, q1, --b1) < 0);
                if (b1 < a1) break;
                CollectionTrait.swap(xs, a1, b1);
            }
            CollectionTrait.swap(xs, q1, b1);
            int n1 = b1 - q1, n2 = s1 - n1 - 1, q2 = 0, s2 = 0;
            if (n1 < n2) {
                q2 = q1; s2 = n1;
                q1 = b1 + 1; s1 = n2;
            } else {
                q2 = b1 + 1; s2 = n2;
                s1 = n1;
            }
            sort(xs, q2, s2);
        }
        if (smallSorter != null)
            smallSorter.sort(xs, q1, s1);
    }

    @Override
    public <T extends Comparable<T>> void sort(List<T> xs, int off, int len) {
        // Swaps and comparisons address the list by index through CollectionTrait and
        // Sorter.Trait.
        int q1 = off, s1 = len;
        while (minSize <= s1) {
            int p1 = pivotSelection.pivot(xs, q1, q1 + s1);
            CollectionTrait.swap(xs, q1, p1);
            int a1 = q1, b1 = q1 + s1;
            while (true) {
                while (++a1 < b1 && Sorter.Trait.compare(xs, q1, a1) > 0);
                while (Sorter.Trait.compare(xs, q1, --b1) < 0);
                if (b1 < a1) break;
                CollectionTrait.swap(xs, a1, b1);
            }
            CollectionTrait.swap(xs, q1, b1);
            int n1 = b1 - q1, n2 = s1 - n1 - 1, q2 = 0, s2 = 0;
            if (n1 < n2) {
                q2 = q1; s2 = n1;
                q1 = b1 + 1; s1 = n2;
            } else {
                q2 = b1 + 1; s2 = n2;
                s1 = n1;
            }
            sort(xs, q2, s2);
        }
        if (smallSorter != null)
            smallSorter.sort(xs, q1, s1);
    }

    @Override
    public <T> void sort(Comparator<? super T> cmp, T[] xs, int off, int len) {
        int q1 = off, s1 = len;
        while (minSize <= s1) {
            // cmp also goes to the pivot choice, so the pivot is picked under the same order the
            // scans use.
            int p1 = pivotSelection.pivot(cmp, xs, q1, q1 + s1);
            CollectionTrait.swap(xs, q1, p1);
            int a1 = q1, b1 = q1 + s1;
            while (true) {
                while (++a1 < b1 && Sorter.Trait.compare(cmp, xs, q1, a1) > 0);
                while (Sorter.Trait.compare(cmp, xs, q1, --b1) < 0);
                if (b1 < a1) break;
                CollectionTrait.swap(xs, a1, b1);
            }
            CollectionTrait.swap(xs, q1, b1);
            int n1 = b1 - q1, n2 = s1 - n1 - 1, q2 = 0, s2 = 0;
            if (n1 < n2) {
                q2 = q1; s2 = n1;
                q1 = b1 + 1; s1 = n2;
            } else {
                q2 = b1 + 1; s2 = n2;
                s1 = n1;
            }
            // The recursion and the final small sort both receive cmp.
            sort(cmp, xs, q2, s2);
        }
        if (smallSorter != null)
            smallSorter.sort(cmp, xs, q1, s1);
    }

    @Override
    public <T> void sort(Comparator<? super T> cmp, List<T> xs, int off, int len) {
        int q1 = off, s1 = len;
        while (minSize <= s1) {
            // As in the array form, cmp drives the pivot choice, the scans, the recursion and the
            // small sorter.
            int p1 = pivotSelection.pivot(cmp, xs, q1, q1 + s1);
            CollectionTrait.swap(xs, q1, p1);
            int a1 = q1, b1 = q1 + s1;
            while (true) {
                while (++a1 < b1 && Sorter.Trait.compare(cmp, xs, q1, a1) > 0);
                while (Sorter.Trait.compare(cmp, xs, q1, --b1) < 0);
                if (b1 < a1) break;
                CollectionTrait.swap(xs, a1, b1);
            }
            CollectionTrait.swap(xs, q1, b1);
            int n1 = b1 - q1, n2 = s1 - n1 - 1, q2 = 0, s2 = 0;
            if (n1 < n2) {
                q2 = q1; s2 = n1;
                q1 = b1 + 1; s1 = n2;
            } else {
                q2 = b1 + 1; s2 = n2;
                s1 = n1;
            }
            sort(cmp, xs, q2, s2);
        }
        if (smallSorter != null)
            smallSorter.sort(cmp, xs, q1, s1);
    }

    @Override
    public void sort(OpaqueSortable xs, int off, int len) {
        int q1 = off, s1 = len;
        while (minSize <= s1) {
            // OpaqueSortable elements are only chosen, compared and swapped by index;
            // supportsOpaque reports this overload.
            int p1 = pivotSelection.pivot(xs, q1, q1 + s1);
            CollectionTrait.swap(xs, q1, p1);
            int a1 = q1, b1 = q1 + s1;
            while (true) {
                while (++a1 < b1 && Sorter.Trait.compare(xs, q1, a1) > 0);
                while (Sorter.Trait.compare(xs, q1, --b1) < 0);
                if (b1 < a1) break;
                CollectionTrait.swap(xs, a1, b1);
            }
            CollectionTrait.swap(xs, q1, b1);
            int n1 = b1 - q1, n2 = s1 - n1 - 1, q2 = 0, s2 = 0;
            if (n1 < n2) {
                q2 = q1; s2 = n1;
                q1 = b1 + 1; s1 = n2;
            } else {
                q2 = b1 + 1; s2 = n2;
                s1 = n1;
            }
            sort(xs, q2, s2);
        }
        if (smallSorter != null)
            smallSorter.sort(xs, q1, s1);
    }

    /**
     * minSize 0 becomes 2 and there is no small sorter, so partitioning goes down to single
     * elements. The pivot comes from Pivot.Threshold.of over First, Mid and Ninther with the
     * numbers 7 and 40.
     */
    public static final RP2Quicksort PURE = new RP2Quicksort(
        0, null, Pivot.Threshold.of(Pivot.First.THE, 7,
                 Pivot.Threshold.of(Pivot.Mid.THE, 40,
                                    Pivot.Ninther.THE)));
    /**
     * Partitions only ranges of 50 or more, with Ninther pivots, and leaves each shorter range to
     * InsertionSort.THE.
     */
    public static final RP2Quicksort MIXED = new RP2Quicksort(
        50, InsertionSort.THE, Pivot.Ninther.THE);
}
