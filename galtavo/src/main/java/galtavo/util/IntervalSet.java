/*
 * Represents a set of ints as a sorted array of inclusive bounds, two entries per interval, within
 * a universe set that complement() subtracts from. The factories and some() build the arrays; each
 * query or set operation walks its own intervals and the other set's intervals in step through
 * Runner objects, which advance() must position before init() and end() are read. Results are new
 * IntervalSet objects sharing the same universe, though empty-input shortcuts may return an
 * operand itself.
 */
package galtavo.util;

import java.util.Arrays;

/** Set of ints stored as sorted pairs of inclusive interval bounds. */
public class IntervalSet extends IntSet.Skeleton {

  /**
   * The set that complement() subtracts this set from; all() sets it to the set itself.
   */
  protected final IntSet universe;
  // Interval endpoints
  protected int[] ranges;

  /** Create the universe */
  protected IntervalSet (int[] ranges) {
    // Makes all() its own universe, so its complement is empty.
    universe = this;
    this.ranges = ranges;
  }

  /** Creates a set within the given universe. */
  protected IntervalSet (IntSet universe, int[] ranges) {
    this.universe = universe;
    this.ranges = ranges;
  }

  public static IntervalSet all() {
    return new IntervalSet(new int[] {Integer.MIN_VALUE, Integer.MAX_VALUE});
  }

  public static IntervalSet empty (IntSet universe) {
    return new IntervalSet(universe, new int[0]);
  }

  public static IntervalSet interval (IntSet universe, int a, int b) {
    return new IntervalSet(universe, new int[] {a, b});
  }

  @Override
  public IntSet universe() {
    return universe;
  }

  @Override
  public IntSet empty() {
    return empty(universe());
  }

  public IntSet one (int a) {
    return interval(a, a);
  }

  /** Creates a set including the given integers. */
  public IntSet some (int... vs) {
    // Returns early because the loop reads vs[0].
    if (vs.length == 0) return empty();
    // Sorts vs in place so that equal or adjacent values sit next to each other and can be merged
    // into runs.
    Arrays.sort(vs);
    IntArrayList ranges = new IntArrayList(vs.length);
    int prev = vs[0];
    ranges.add(prev);
    for (int i = 1; i < vs.length; ++i) {
      // A gap starts a new interval: close the run at prev and open one at vs[i]. For {5,1,2,2,7},
      // sorted to {1,2,2,5,7}, ranges becomes [1,2,5,5,7,7].
      if (prev != vs[i] && prev + 1 != vs[i]) ranges.add(prev).add(vs[i]);
      prev = vs[i];
    }
    ranges.add(prev);
    return new IntervalSet(universe, ranges.toArray());
  }

  public IntSet interval (int a, int b) {
    return new IntervalSet(universe(), new int[] {a, b});
  }

  @Override
  public boolean isEmpty() {
    return ranges.length == 0;
  }

  protected void checkNonEmpty() {
    if (isEmpty()) throw new IllegalStateException("Empty set");
  }

  @Override
  public int first() {
    checkNonEmpty();
    return ranges[0];
  }

  @Override
  public int last() {
    checkNonEmpty();
    return ranges[ranges.length - 1];
  }

  @Override
  public Runner runner() {
    return new Runner();
  }

  @Override
  public boolean contains (int x) {
    int i = Arrays.binarySearch(ranges, x);
    // A negative result encodes the insertion point as -(i+1); an odd insertion point lies between
    // a start and its end. For ranges [1,3,7,9], x=2 gives point 1 (inside), x=5 gives point 2
    // (outside), and x=3 is found directly.
    return i >= 0 || ((- (i + 1)) % 2) == 1;
  }

  @Override
  public boolean contains (IntSet set) {
    // Empty set is contained in any set
    if (set.isEmpty()) return true;
    if (isEmpty())     return false;
    IntSet.Runner r0 = runner();
    IntSet.Runner r1 = set.runner();
    r0.advance();
    r1.advance();
    for (;;) {
      // This interval ends before the other's current one starts, so it cannot hold it; move on.
      if (r0.end() < r1.init()) {
        if (!r0.advance()) return false;
      } else if (r1.init() < r0.init() || r0.end() < r1.end()) {
        return false;
      } else if (!r1.advance()) {
        return true;
      }
    }
  }

  @Override
  public boolean intersects (IntSet set) {
    if (isEmpty() || set.isEmpty()) return false;
    IntSet.Runner r0 = runner();
    IntSet.Runner r1 = set.runner();
    r0.advance();
    r1.advance();
    for (;;) {
      // Skips this set's intervals lying wholly before the other's current interval; otherwise
      // either they overlap or the other's interval lies wholly before and is skipped.
      if (r0.end() < r1.init()) {
        if (!r0.advance()) return false;
      } else if (r1.end() >= r0.init()) {
        return true;
      } else if (!r1.advance()) {
        return false;
      }
    }
  }

  @Override
  public IntSet complement() {
    return universe.sub(this);
  }

  /** Walks both sets' intervals in order, keeping the overlapping parts. */
  @Override
  public IntSet intersection (IntSet set) {
    if (isEmpty()) return this;
    if (set.isEmpty()) return set;

    IntArrayList xs = new IntArrayList(ranges.length);

    IntSet.Runner r0 = runner();
    IntSet.Runner r1 = set.runner();
    r0.advance();
    int a0 = r0.init();
    int b0 = r0.end();
    r1.advance();
    int a1 = r1.init();
    int b1 = r1.end();
    for (;;) {
      if (b0 < a1) {
        if (r0.advance()) {
          a0 = r0.init();
          b0 = r0.end();
        } else {
          break;
        }
      } else if (b1 < a0) {
        if (r1.advance()) {
          a1 = r1.init();
          b1 = r1.end();
        } else {
          break;
        }
      } else {
        // Both intervals overlap here; the one ending first is consumed. For [1,5] and [3,8] this
        // emits [3,5], then r0 runs out.
        xs.add(Math.max(a0, a1));
        if (b0 <= b1) {
          xs.add(b0);
          if (r0.advance()) {
            a0 = r0.init();
            b0 = r0.end();
          } else {
            break;
          }
        } else {
          xs.add(b1);
          if (r1.advance()) {
            a1 = r1.init();
            b1 = r1.end();
          } else {
            break;
          }
        }
      }
    }
    return new IntervalSet(universe, xs.toArray());
  }

  @Override
  public IntSet union (IntSet set) {
    if (isEmpty()) return set;
    if (set.isEmpty()) return this;

    IntArrayList xs = new IntArrayList(ranges.length);

    IntSet.Runner r0 = runner();
    IntSet.Runner r1 = set.runner();
    r0.advance();
    int a0 = r0.init();
    int b0 = r0.end();
    r1.advance();
    int a1 = r1.init();
    int b1 = r1.end();
    // a is the start of the merged run being built; it is emitted only once a gap of at least one
    // integer appears.
    int a = Math.min(a0, a1);
    for (;;) {
      if (b0 <= b1) {
        // The long cast keeps b0 + 1 from overflowing at Integer.MAX_VALUE. Adjacent intervals
        // such as [1,3] and [4,6] do not pass this test and merge into [1,6].
        if ((long) b0 + 1 < a1) {
          xs.add(a).add(b0);
          a = a1;
        }
        if (r0.advance()) {
          a0 = r0.init();
          b0 = r0.end();
          a = Math.min(a, a0);
        } else {
          break;
        }
      } else {
        if ((long) b1 + 1 < a0) {
          xs.add(a).add(b1);
          a = a0;
        }
        if (r1.advance()) {
          a1 = r1.init();
          b1 = r1.end();
          a = Math.min(a, a1);
        } else {
          break;
        }
      }
    }

    // The loop stops when one side is exhausted; the other side's current interval closes the open
    // run and its remaining intervals are copied as they are.
    if (r0.has()) {
      xs.add(a);
      xs.add(b0);
      transfer(xs, r0);
    } else {
      xs.add(a);
      xs.add(b1);
      transfer(xs, r1);
    }
    return new IntervalSet(universe, xs.toArray());
  }

  /** Walks both sets' intervals in order, keeping the parts of this set's
    * intervals that lie before or after the other set's intervals.
    */
  @Override
  public IntSet sub (IntSet set) {
    if (isEmpty() || set.isEmpty()) return this;
    IntArrayList xs = new IntArrayList(ranges.length);
    IntSet.Runner r0 = runner();
    IntSet.Runner r1 = set.runner();
    r0.advance();
    int a0 = r0.init();
    int b0 = r0.end();
    r1.advance();
    int a1 = r1.init();
    int b1 = r1.end();
    for (;;) {
      if (a0 < a1) {
        xs.add(a0);
        // This interval reaches into the other's interval, so keep only the part before it and
        // continue from a1. For [1,10] minus [4,5] this emits [1,3], then a0 becomes 6.
        if (b0 >= a1) {
          xs.add(a1 - 1);
          a0 = a1;
        } else {
          xs.add(b0);
          if (r0.advance()) {
            a0 = r0.init();
            b0 = r0.end();
          } else {
            break; // finish
          }
        }
      } else if (a1 > a0) {
        continue;
      } else {
        if (b0 <= b1) {
          if (r0.advance()) {
            a0 = r0.init();
            b0 = r0.end();
          } else {
            break; // finish
          }
        } else {
          // The part of this interval up to b1 is removed; what remains starts at b1 + 1.
          a0 = Math.max(a0, b1 + 1);
          if (r1.advance()) {
            a1 = r1.init();
            b1 = r1.end();
          } else {
            break; // finish
          }
        }
      }
    }

    // Add the remaining interval
    if (r0.has()) {
      xs.add(a0);
      xs.add(b0);
      transfer(xs, r0);
    }

    return new IntervalSet(universe, xs.toArray());
  }

  /**
   * Appends every interval after the runner's current one.
   */
  protected void transfer(IntArrayList xs, IntSet.Runner r) {
    while (r.advance()) xs.add(r.init()).add(r.end());
  }

  /** Iterator over intervals; init() and end() give the current bounds. */
  public class Runner implements IntSet.Runner {
    /**
     * Starts one pair before the array so that the first advance() lands on index 0.
     */
    protected int i = -2;

    @Override
    public IntSet set() {
      return IntervalSet.this;
    }

    @Override
    public boolean advance() {
      // Stops at ranges.length, so repeated calls after the end keep has() false.
      if (i < ranges.length) i += 2;
      return has();
    }

    @Override
    public boolean has() {
      return i < ranges.length;
    }

    @Override
    public int init() {
      // Valid only after advance() has returned true.
      return ranges[i];
    }

    @Override
    public int end() {
      return ranges[i + 1];
    }
  }
}
