package com.sellalix.deseo.internal.utils;

import java.util.concurrent.Callable;

/** Utility class used to handle the interruption of threads. */
public class InterruptionUtils {
  private InterruptionUtils() {}

  /**
   * This function executes a callable preserving the state of the interrupt flag of the current
   * thread and ensuring that only the given exception types can be thrown by the callable.
   *
   * @param callable The callable to be executed
   * @param exceptionClass1 The first supported checked exception class
   * @param exceptionClass2 The second supported checked exception class
   * @return The value returned by the callable
   * @throws E1 If the first supported checked exception is thrown on the callable
   * @throws E2 If the second supported checked exception is thrown on the callable
   */
  public static <T, E1 extends Exception, E2 extends Exception> T callUninterrupted(
      Callable<T> callable, Class<E1> exceptionClass1, Class<E2> exceptionClass2)
      throws E1, E2 {
    // Thread.interrupted() reads and clears the flag, so the callable runs as if not interrupted;
    // the saved value is restored in the finally block.
    var wasInterrupted = Thread.interrupted();

    T result;
    try {
      result = callable.call();
    } catch (Exception e) {
      if (exceptionClass1.isInstance(e)) {
        throw exceptionClass1.cast(e);
      } else if (exceptionClass2.isInstance(e)) {
        throw exceptionClass2.cast(e);
      } else {
        throw new AssertionError("Unexpected exception type: " + e);
      }
    } finally {
      // Runs on success and on failure, so the caller's interrupt status survives either way.
      if (wasInterrupted) {
        Thread.currentThread().interrupt();
      }
    }

    return result;
  }
}
