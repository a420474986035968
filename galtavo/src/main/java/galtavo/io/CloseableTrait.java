/*
 * Static helpers close groups of AutoCloseables under four failure policies: rethrow only the
 * first failure, raise every failure as one CollectedIOException, swallow failures, or log them as
 * warnings. Every group variant skips null entries and keeps closing after a failure. open turns
 * ids into a list of opened Closeables, and if an opening fails it closes the ones already opened
 * before rethrowing.
 */
package galtavo.io;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import galtavo.lang.ExceptionCollector;
import galtavo.lang.ExceptionTrait;

public class CloseableTrait {
    public static final Logger log = Logger.getLogger(CloseableTrait.class.getName());


    /**
     * Only the first failure is kept, and later objects are still closed. That failure is passed
     * to ExceptionTrait.throwIfUncheckedOrGetAs, and the result is thrown.
     */
    public static void closeRaisingFirst(Iterable<? extends AutoCloseable> objs) throws IOException {
        Throwable first = null;
        for (AutoCloseable obj : objs) {
            if (obj == null) continue;
            try { obj.close(); }
            catch (Exception e) { if (first == null) first = e; }
        }
        if (first != null) throw ExceptionTrait.throwIfUncheckedOrGetAs(IOException.class, first);
    }

    public static void closeRaisingFirst(AutoCloseable[] objs) throws IOException {
        Throwable first = null;
        for (AutoCloseable obj : objs) {
            if (obj != null) try { obj.close(); }
                             catch (Exception e) { if (first == null) first = e; }
        }
        if (first != null) throw ExceptionTrait.throwIfUncheckedOrGetAs(IOException.class, first);
    }

    public static void closeRaisingAll(Iterable<? extends AutoCloseable> objs) throws IOException {
        // The collector is created only on the first failure. With no failures it stays null, and
        // raise then does nothing.
        ExceptionCollector<IOException, CollectedIOException> errors = null;
        for (AutoCloseable obj : objs) {
            if (obj == null) continue;
            try { obj.close(); }
            catch (Exception e) {
                if (errors == null) errors = CollectedIOException.collector();
                errors.addAny(e);
            }
        }
        CollectedIOException.raise(errors);
    }

    public static void closeRaisingAll(AutoCloseable[] objs) throws IOException {
        ExceptionCollector<IOException, CollectedIOException> errors = null;
        for (AutoCloseable obj : objs) {
            if (obj == null) continue;
            try { obj.close(); }
            catch (Exception e) {
                if (errors == null) errors = CollectedIOException.collector();
                errors.addAny(e);
            }
        }
        CollectedIOException.raise(errors);
    }

    public static void closeSilently(AutoCloseable obj) {
        // Any Exception from close is discarded with no trace.
        if (obj != null) try { obj.close(); } catch (Exception e) { }
    }

    public static void closeSilently(Iterable<? extends AutoCloseable> objs) {
        for (AutoCloseable obj : objs) closeSilently(obj);
    }

    public static void closeLogging(AutoCloseable obj) {
        closeLogging(log, obj);
    }

    public static void closeLogging(Logger log, AutoCloseable obj) {
        // The warning names the object through its toString and keeps the exception as the logged
        // cause.
        if (obj != null) try { obj.close(); } catch (Exception e) { log.log(Level.WARNING, "While closing " + obj + ": " + e.getMessage(), e); }
    }

    public static void closeLogging(Iterable<? extends AutoCloseable> objs) {
        closeLogging(log, objs);
    }

    public static void closeLogging(Logger log, Iterable<? extends AutoCloseable> objs) {
        for (AutoCloseable obj : objs) closeLogging(log, obj);
    }


    public static <T,C extends Closeable> List<C> open(Collection<T> ids, Opener<T,C> opener) throws IOException {
        // The list is sized to ids and holds the opened streams in iteration order.
        ArrayList<C> xs = new ArrayList<>(ids.size());
        try {
            for (T x : ids) xs.add(opener.open(x));
            return xs;
        }
        catch (IOException e) {
            // Only an IOException triggers this cleanup. The opened streams are closed with
            // logging so their own failures do not replace e.
            closeLogging(xs);
            throw e;
        }
    }
}
