/*
 * Reference that carries an extra value next to its referent. In the weak variant the decoration
 * stays reachable after the referent is cleared, so whoever polls the queue can still tell which
 * entry the reference belonged to.
 */
package galtavo.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public interface DecoratedReference<T,    D> {
  public D decoration();
  
  public static class Weak<T, D>
                      extends WeakReference<T>
                      implements DecoratedReference<T, D> {
      protected final D extra;
    
    /**
     * With a null queue the reference can still be cleared but is never enqueued.
     */
    public Weak(T value,               D extra) { this(value, null, extra); }
    public Weak(T value, ReferenceQueue<? super T> queue,
                D extra) {
      super(value, queue);
      this.extra = extra;
    }
    
    public D decoration() { return extra; }
  }
}
