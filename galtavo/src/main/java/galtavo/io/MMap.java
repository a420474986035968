/*
 * Provides one process-wide unmapper for direct byte buffers, chosen once when the class loads.
 * The reflective variant calls the buffer's cleaner() method and then clean() on the object it
 * returns. The other variant ignores the buffer. munmap always goes through the shared instance,
 * so callers never choose a variant.
 */
package galtavo.io;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import galtavo.lang.Parsers;

/**
 * Unmapping of memory-mapped buffers. The unsafe variant is used only when the
 * {@link #TOGGLE} system property is set to true; otherwise unmapping does nothing.
 */
public abstract class MMap {

  public static final String TOGGLE = "galtavo.io.munmap.unsafe";

  protected static final Logger log = Logger.getLogger(MMap.class.getName());

  public abstract void un(ByteBuffer bb);

  // - unsafe ------------------------------------------------------------------------------

  public static class Unsafe extends MMap {
    public static final Method cleaner, clean;

    static {
      try {
        // The zero-capacity buffer only serves to obtain the runtime class of direct buffers.
        ByteBuffer bb = ByteBuffer.allocateDirect(0);
        cleaner = bb.getClass().getMethod("cleaner");
        clean = cleaner.getReturnType().getMethod("clean");
        cleaner.setAccessible(true);
      } catch (Exception e) {
        // The failure makes class initialization fail, so new Unsafe() throws
        // ExceptionInInitializerError, which loadBetter catches as a Throwable before falling back
        // to Nothing.
        throw new RuntimeException(e);
      }
    }

    @Override public void un(ByteBuffer bb) {
      // Null and heap buffers are ignored, since only direct buffers have a cleaner.
      if (bb != null && bb.isDirect()) {
        try { clean.invoke(cleaner.invoke(bb)); }
        catch (IllegalAccessException | InvocationTargetException e) {
          // Invocation failures are logged rather than thrown, so munmap never fails for the
          // caller.
          log.log(Level.WARNING, "Error while unmapping: " + e.getMessage(), e);
        }
      }
    }

  }

  // - no-op defaults ----------------------------------------------------------------------

  public static class Nothing extends MMap {

    @Override public void un(ByteBuffer bb) {;}

  }

  // - established instances ---------------------------------------------------------------

  protected static final MMap THE = loadBetter();

  protected static MMap loadBetter() {
    String toggleValue = System.getProperty(TOGGLE);
    // The reflective variant is tried only when the property is present and its text parses as
    // true.
    if (toggleValue != null && Parsers.BOOLEAN.eval(toggleValue)) try {
      return new Unsafe();
    } catch (Throwable e) {
      log.log(
        Level.WARNING,
        "Cannot instantiate Unsafe implementation MMap; defaulting to Nothing implementation."+ 
          " Error: " + e.getMessage(),
        e
      );
    }
    return new Nothing();
  }

  public static MMap getInstance() { return THE; }

  public static void munmap(ByteBuffer bb) {
    getInstance().un(bb);
  }

}
