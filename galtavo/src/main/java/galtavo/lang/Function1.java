/*
 * Defines the one-argument function type. Trait.firstNonNull returns the first non-null result
 * over a collection in iteration order, or null if there is none.
 */
package galtavo.lang;

import java.util.Collection;

/** General function definition */
public interface Function1<A, B> {
    /** An invocation to a function */
    B eval(A x);
    
    public static class Trait {
        public static <A, B> B firstNonNull(Function1<A, B> f, Collection<A> xs) {
            for (A x: xs) {
                B y = f.eval(x);
                if (y != null) return y;
            }
            return null;
        }
    }
}
