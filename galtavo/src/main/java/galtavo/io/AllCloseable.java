/*
 * Closes a collection of closeables in iteration order, and keeps trying every one even when an
 * earlier close throws. Each failure goes into one collector, and the finally block raises them
 * together as a CollectedIOException after the loop. The instance close delegates to the same
 * static close.
 */
package galtavo.io;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;

import galtavo.lang.ExceptionCollector;

/**
 * A Closeable which closes all its inner closeables, in incoming order.
 *
 */
public class AllCloseable implements Closeable {
    protected final Collection<? extends Closeable> toClose;


    public AllCloseable(Collection<? extends Closeable> toClose) {
        this.toClose = toClose;
    }


    /*
     * Closeable
     */
    @Override public void close() throws IOException {
        close(toClose);
    }


    /*
     * Utils
     */
    public static void close(Collection<? extends Closeable> toClose) throws IOException {
        ExceptionCollector<IOException, CollectedIOException> ce = CollectedIOException.collector();
        try {
            for (Closeable c : toClose) {
                try { c.close(); }
                catch (Exception e) { ce.addAny(e); }
            }
        } finally { CollectedIOException.raise(ce); }
    }


    /*
     * Object
     */
    @Override public String toString() { return "AllCloseable[" + toClose + "]"; }
}
