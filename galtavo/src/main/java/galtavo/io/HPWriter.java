/*
 * Subclasses supply the single-char and char-range writes; writing a whole array goes through the
 * range write over all its chars.
 */
package galtavo.io;

import java.io.IOException;
import java.io.Writer;

/** Implementation base for writers. */
public abstract class HPWriter extends Writer {

  @Override public abstract void write(int c) throws IOException;
  @Override public abstract void write(char[] cs, int off, int len) throws IOException;

  @Override public void write(char[] cs) throws IOException { write(cs, 0, cs.length); }
}
