package galtavo.text.range;

/**
 * An interface for iterators over a number of ranges defined by the array's extremes containing them.
 */
public interface RangeIterator {

  /**
   * Checks if any range is still not obtained on calling this iterator's {@link #next}.
   */
  boolean hasNext();

  /**
   * Obtains the init and end of the next range by a further call to {@link #init} and {@link #end}.<br>&nbsp;
   */
  void next();

  /**
   * Obtains the first array index of the range to obtain on calling this iterator's {@link #next}.
   */
  int init();

  /**
   * Obtains the first array index outside the range to obtain on calling this iterator's {@link #next}.
   */
  int end();

  /**
   * Properties for iterators over arrays of range extremes formated as the repetition of <i>init-end</i> positions.
   */
  public static class OnPairedArray implements RangeIterator {

    protected final int[] xs;
    protected final int init;
    protected final int end;
    protected int i;

    /**
     * Constructs an iterator over all the defining array fraction ranges.
     */
    protected OnPairedArray(int[] xs, int init, int end) {
      this.xs = xs;
      this.i = init - 2;
      this.init = init;
      this.end = end;
    }

    /**
     * Constructs an iterator over all the ranges of a given array holding pairs for every one.
     */
    public static OnPairedArray ofPairs(int[] xs) {
      checkEven(xs);
      return new OnPairedArray(xs, 0, xs.length);
    }

    /**
     * Constructs an iterator over an array fraction containing the given amount of pairs.
     */
    public static OnPairedArray ofPairs(int[] xs, int init, int pairs) {
      return new OnPairedArray(xs, init, init + 2 * pairs);
    }

    @Override
    public boolean hasNext() {
      return i + 2 < end - 1;
    }

    @Override
    public void next() {
      i += 2;
    }

    @Override
    public int init() {
      return xs[i];
    }

    @Override
    public int end() {
      return xs[i + 1];
    }

    /**
     * Checks if the entire array length is even and fails otherwise.
     */
    protected static void checkEven(int[] xs) {
      // Tests the lowest bit of the length, so any odd length fails.
      if ((xs.length & 1) != 0) notEven(xs);
    }

    /**
     * Throws an {@link IllegalArgumentException} explaining that the array length is odd.
     */
    protected static void notEven(int[] xs) {
      throw new IllegalArgumentException("Given pairs array has odd length " + xs.length);
    }
  }

  /**
   * Properties for iterators over arrays of range extremes formatted as explicit positions.
   */
  public static class OccurrencesArray implements RangeIterator {

    protected final int[] xs;
    protected final int init;
    protected final int end;
    protected int i;
    /**
     * Length of the run last returned; 0 before the first next(), so that the first call starts at
     * init.
     */
    protected int span;

    /**
     * Constructs an iterator over all the ranges defined by the given array fraction.
     */
    protected OccurrencesArray(int[] xs, int init, int end) {
      this.xs = xs;
      this.i = init;
      this.init = init;
      this.end = end;
      this.span = 0;
    }

    /**
     * Constructs an iterator over all the ranges implied by a given array fraction.
     */
    public static OccurrencesArray of(int[] xs, int init, int end) {
      return new OccurrencesArray(xs, init, end);
    }

    @Override
    public boolean hasNext() {
      // True while any position remains after the current run.
      return i + span < end;
    }

    @Override
    public void next() {
      // Skips past the whole previous run. Call this only when hasNext() is true, since xs[i] is
      // read right away.
      i += span;
      span = 1;
      // extends the range while the following positions are consecutive
      for (int ref = xs[i]; i + span < end && xs[i] + span == xs[i + span]; span++);
    }

    @Override
    public int init() {
      return xs[i];
    }

    @Override
    public int end() {
      // This is the first position after the run, exclusive. For example, xs {3,4,5,9} gives the range
      // 3 to 6 and then 9 to 10.
      return xs[i] + span;
    }
  }
}
