/*
 * Pools reusable objects in several partitions, each a synchronized stack, and picks the partition
 * from the calling thread's id so threads spread over separate locks. Acquire returns null when
 * that partition is empty: the factory only prefills partitions and is handed out through
 * objectFactory for callers to build new objects. Release refuses an object once its partition
 * holds the maximum.
 */
package com.sellalix.deseo.internal.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

public class PartitionedObjectPool<T> {
  protected final List<PoolPartition<T>> partitions;
  private final Supplier<T> objectFactory;

  public PartitionedObjectPool(
      int numberOfPartitions, int minPartitionSize, int maxPartitionSize, Supplier<T> objectFactory) {
    assert numberOfPartitions > 0;
    assert minPartitionSize >= 0;
    assert maxPartitionSize > 0;
    assert maxPartitionSize >= minPartitionSize;

    this.objectFactory = objectFactory;
    partitions = new ArrayList<>(numberOfPartitions);
    for (var i = 0; i < numberOfPartitions; i++) {
      var partition = new PoolPartition<T>(minPartitionSize, maxPartitionSize, objectFactory);
      partitions.add(partition);
    }
  }

  public T acquire() {
    // Thread id 7 with 3 partitions maps to partition 1; the same thread always hits the same
    // partition, so objects released on another thread may land elsewhere.
    PoolPartition<T> partition = partitions.get((int) Thread.currentThread().getId() % partitions.size());
    return partition.acquire();
  }

  public boolean release(T object) {
    PoolPartition<T> partition = partitions.get((int) Thread.currentThread().getId() % partitions.size());
    return partition.release(object);
  }

  public Supplier<T> objectFactory() {
    return objectFactory;
  }

  protected static class PoolPartition<T> {
    protected final List<T> partition;
    private final int maxSize;

    PoolPartition(int minSize, int maxSize, Supplier<T> factory) {
      partition = new ArrayList<>(minSize);
      this.maxSize = maxSize;
      IntStream.range(0, minSize).forEach(n -> partition.add(factory.get()));
    }

    @Nullable
    synchronized T acquire() {
      if (!partition.isEmpty()) {
        // Taking from the end avoids shifting the list.
        return partition.remove(partition.size() - 1);
      }

      return null;
    }

    synchronized boolean release(T object) {
      if (partition.size() >= maxSize) {
        return false;
      }

      return partition.add(object);
    }
  }
}
