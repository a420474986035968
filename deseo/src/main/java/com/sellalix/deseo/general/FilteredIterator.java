package com.sellalix.deseo.general;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

/**
 * Yields only the elements of base that pass the predicate, buffering one matching element ahead.
 */
public class FilteredIterator<T> implements Iterator<T>
{
    /**
     * Iterator on which the filtered iterator is generated.
     */
    private final Iterator<T> base;

    /**
     * Predicate that is applied to the iterated elements.
     */
    private final Predicate<T> predicate;

    /**
     * Next element that passed the predicate and has not been returned yet, or {@code null} if none is buffered.
     */
    T current = null;

    /**
     * Create a iterator.
     *
     * @param base Wrapped iterator.
     * @param predicate Filter to apply over the elements of the wrapped iterator when iterating.
     */
    public FilteredIterator(final Iterator<T> base, final Predicate<T> predicate)
    {
        this.base = base;
        this.predicate = predicate;
    }

    @Override
    public boolean hasNext()
    {
        // A null current means nothing is buffered. A null element that passes the predicate is
        // therefore skipped, not returned. Repeated hasNext() calls consume nothing once an
        // element is buffered.
        while (current == null)
        {
            if (!base.hasNext())
            {
                return false;
            }

            final T next = base.next();
            if (predicate.test(next))
            {
                current = next;
            }
        }

        return true;
    }

    @Override
    public T next()
    {
        if (!hasNext())
        {
            throw new NoSuchElementException("Called next() on exhausted FilteredIterator");
        }

        final T next = current;
        // Clearing the buffer makes the next hasNext() advance base.
        current = null;

        return next;
    }
}
