package galtavo.util;

import java.util.Iterator;

import galtavo.lang.Function1;

/** Utilities to use with {@link Iterable}. */
public class Iterables {
  /** Returns the empty iterable. */
  public static <T> Iterable<T> empty() {
    // Each call to iterator() builds a new iterator, so the iterable can be walked more than once.
    return new Iterable<T>() {
      public Iterator<T> iterator() {
        return Iterators.empty();
      }
    };
  }

  /** Returns an iterable which returns the given `value` once. */
  public static <T> Iterable<T> singleton(final T value) {
    return new Iterable<T>() {
      public Iterator<T> iterator() {
        return Iterators.singleton(value);
      }
    };
  }

  /** Returns an iterable which returns the `value` `n` times. */
  public static <T> Iterable<T> repeated(final T value, final int n) {
    return new Iterable<T>() {
      public Iterator<T> iterator() {
        return Iterators.repeated(value, n);
      }
    };
  }

  /** Maps the given function over all elements returned by the given `Iterable`. */
  public static <A, B> Iterable<B> map (final Iterable<A> it,
                                        final Function1<? super A, B> fun) {
    // Lazy: fun runs only as elements are taken. The source is iterated afresh each time.
    return new Iterable<B>() {
      public Iterator<B> iterator() {
        return Iterators.map(it.iterator(), fun);
      }
    };
  }

  /** Transposed version of `map`. */
  public static <A, B> Iterable<B> map (final Function1<? super A, B> fun,
                                        final Iterable<A> it) {
    // Same as map(it, fun) with the arguments swapped.
    return map(it, fun);
  }
}
