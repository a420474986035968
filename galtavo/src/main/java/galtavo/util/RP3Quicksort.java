/*
 * Sorts the slice [off, off + len) in place for each primitive array type, Comparable arrays and
 * lists, comparator-driven arrays and lists, and OpaqueSortable, and each overload runs its own
 * copy of the same loop. Each pass asks pivotSelection for a pivot and parks it at the start of
 * the range. It then splits the rest into keys that compare equal to it and keys on either side of
 * it. The smaller outer part is sorted by a recursive call to the same overload while the loop
 * goes on with the larger part. The last range shorter than minSize is handed to smallSorter when
 * one is set.
 */
package galtavo.util;

import java.util.Comparator;
import java.util.List;

/**
 * Quicksort with three-way partitioning: keys equal to the pivot are gathered
 * at both ends, then swapped to the middle. Recurses on the smaller side and
 * loops on the larger one; ranges below {@code minSize} go to {@code smallSorter}.
 */
public class RP3Quicksort extends Sorter.Skeleton {

  /**
   * Smallest range length that still gets partitioned; the constructor makes it at least 2.
   */
  protected final int minSize;
  /**
   * May be null, and then the leftover range shorter than minSize is not touched; with minSize 2
   * that leftover holds at most one element and is already in order.
   */
  protected final Sorter smallSorter;
  /**
   * Called with the start and exclusive end (init + size) of each range being partitioned; the
   * index it returns is swapped to the start of that range.
   */
  protected final Pivot pivotSelection;

  /**
   * With no small sorter, minSize is clamped from 0 to 2, so partitioning goes all the way down to
   * single elements; the pivot is chosen by nested Pivot.Threshold choices over First, Mid and
   * Ninther with the numbers 7 and 40.
   */
  public static final RP3Quicksort PURE =
      new RP3Quicksort(0, null,
          Pivot.Threshold.of(
              Pivot.First.THE,
              7,
              Pivot.Threshold.of(Pivot.Mid.THE, 40, Pivot.Ninther.THE)));

  /**
   * Ranges shorter than 50 elements are finished by InsertionSort.THE, and every partition picks
   * its pivot with Pivot.Ninther.
   */
  public static final RP3Quicksort MIXED =
      new RP3Quicksort(50, InsertionSort.THE, Pivot.Ninther.THE);

  public RP3Quicksort(int minSize, Sorter smallSorter, Pivot pivotSelection) {
    // Clamping to 2 keeps empty and one-element ranges out of the partition loop, so pivot
    // selection is never called on an empty range; for example, a minSize of 0 becomes 2.
    this.minSize = Math.max(2, minSize);
    this.smallSorter = smallSorter;
    this.pivotSelection = pivotSelection;
  }

  @Override
  public String toString() {
    // Shows the clamped minSize, so an instance built with 0 prints min size 2.
    return "RP3Quicksort[min size: " + minSize + ", small sorter: "
        + smallSorter + ", pivot selection: " + pivotSelection + "]";
  }

  @Override
  public boolean supportsOpaque() { return true; }

  @Override
  public void sort(byte[] xs, int off, int len) {
    // init and size mark the range still to be partitioned in this call; each pass shrinks them to
    // the larger side, and the smaller side goes to recursion.
    int init = off, size = len;
    int pivot, eqL, eqR, left, right, leftSize, rightSize, roff, rlen, res;

    // Each pass partitions [init, init + size) once. A recursive call only gets the smaller side,
    // at most (size - 1) / 2 elements, so the recursion depth stays logarithmic in len even when
    // the loop itself runs many times.
    while (minSize <= size) {
      pivot = pivotSelection.pivot(xs, init, init + size);
      // Parking the pivot at init keeps it out of both scans, which start at init + 1, so every
      // comparison is made against the same slot.
      CollectionTrait.swap(xs, init, pivot);

      // While the scans run, [init + 1, eqL) holds keys equal to the pivot, [eqL, left) keys whose
      // comparison with the pivot is positive, (right, eqR] keys with a negative comparison, and
      // (eqR, init + size) keys equal to the pivot again.
      eqL = left = init + 1;
      eqR = right = init + size - 1;

      while (true) {
        // The left scan passes over elements whose comparison is zero or positive and swaps each
        // equal one down to eqL; since eqL never passes left, the swap does nothing when the two
        // are the same index.
        while (left <= right && (res = Sorter.Trait.compare(xs, init, left)) >= 0) {
          if (res == 0) CollectionTrait.swap(xs, eqL++, left);
          left++;
        }
        // The right scan is the mirror image: it stops at the first positive comparison and moves
        // each equal key up to eqR.
        while (left <= right && (res = Sorter.Trait.compare(xs, init, right)) <= 0) {
          if (res == 0) CollectionTrait.swap(xs, right, eqR--);
          right--;
        }
        // Once the scans cross, every element in init + 1 to init + size - 1 belongs to one of the
        // four blocks.
        if (right < left) break;
        // At this point left holds an element with a negative comparison and right one with a
        // positive comparison, so swapping them lets both scans go on.
        CollectionTrait.swap(xs, left++, right--);
      }

      // These two moves bring the equal blocks from both ends together in the middle. Afterwards
      // the positive-comparison elements fill [init, init + leftSize) and the negative ones the
      // last rightSize slots, which is what the offsets below rely on.
      Sorter.Trait.vecswap(xs, init, eqL, left);
      Sorter.Trait.vecswap(xs, left, eqR + 1, init + size);

      // Example: with init 0 and size 10, scans ending at eqL 3, left 6, right 5, eqR 8 give
      // leftSize 3 and rightSize 3; the pivot, two equal keys from the front and one from the back
      // fill slots 3 to 6.
      leftSize = left - eqL;
      rightSize = eqR - right;

      // The smaller side is recursed on and the loop continues with the larger one; on a tie the
      // right side is recursed on and the loop keeps the left side with init unchanged.
      if (leftSize < rightSize) {
        roff = init;
        rlen = leftSize;
        // The right part begins rightSize slots before the end of the current range.
        init = init + size - rightSize;
        size = rightSize;
      } else {
        roff = init + size - rightSize;
        rlen = rightSize;
        size = leftSize;
      }

      sort(xs, roff, rlen);
    }

    // The range the loop leaves behind is shorter than minSize; it is sorted only if a smallSorter
    // is set.
    if (smallSorter != null) smallSorter.sort(xs, init, size);
  }

  @Override
  public void sort(char[] xs, int off, int len) {
    int init = off, size = len;
    int pivot, eqL, eqR, left, right, leftSize, rightSize, roff, rlen, res;

    while (minSize <= size) {
      pivot = pivotSelection.pivot(xs, init, init + size);
      CollectionTrait.swap(xs, init, pivot);

      eqL = left = init + 1;
      eqR = right = init + size - 1;

      while (true) {
        while (left <= right && (res = Sorter.Trait.compare(xs, init, left)) >= 0) {
          if (res == 0) CollectionTrait.swap(xs, eqL++, left);
          left++;
        }
        while (left <= right && (res = Sorter.Trait.compare(xs, init, right)) <= 0) {
          if (res == 0) CollectionTrait.swap(xs, right, eqR--);
          right--;
        }
        if (right < left) break;
        CollectionTrait.swap(xs, left++, right--);
      }

      Sorter.Trait.vecswap(xs, init, eqL, left);
      Sorter.Trait.vecswap(xs, left, eqR + 1, init + size);

      leftSize = left - eqL;
      rightSize = eqR - right;

      if (leftSize < rightSize) {
        roff = init;
        rlen = leftSize;
        init = init + size - rightSize;
        size = rightSize;
      } else {
        roff = init + size - rightSize;
        rlen = rightSize;
        size = leftSize;
      }

      sort(xs, roff, rlen);
    }

    if (smallSorter != null) smallSorter.sort(xs, init, size);
  }

  @Override
  public void sort(short[] xs, int off, int len) {
    int init = off, size = len;
    int pivot, eqL, eqR, left, right, leftSize, rightSize, roff, rlen, res;

    while (minSize <= size) {
      pivot = pivotSelection.pivot(xs, init, init + size);
      CollectionTrait.swap(xs, init, pivot);

      eqL = left = init + 1;
      eqR = right = init + size - 1;

      while (true) {
        while (left <= right && (res = Sorter.Trait.compare(xs, init, left)) >= 0) {
          if (res == 0) CollectionTrait.swap(xs, eqL++, left);
          left++;
        }
        while (left <= right && (res = Sorter.Trait.compare(xs, init, right)) <= 0) {
          if (res == 0) CollectionTrait.swap(xs, right, eqR--);
          right--;
        }
        if (right < left) break;
        CollectionTrait.swap(xs, left++, right--);
      }

      Sorter.Trait.vecswap(xs, init, eqL, left);
      Sorter.Trait.vecswap(xs, left, eqR + 1, init + size);

      leftSize = left - eqL;
      rightSize = eqR - right;

      if (leftSize < rightSize) {
        roff = init;
        rlen = leftSize;
        init = init + size - rightSize;
        size = rightSize;
      } else {
        roff = init + size - rightSize;
        rlen = rightSize;
        size = leftSize;
      }

      sort(xs, roff, rlen);
    }

    if (smallSorter != null) smallSorter.sort(xs, init, size);
  }

  @Override
  public void sort(int[] xs, int off, int len) {
    int init = off, size = len;
    int pivot, eqL, eqR, left, right, leftSize, rightSize, roff, rlen, res;

    while (minSize <= size) {
      pivot = pivotSelection.pivot(xs, init, init + size);
      CollectionTrait.swap(xs, init, pivot);

      eqL = left = init + 1;
      eqR = right = init + size - 1;

      while (true) {
        while (left <= right && (res = Sorter.Trait.compare(xs, init, left)) >= 0) {
          if (res == 0) CollectionTrait.swap(xs, eqL++, left);
          left++;
        }
        while (left <= right && (res = Sorter.Trait.compare(xs, init, right)) <= 0) {
          if (res == 0) CollectionTrait.swap(xs, right, eqR--);
          right--;
        }
        if (right < left) break;
        CollectionTrait.swap(xs, left++, right--);
      }

      Sorter.Trait.vecswap(xs, init, eqL, left);
      Sorter.Trait.vecswap(xs, left, eqR + 1, init + size);

      leftSize = left - eqL;
      rightSize = eqR - right;

      if (leftSize < rightSize) {
        roff = init;
        rlen = leftSize;
        init = init + size - rightSize;
        size = rightSize;
      } else {
        roff = init + size - rightSize;
        rlen = rightSize;
        size = leftSize;
      }

      sort(xs, roff, rlen);
    }

    if (smallSorter != null) smallSorter.sort(xs, init, size);
  }

  @Override
  public void sort(long[] xs, int off, int len) {
    int init = off, size = len;
    int pivot, eqL, eqR, left, right, leftSize, rightSize, roff, rlen, res;

    while (minSize <= size) {
      pivot = pivotSelection.pivot(xs, init, init + size);
      CollectionTrait.swap(xs, init, pivot);

      eqL = left = init + 1;
      eqR = right = init + size - 1;

      while (true) {
        while (left <= right && (res = Sorter.Trait.compare(xs, init, left)) >= 0) {
          if (res == 0) CollectionTrait.swap(xs, eqL++, left);
          left++;
        }
        while (left <= right && (res = Sorter.Trait.compare(xs, init, right)) <= 0) {
          if (res == 0) CollectionTrait.swap(xs, right, eqR--);
          right--;
        }
        if (right < left) break;
        CollectionTrait.swap(xs, left++, right--);
      }

      Sorter.Trait.vecswap(xs, init, eqL, left);
      Sorter.Trait.vecswap(xs, left, eqR + 1, init + size);

      leftSize = left - eqL;
      rightSize = eqR - right;

      if (leftSize < rightSize) {
        roff = init;
        rlen = leftSize;
        init = init + size - rightSize;
        size = rightSize;
      } else {
        roff = init + size - rightSize;
        rlen = rightSize;
        size = leftSize;
      }

      sort(xs, roff, rlen);
    }

    if (smallSorter != null) smallSorter.sort(xs, init, size);
  }

  @Override
  public void sort(float[] xs, int off, int len) {
    int init = off, size = len;
    int pivot, eqL, eqR, left, right, leftSize, rightSize, roff, rlen, res;

    while (minSize <= size) {
      pivot = pivotSelection.pivot(xs, init, init + size);
      CollectionTrait.swap(xs, init, pivot);

      eqL = left = init + 1;
      eqR = right = init + size - 1;

      while (true) {
        while (left <= right && (res = Sorter.Trait.compare(xs, init, left)) >= 0) {
          if (res == 0) CollectionTrait.swap(xs, eqL++, left);
          left++;
        }
        while (left <= right && (res = Sorter.Trait.compare(xs, init, right)) <= 0) {
          if (res == 0) CollectionTrait.swap(xs, right, eqR--);
          right--;
        }
        if (right < left) break;
        CollectionTrait.swap(xs, left++, right--);
      }

      Sorter.Trait.vecswap(xs, init, eqL, left);
      Sorter.Trait.vecswap(xs, left, eqR + 1, init + size);

      leftSize = left - eqL;
      rightSize = eqR - right;

      if (leftSize < rightSize) {
        roff = init;
        rlen = leftSize;
        init = init + size - rightSize;
        size = rightSize;
      } else {
        roff = init + size - rightSize;
        rlen = rightSize;
        size = leftSize;
      }

      sort(xs, roff, rlen);
    }

    if (smallSorter != null) smallSorter.sort(xs, init, size);
  }

  @Override
  public void sort(double[] xs, int off, int len) {
    int init = off, size = len;
    int pivot, eqL, eqR, left, right, leftSize, rightSize, roff, rlen, res;

    while (minSize <= size) {
      pivot = pivotSelection.pivot(xs, init, init + size);
      CollectionTrait.swap(xs, init, pivot);

      eqL = left = init + 1;
      eqR = right = init + size - 1;

      while (true) {
        while (left <= right && (res = Sorter.Trait.compare(xs, init, left)) >= 0) {
          if (res == 0) CollectionTrait.swap(xs, eqL++, left);
          left++;
        }
        while (left <= right && (res = Sorter.Trait.compare(xs, init, right)) <= 0) {
          if (res == 0) CollectionTrait.swap(xs, right, eqR--);
          right--;
        }
        if (right < left) break;
        CollectionTrait.swap(xs, left++, right--);
      }

      Sorter.Trait.vecswap(xs, init, eqL, left);
      Sorter.Trait.vecswap(xs, left, eqR + 1, init + size);

      leftSize = left - eqL;
      rightSize = eqR - right;

      if (leftSize < rightSize) {
        roff = init;
        rlen = leftSize;
        init = init + size - rightSize;
        size = rightSize;
      } else {
        roff = init + size - rightSize;
        rlen = rightSize;
        size = leftSize;
      }

      sort(xs, roff, rlen);
    }

    if (smallSorter != null) smallSorter.sort(xs, init, size);
  }

  @Override
  public <T extends Comparable<T>> void sort(T[] xs, int off, int len) {
    int init = off, size = len;
    int pivot, eqL, eqR, left, right, leftSize, rightSize, roff, rlen, res;

    while (minSize <= size) {
      pivot = pivotSelection.pivot(xs, init, init + size);
      CollectionTrait.swap(xs, init, pivot);

      eqL = left = init + 1;
      eqR = right = init + size - 1;

      while (true) {
        while (left <= right && (res = Sorter.Trait.compare(xs, init, left)) >= 0) {
          if (res == 0) CollectionTrait.swap(xs, eqL++, left);
          left++;
        }
        while (left <= right && (res = Sorter.Trait.compare(xs, init, right)) <= 0) {
          if (res == 0) CollectionTrait.swap(xs, right, eqR--);
          right--;
        }
        if (right < left) break;
        CollectionTrait.swap(xs, left++, right--);
      }

      Sorter.Trait.vecswap(xs, init, eqL, left);
      Sorter.Trait.vecswap(xs, left, eqR + 1, init + size);

      leftSize = left - eqL;
      rightSize = eqR - right;

      if (leftSize < rightSize) {
        roff = init;
        rlen = leftSize;
        init = init + size - rightSize;
        size = rightSize;
      } else {
        roff = init + size - rightSize;
        rlen = rightSize;
        size = leftSize;
      }

      sort(xs, roff, rlen);
    }

    if (smallSorter != null) smallSorter.sort(xs, init, size);
  }

  @Override
  public <T extends Comparable<T>> void sort(List<T> xs, int off, int len) {
    int init = off, size = len;
    int pivot, eqL, eqR, left, right, leftSize, rightSize, roff, rlen, res;

    while (minSize <= size) {
      pivot = pivotSelection.pivot(xs, init, init + size);
      CollectionTrait.swap(xs, init, pivot);

      eqL = left = init + 1;
      eqR = right = init + size - 1;

      while (true) {
        while (left <= right && (res = Sorter.Trait.compare(xs, init, left)) >= 0) {
          if (res == 0) CollectionTrait.swap(xs, eqL++, left);
          left++;
        }
        while (left <= right && (res = Sorter.Trait.compare(xs, init, right)) <= 0) {
          if (res == 0) CollectionTrait.swap(xs, right, eqR--);
          right--;
        }
        if (right < left) break;
        CollectionTrait.swap(xs, left++, right--);
      }

      Sorter.Trait.vecswap(xs, init, eqL, left);
      Sorter.Trait.vecswap(xs, left, eqR + 1, init + size);

      leftSize = left - eqL;
      rightSize = eqR - right;

      if (leftSize < rightSize) {
        roff = init;
        rlen = leftSize;
        init = init + size - rightSize;
        size = rightSize;
      } else {
        roff = init + size - rightSize;
        rlen = rightSize;
        size = leftSize;
      }

      sort(xs, roff, rlen);
    }

    if (smallSorter != null) smallSorter.sort(xs, init, size);
  }

  @Override
  public <T> void sort(Comparator<? super T> cmp, T[] xs, int off, int len) {
    int init = off, size = len;
    int pivot, eqL, eqR, left, right, leftSize, rightSize, roff, rlen, res;

    while (minSize <= size) {
      pivot = pivotSelection.pivot(cmp, xs, init, init + size);
      CollectionTrait.swap(xs, init, pivot);

      eqL = left = init + 1;
      eqR = right = init + size - 1;

      while (true) {
        while (left <= right && (res = Sorter.Trait.compare(cmp, xs, init, left)) >= 0) {
          if (res == 0) CollectionTrait.swap(xs, eqL++, left);
          left++;
        }
        while (left <= right && (res = Sorter.Trait.compare(cmp, xs, init, right)) <= 0) {
          if (res == 0) CollectionTrait.swap(xs, right, eqR--);
          right--;
        }
        if (right < left) break;
        CollectionTrait.swap(xs, left++, right--);
      }

      Sorter.Trait.vecswap(xs, init, eqL, left);
      Sorter.Trait.vecswap(xs, left, eqR + 1, init + size);

      leftSize = left - eqL;
      rightSize = eqR - right;

      if (leftSize < rightSize) {
        roff = init;
        rlen = leftSize;
        init = init + size - rightSize;
        size = rightSize;
      } else {
        roff = init + size - rightSize;
        rlen = rightSize;
        size = leftSize;
      }

      sort(cmp, xs, roff, rlen);
    }

    if (smallSorter != null) smallSorter.sort(cmp, xs, init, size);
  }

  @Override
  public <T> void sort(Comparator<? super T> cmp, List<T> xs, int off, int len) {
    int init = off, size = len;
    int pivot, eqL, eqR, left, right, leftSize, rightSize, roff, rlen, res;

    while (minSize <= size) {
      pivot = pivotSelection.pivot(cmp, xs, init, init + size);
      CollectionTrait.swap(xs, init, pivot);

      eqL = left = init + 1;
      eqR = right = init + size - 1;

      while (true) {
        while (left <= right && (res = Sorter.Trait.compare(cmp, xs, init, left)) >= 0) {
          if (res == 0) CollectionTrait.swap(xs, eqL++, left);
          left++;
        }
        while (left <= right && (res = Sorter.Trait.compare(cmp, xs, init, right)) <= 0) {
          if (res == 0) CollectionTrait.swap(xs, right, eqR--);
          right--;
        }
        if (right < left) break;
        CollectionTrait.swap(xs, left++, right--);
      }

      Sorter.Trait.vecswap(xs, init, eqL, left);
      Sorter.Trait.vecswap(xs, left, eqR + 1, init + size);

      leftSize = left - eqL;
      rightSize = eqR - right;

      if (leftSize < rightSize) {
        roff = init;
        rlen = leftSize;
        init = init + size - rightSize;
        size = rightSize;
      } else {
        roff = init + size - rightSize;
        rlen = rightSize;
        size = leftSize;
      }

      sort(cmp, xs, roff, rlen);
    }

    if (smallSorter != null) smallSorter.sort(cmp, xs, init, size);
  }

  @Override
  public void sort(OpaqueSortable xs, int off, int len) {
    int init = off, size = len;
    int pivot, eqL, eqR, left, right, leftSize, rightSize, roff, rlen, res;

    while (minSize <= size) {
      pivot = pivotSelection.pivot(xs, init, init + size);
      CollectionTrait.swap(xs, init, pivot);

      eqL = left = init + 1;
      eqR = right = init + size - 1;

      while (true) {
        while (left <= right && (res = Sorter.Trait.compare(xs, init, left)) >= 0) {
          if (res == 0) CollectionTrait.swap(xs, eqL++, left);
          left++;
        }
        while (left <= right && (res = Sorter.Trait.compare(xs, init, right)) <= 0) {
          if (res == 0) CollectionTrait.swap(xs, right, eqR--);
          right--;
        }
        if (right < left) break;
        CollectionTrait.swap(xs, left++, right--);
      }

      Sorter.Trait.vecswap(xs, init, eqL, left);
      Sorter.Trait.vecswap(xs, left, eqR + 1, init + size);

      leftSize = left - eqL;
      rightSize = eqR - right;

      if (leftSize < rightSize) {
        roff = init;
        rlen = leftSize;
        init = init + size - rightSize;
        size = rightSize;
      } else {
        roff = init + size - rightSize;
        rlen = rightSize;
        size = leftSize;
      }

      sort(xs, roff, rlen);
    }

    if (smallSorter != null) smallSorter.sort(xs, init, size);
  }

}
