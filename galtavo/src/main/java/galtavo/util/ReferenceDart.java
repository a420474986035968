/*
 * Wraps a value so that equality and hashing follow that value, and compares it against other
 * wrappers, Reference objects or plain objects by their unwrapped contents.
 */
package galtavo.util;

import java.lang.ref.Reference;
import java.util.Objects;

public class ReferenceDart<T> {

  protected final T value;

  public ReferenceDart(T value) { this.value = value; }

  @Override
  public int hashCode() { return hashCode(value); }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    Object oref = deref(other);
    return Objects.equals(value, oref);
  }

  public static int hashCode(Object value) {
    return value == null ? 0 : value.hashCode();
  }

  /**
   * Unwraps one level: a wrapper gives its value, a Reference its current referent (null once
   * cleared), and anything else gives itself.
   */
  public static Object deref(Object o) {
    return o instanceof ReferenceDart ? ((ReferenceDart) o).value
                                      : o instanceof Reference ? ((Reference) o).get()
                                                               : o;
  }

}
