package com.sellalix.deseo.general;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Yields the elements of each part in turn, without copying them: taking an element from this
 * iterator takes it from the part that holds it.
 */
public class FlattenedIterator<T> implements Iterator<T>
{
    /**
     * Iterator over the parts not yet exhausted.
     */
    private final Iterator<? extends Iterator<? extends T>> parts;

    /**
     * Part the next element is taken from, or {@code null} before the first part is reached.
     */
    private Iterator<? extends T> current = null;

    /**
     * Create a iterator.
     *
     * @param parts Iterators whose elements are yielded, in order.
     */
    public FlattenedIterator(final Iterable<? extends Iterator<? extends T>> parts)
    {
        this.parts = parts.iterator();
    }

    @Override
    public boolean hasNext()
    {
        // Empty parts are skipped; a part that has an element stays current, so repeated
        // hasNext() calls consume nothing.
        while (current == null || !current.hasNext())
        {
            if (!parts.hasNext())
            {
                return false;
            }

            current = parts.next();
        }

        return true;
    }

    @Override
    public T next()
    {
        if (!hasNext())
        {
            throw new NoSuchElementException("Called next() on exhausted FlattenedIterator");
        }

        return current.next();
    }
}
