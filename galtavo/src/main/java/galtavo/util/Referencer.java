/*
 * Factories that each create one kind of java.lang.ref reference (weak, soft or phantom) behind a
 * single interface, so callers can choose the kind of reachability without changing call sites;
 * the overloads that take a queue register the new reference with that ReferenceQueue.
 */
package galtavo.util;

import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public interface Referencer<T, R extends Reference<T>> {

  public R newRef(T value);

  public R newRef(T value, ReferenceQueue<? super T> queue);

  public <D> R newRef(T value, ReferenceQueue<? super T> queue, D extra);

  public static class Weak<T> implements Referencer<T, WeakReference<T>> {

    @Override
    public WeakReference<T> newRef(T value) { return new WeakReference<>(value); }

    @Override
    public WeakReference<T>
    newRef(T value, ReferenceQueue<? super T> queue) {
      return new WeakReference<>(value, queue);
    }

    @Override
    public <D> WeakReference<T>
    newRef(T value, ReferenceQueue<? super T> queue, D extra) {
      // Stores the extra object next to the referent in a DecoratedReference.Weak, which the
      // return type still exposes as a plain WeakReference.
      return new DecoratedReference.Weak<>(value, queue, extra);
    }

  }

  public static class Soft<T> implements Referencer<T, SoftReference<T>> {

    @Override
    public SoftReference<T> newRef(T value) { return new SoftReference<>(value); }

    @Override
    public SoftReference<T>
    newRef(T value, ReferenceQueue<? super T> queue) {
      return new SoftReference<>(value, queue);
    }

    @Override
    public <D> SoftReference<T>
    newRef(T value, ReferenceQueue<? super T> queue, D extra) {
      return null;
    }

  }

  public static class Phantom<T> implements Referencer<T, PhantomReference<T>> {

    @Override
    public PhantomReference<T> newRef(T value) {
      // A phantom reference's get always returns null, so without a queue it could never report
      // anything; this overload throws instead of creating one.
      throw new UnsupportedOperationException("Phantoms references require a queue");
    }

    @Override
    public PhantomReference<T>
    newRef(T value, ReferenceQueue<? super T> queue) {
      return new PhantomReference<>(value, queue);
    }

    @Override
    public <D> PhantomReference<T>
    newRef(T value, ReferenceQueue<? super T> queue, D extra) {
      return null;
    }

  }

}
