/*
 * Caps how many bytes may be read or skipped from the inner stream, reporting end of stream once
 * the cap is used up.
 */
package galtavo.io;

import java.io.IOException;
import java.io.InputStream;

/** {@link InputStream} limiting reads. */
public class LimitInputStream extends HPInputStream {
  protected final InputStream inner;
  protected long remaining;

  public LimitInputStream(long limit, InputStream inner) {
    this.inner = inner;
    remaining = limit;
  }

  public int read() throws IOException {
    if (remaining <= 0) return -1;
    int b = inner.read();
    // End of stream does not use up the limit.
    if (b != -1) remaining--;
    return b;
  }

  public int read(byte[] bs, int off, int len) throws IOException {
    if (remaining <= 0) return -1;
    // The minimum is taken as a long and never exceeds len, so the cast to int cannot overflow.
    // With len 8192 and 100 remaining, at most 100 bytes are requested.
    int r = inner.read(bs, off, (int) Math.min(len, remaining));
    if (r > 0) remaining -= r;
    return r;
  }

  public long skip(long n) throws IOException { 
    // The request is capped by remaining, and the count is reduced by what the inner stream
    // actually skipped.
    long s = inner.skip(Math.min(n, remaining));
    remaining -= s;
    return s;
  }

  @Override public void close() throws IOException {
    inner.close();
  }

  @Override public String toString() {
    return "LimitInputStream[remaining: " + remaining + ", inner: " + inner + "]";
  }

}
