package galtavo.io;

import java.io.IOException;
import java.io.Writer;

/**
 * Base class for writers that wrap a base {@link Writer}.
 */
public abstract class HPFilterWriter extends HPWriter {
  protected final Writer base;

  protected HPFilterWriter(Writer base) { this.base = base; }

  // - basics --------------------------------------------------------------------------

  /** Flush and close wrapped base {@link Writer} */
  @Override  public void close() throws IOException {
    // Flushing first lets subclasses emit pending output, such as LimitedWriter's ellipsis, before
    // the base closes.
    flush();
    base.close();
  }


  // - streaming output ----------------------------------------------------------------

  @Override  public void flush() throws IOException {
    base.flush();
  }

}
