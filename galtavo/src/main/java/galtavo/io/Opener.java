package galtavo.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * For such "openable" objects.
 *
 * Name of type parameters:
 * <dl>
 *   <dt> T <dd> Objects that can be opened.
 *   <dt> C <dd> The {@link Closeable} result of opening.
 * </dl>
 */
public interface Opener<T, C extends Closeable> {

  /**
   * The caller owns the returned C and must close it.
   */
  public C open(T input) throws IOException;

}
