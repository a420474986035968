/*
 * Makes subclasses implement single-byte reads, ranged reads and skip, and sends whole-array reads
 * to the ranged read over the full array.
 */
package galtavo.io;

import java.io.IOException;
import java.io.InputStream;

/** Implementation base for input streams. */
public abstract class HPInputStream extends InputStream {
  @Override public abstract int read() throws IOException;
  @Override public abstract int read(byte[] bs, int off, int len) throws IOException; 
  @Override public abstract long skip(long n) throws IOException;

  @Override public int read(byte[] bs) throws IOException { return read(bs, 0, bs.length); }
  
}
