package galtavo.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for input streams that wrap a base {@link InputStream}.
 */
public abstract class HPFilterInputStream extends HPInputStream {
  protected final InputStream base;

  protected HPFilterInputStream(InputStream base) { this.base = base; }

  /** Close wrapped base {@link InputStream} */
  @Override public void close() throws IOException {
    base.close();
  }
}
