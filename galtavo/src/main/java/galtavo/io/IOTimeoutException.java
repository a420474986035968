/*
 * An IOException that can carry how long was waited. Until set, the duration is 0 milliseconds,
 * and the fluent after methods set it on the exception itself, for example just before throwing
 * it.
 */
package galtavo.io;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class IOTimeoutException extends IOException {
  protected long duration = 0;
  protected TimeUnit unit = TimeUnit.MILLISECONDS;


  // - ctors -------------------------------------------------------------------------

  public IOTimeoutException() { super(); }
  public IOTimeoutException(String message) { super(message); }
  public IOTimeoutException(String message, Throwable t) { super(message, t); }

  public IOTimeoutException afterMillis(long duration) {
    return after(duration, TimeUnit.MILLISECONDS);
  }

  public IOTimeoutException after(long duration, TimeUnit unit) {
    this.duration = duration;
    this.unit = unit;
    return this;
  }

  public long duration() { return duration; }
  public TimeUnit durationUnit() { return unit; }
  /**
   * Converts with TimeUnit rules, so 3 SECONDS gives 3000; a sub-millisecond duration truncates to
   * 0.
   */
  public long durationMillis() { return unit.toMillis(duration); }
}
