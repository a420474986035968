package galtavo.text.range;

/**
 * An interface for things having one or mode {@link RangeIterator}s.
 */
public interface RangeIterable {

  /**
   * Obtains an {@link RangeIterator} over this instance.
   */
  RangeIterator rangeIterator();

  /**
   * Property for arrays of range extremes formatted as the repetition of <i>init-end</i> positions.
   */
  public static class OnPairedArray implements RangeIterable {

    /**
     * Holds init and end positions alternately, so each range takes two consecutive slots.
     */
    protected final int[] xs;
    protected final int init;
    protected final int end;

    /**
     * Constructs an iterator over all the defining array ranges.
     */
    protected OnPairedArray(int[] xs, int init, int end) {
      this.xs = xs;
      this.init = init;
      this.end = end;
    }

    /**
     * Constructs an iterator over all the ranges of a given array holding pairs for every one.
     */
    public static OnPairedArray ofPairs(int[] xs) {
      // Rejects an odd-length array, because the whole array is read as complete pairs.
      RangeIterator.OnPairedArray.checkEven(xs);
      return new OnPairedArray(xs, 0, xs.length);
    }

    /**
     * Constructs an iterator over an array fraction containing the given amount of pairs.
     */
    public static OnPairedArray ofPairs(int[] xs, int init, int pairs) {
      // The end index is derived from the pair count, e.g. init 4 with 3 pairs covers slots 4 to 9
      // and gives end 10.
      return new OnPairedArray(xs, init, init + 2 * pairs);
    }

    @Override
    public RangeIterator rangeIterator() {
      // Each call returns a fresh iterator starting at init, so the same iterable can be traversed
      // more than once.
      return new RangeIterator.OnPairedArray(xs, init, end);
    }
  }

  /**
   * Property for arrays of range extremes formatted as explicit positions.
   */
  public static class OccurrencesArray implements RangeIterable {

    /**
     * Holds single positions; runs of consecutive values are merged into one range by the
     * iterator.
     */
    protected final int[] xs;
    protected final int init;
    protected final int end;

    /**
     * Constructs an iterator over all the ranges defined by the given array fraction.
     */
    protected OccurrencesArray(int[] xs, int init, int end) {
      this.xs = xs;
      this.init = init;
      this.end = end;
    }

    /**
     * Constructs an iterator over all the ranges of a given array fraction.
     */
    public static OccurrencesArray of(int[] xs, int init, int end) {
      return new OccurrencesArray(xs, init, end);
    }

    @Override
    public RangeIterator rangeIterator() {
      // A fresh iterator per call, so repeated traversals each start again at init.
      return new RangeIterator.OccurrencesArray(xs, init, end);
    }
  }
}
