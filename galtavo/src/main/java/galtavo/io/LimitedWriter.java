package galtavo.io;

import java.io.IOException;
import java.io.Writer;

/**
 * Limits the number of characters written.
 *
 * Must be flushed or closed to emit the ellipsis after the last
 * written character.
 */
public class LimitedWriter extends HPFilterWriter {

  public static final String DEFAULT_ELLIPSIS = "...";

  protected final long max;
  protected String ellipsis;
  /**
   * The character budget before cutting is max minus the ellipsis length. With max 10 and "...",
   * "abcdefghijk" becomes "abcdefg...".
   */
  protected long ellmax;
  /**
   * Counts requested characters, including dropped ones.
   */
  protected long total;
  protected State state;

  
  // - ctors ---------------------------------------------------------------------------

  public LimitedWriter(Writer base, long max) {
    super(base);
    this.max = max;
    this.total = 0;
    this.state = State.CLEAN;
    this.ellipsis = "";
    this.ellmax = max;
    ellipsis(DEFAULT_ELLIPSIS);
  }


  // - props ---------------------------------------------------------------------------

  public LimitedWriter ellipsis(String ellipsis) {
    // A new ellipsis is accepted while nothing is cut and it still fits in max, or whenever its
    // length is unchanged. Either way ellmax stays consistent with what was counted.
    if (state == State.CLEAN && total + ellipsis.length() <= max ||
        this.ellipsis.length() == ellipsis.length()) {
      this.ellipsis = ellipsis;
      this.ellmax = max - ellipsis.length();
    }
    return this;
  }


  // - control -------------------------------------------------------------------------

  /** Writes the pending ellipsis, if output was cut. */
  @Override
  public void flush() throws IOException {
    // The ellipsis is written once; later flushes write nothing. base itself is not flushed here.
    if (state == State.DROPPED) {
      base.write(ellipsis);
      state = State.EMITTED;
    }
  }


  // - write ---------------------------------------------------------------------------

  /** The character variant. */
  @Override public void write(int c) throws IOException {
    int n = allowed(1);
    if (n > 0) base.write(c);
  }

  /** The character buffer variant. */
  public void write(char cs[], int off, int len) throws IOException {
    int n = allowed(len);
    // n may be 0 after a cut, and the base then writes nothing.
    base.write(cs, off, n);
  }

  /** The (optimistic) sequence variant. */
  @Override public Writer append(CharSequence cs, int init, int end) throws IOException {
    int n = allowed(end - init);
    // append takes an end index, not a length, hence init + n.
    base.append(cs, init, init + n);
    return this;
  }

  // - helper --------------------------------------------------------------------------

  /** Returns how many of the n characters may still be written. */
  protected int allowed(int n) {
    // After a cut, everything is dropped.
    if (state != State.CLEAN) return 0;
    else {
      int a = (int) Math.min(ellmax - total, n);
      // A short allowance marks the cut. With ellmax 7 and total 5, a request of 4 gets 2.
      if (a < n) state = State.DROPPED;
      total += n;
      return a;
    }
  }

  // - helper defs ---------------------------------------------------------------------------

  /**
   * State of the {@link LimitedWriter}:
   * <dl>
   *   <dt> CLEAN   <dd> Base state, {@link #allowed} applies.
   *   <dt> DROPPED <dd> Output was cut, the ellipsis is pending.
   *   <dt> EMITTED <dd> The ellipsis has been written.
   * </dl>
   */
  enum State {
    CLEAN, 
    DROPPED,
    EMITTED
  };

}
