/*
 * Helpers to chain a cause, rethrow unchecked throwables, convert any throwable to a chosen
 * exception type and render a stack trace as a string. as() returns the error unchanged when it
 * already has the requested type. Otherwise it builds a wrapper by reflection and sets the error
 * as the wrapper's cause.
 */
package galtavo.lang;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;

/** Exception manipulation utilities */
public class ExceptionTrait {
    
    public static <E extends Throwable> E initCause(E error, Throwable initCause) {
        error.initCause(initCause);
        return error;
    }
    
    /* Rethrowing and conversion of exceptions ***************************************************/
    
    public static void throwIfUnchecked(Throwable error) {
        // RuntimeException and Error are rethrown unchanged; checked throwables and null fall
        // through without effect.
        if (error == null) return;
        else if (error instanceof RuntimeException) throw (RuntimeException) error;
        else if (error instanceof Error) throw (Error) error;
    }
    
    public static void throwAsUnchecked(Throwable error) {
        if (error == null) return;
        else {
            throwIfUnchecked(error);
            // Checked throwables are wrapped, keeping their message and the original as the cause.
            throw new RuntimeException(error.getMessage(), error);
        }
    }
    
    public static <E extends Throwable> E throwIfUncheckedOrGetAs(Class<E> klass, Throwable error) {
        throwIfUnchecked(error);
        return as(klass, error);
    }
    
    /**
     * Tries the String constructor first, with a message such as "From java.io.IOException:
     * java.io.IOException: disk", and then the no-argument constructor. A reflection failure in
     * either yields null and moves on; only when both fail is IllegalArgumentException thrown.
     */
    public static <E extends Throwable> E as(Class<E> klass, Throwable error) {
        if (klass.isInstance(error)) return klass.cast(error);
        E wrapper = asWithMessage(klass, error);
        if (wrapper == null) wrapper = asWithInstance(klass);
        if (wrapper == null) throw new IllegalArgumentException("Exception class "
          + klass.getName()
          + " cannot be instantiated"
        );
        wrapper.initCause(error);
        return wrapper;
    }
    
    protected static <E extends Throwable> E asWithInstance(Class<E> klass) {
        try { return klass.newInstance(); } catch (Exception e) { return null; }
    }
    
    protected static <E extends Throwable> E asWithMessage(Class<E> klass, Throwable error) {
        try {
            Constructor<E> konst = klass.getConstructor(String.class);
            return konst.newInstance("From " + error.getClass().getName() + ": " + error);
        } catch (Exception e) { return null; }
    }
    
    public static String stackTrace(Throwable e) {
        StringWriter out = new StringWriter();
        PrintWriter pout = new PrintWriter(out);
        e.printStackTrace(pout);
        // Flushes before reading so that any buffered output reaches the StringWriter.
        pout.flush();
        return out.toString();
    }
    
}
