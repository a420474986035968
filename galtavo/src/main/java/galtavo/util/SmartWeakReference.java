/*
 * Weak reference whose hash and equality follow its referent, so it can key hash-based
 * collections.
 */
package galtavo.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Objects;

public class SmartWeakReference<T> extends WeakReference<T> {

  protected final int hashCode;

  public SmartWeakReference(T referent) {
    this(referent, null);
  }

  public SmartWeakReference(T referent, ReferenceQueue<? super T> queue) {
    super(referent, queue);
    // The hash is captured here so it stays stable after the referent is cleared, and the
    // reference can still be found in a hash bucket.
    this.hashCode = referent == null ? 0 : referent.hashCode();
  }

  @Override public int hashCode() {
    return hashCode;
  }

  @Override public boolean equals(Object other) {
    if (this == other)
      return true;

    if (other == null)
      return false;

    // A cleared reference equals only itself, which the identity check above covers.
    var tref = get();
    if (tref == null)
      return false;

    var oref = ReferenceDart.deref(other);
    return Objects.equals(tref, oref);
  }

  @Override public String toString() {
    return "SmartWeakReference[" + hashCode + ", " + get() + "]";
  }

}
