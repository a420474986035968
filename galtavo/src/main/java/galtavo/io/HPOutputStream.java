/*
 * Makes subclasses implement single-byte and ranged writes, and sends whole-array writes to the
 * ranged write from offset 0.
 */
package galtavo.io;

import java.io.IOException;
import java.io.OutputStream;

public abstract class HPOutputStream extends OutputStream {

  @Override public abstract void write(int b) throws IOException;
  @Override public abstract void write(byte[] bs, int off, int len)  throws IOException;

  @Override public void write(byte[] bs)  throws IOException { write(bs, 0, bs.length); }
}
