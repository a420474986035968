/*
 * Passes every byte read from the wrapped stream to a StreamInspector and returns the data
 * unchanged.
 */
package galtavo.io;

import java.io.IOException;
import java.io.InputStream;

/** Inspection on an {@link InputStream} read. */
public class InspectedInputStream extends HPFilterInputStream {

  protected final StreamInspector inspector;

  public InspectedInputStream(InputStream base, StreamInspector inspector) {
    super(base);
    this.inspector = inspector;
  }

  @Override public int read() throws IOException {
    int b = base.read();
    // End of stream (-1) is not passed to the inspector.
    if (b >= 0) inspector.inspect(b);
    return b;
  }

  @Override public int read(byte[] bs, int off, int len) throws IOException {
    int r = base.read(bs, off, len);
    // Only the r bytes actually filled are inspected, not len, and -1 or 0 inspects nothing.
    if (r > 0) inspector.inspect(bs, off, r);
    return r;
  }

  @Override public long skip(long n) throws IOException {
    // This stream, not base, is passed in, so any reading done for the skip goes through the
    // inspection above.
    return StreamTrait.skipReading(this, n);
  }


  // - debug ---------------------------------------------------------------------------

  @Override public String toString() {
    return "InspectedInputStream[on: " + base + ", inspection: " + inspector + "]";
  }

}
