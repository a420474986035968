package com.sellalix.deseo.internal.utils;

import java.util.EnumMap;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * One pool per enum constant, all created up front, so every index has a pool.
 */
public class IndexedObjectPool<E extends Enum<E>, T> {

    private final EnumMap<E, PartitionedObjectPool<T>> poolsByIndex;

    public IndexedObjectPool(
            final Class<E> enumClass,
            final Function<E, PartitionedObjectPool<T>> poolFactory
    ) {
        this.poolsByIndex = new EnumMap<>(enumClass);
        for (final E index: enumClass.getEnumConstants()) {
            this.poolsByIndex.put(index, poolFactory.apply(index));
        }
    }

    /**
     * Obtains or creates an instance of {@code T} that corresponds to the mapping for the provided {@code index}, using
     * the object factory of the corresponding pool if none is found.
     *
     * @param index The index corresponding to the request.
     *
     * @return An instance, either from the pool or created anew.
     */
    public @Nonnull T acquire(final E index) {
        // When the pool has nothing to hand out, a new object comes from the pool's factory.
        final PartitionedObjectPool<T> pool = this.poolsByIndex.get(index);
        final T customParameters = pool.acquire();
        if (customParameters != null) {
            return customParameters;
        } else {
            return pool.objectFactory().get();
        }
    }

    /**
     * Releases the {@code pooledObject} instance to the {@link PartitionedObjectPool} corresponding to {@code index}.
     *
     * @param index         The index corresponding to the object to be released.
     * @param pooledObject  The object to return to the pool for reuse.
     *
     * @return Whether the object was added to the pool or not.
     */
    public boolean release(final E index, final T pooledObject) {
        // Whether the object is kept is decided by that index's pool.
        return this.poolsByIndex.get(index).release(pooledObject);
    }

}
