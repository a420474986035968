package com.sellalix.deseo.internal.utils;

import javax.annotation.Nonnull;

/**
 * Provider of a reference counted resource
 *
 * <p>Each time the resource is needed you should use acquire() and each time it is not needed
 * anymore you should use release(). In this way, only in the first acquire() the factory will be
 * used to provide the resource and only in the last release() the disposer will be called.
 *
 * <p>This allows to have the acquisition of the resource as lazy as possible but still to guarantee
 * the release when it is not needed anymore.
 *
 * @param <T> The type of the handled resource
 */
public class RefCountedProvider<T, FE extends Exception, DE extends Exception> {
  /**
   * The resource is non-null exactly while referenceCount is above zero.
   */
  private T resource = null;
  private int referenceCount = 0;
  RefCountedProviderSupplier<T, FE> factory;
  RefCountedProviderConsumer<T, DE> disposer;

  public RefCountedProvider(
      RefCountedProviderSupplier<T, FE> factory, RefCountedProviderConsumer<T, DE> disposer) {
    this.factory = factory;
    this.disposer = disposer;
  }

  /**
   * Acquire the handled resource
   *
   * <p>Each call to acquire should be matched with a call to release to guarantee the right cleanup
   * of the resource
   *
   * @return The acquired resource
   * @throws FE if there is a problem acquiring the handled resource
   */
  @Nonnull
  public synchronized T acquire() throws FE {
    if (resource == null) {
      assert referenceCount == 0;
      // If the factory throws, resource stays null and the count stays 0, so the next acquire
      // retries.
      resource = factory.get();
      referenceCount = 1;
    } else {
      assert referenceCount > 0;
      referenceCount++;
    }

    return resource;
  }

  /**
   * Release the handled resource
   *
   * @throws DE if there is a problem when disposing the resource
   */
  public synchronized void release() throws DE {
    assert referenceCount > 0;
    assert resource != null;

    // The count is decremented before disposing, so a failing disposer still leaves it at 0.
    referenceCount--;
    if (referenceCount == 0) {
      try {
        disposer.accept(resource);
      } finally {
        // Cleared even if the disposer throws, so the next acquire builds a new resource.
        resource = null;
      }
    }
  }

  @FunctionalInterface
  public interface RefCountedProviderSupplier<T, E extends Exception> {
    T get() throws E;
  }

  @FunctionalInterface
  public interface RefCountedProviderConsumer<T, E extends Exception> {
    void accept(T resource) throws E;
  }
}
