/*
 * Provides small Function0 and Function1 building blocks: constants, a null check, map lookup,
 * fan-out of one argument into an array, first-non-null fallbacks, composition, and wrapping a
 * value in a one-entry map. Wrappers call their inner functions on every eval and cache nothing.
 * Mapped, Composed and MapOn1Key have value equality, and hashCode is derived through Hasher.Do
 * from the fields that hashTo adds.
 */
package galtavo.lang;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import galtavo.util.ArrayTrait;
import galtavo.util.CollectionTrait;
import galtavo.util.Hashable;
import galtavo.util.Hasher;

/** Common function implementations */
public class Functions {
    
    /** A constant function */
    public static <A> Constant<A> constant(A result) { return new Constant<>(result); }
    
    /**
     * Returns the same instance on every eval, so a mutable result is shared by all callers.
     */
    public static class Constant<A> implements Function0<A> {
        protected final A result;
        public Constant(A result) { this.result = result; }
        @Override public A eval() { return result; }
    }
    
    /** A function ignoring its argument and always returning the given result */
    public static <A, B> Just<A, B> just(B result) { return new Just<>(result); }
    
    /**
     * The argument is ignored entirely, and the result may itself be null.
     */
    public static class Just<A, B> implements Function1<A, B> {
        protected final B result;
        
        public Just(B result) { this.result = result; }
        
        @Override public B eval(A x) { return result; }
    }
    
    /** Throws an exception when the function yields null. Useful for no null invariance */
    public static class NonNull<A, B> implements Function1<A, B> {
        protected final Function1<A, B> fun;
        
        public NonNull(Function1<A, B> fun) { this.fun = fun; }
        
        @Override public B eval(A x) {
            B y = fun.eval(x);
            // nullFound always throws here. Because it is protected and its return value is
            // assigned to y, a subclass can override it to supply a substitute value instead.
            if (y == null) y = nullFound(x);
            return y;
        }
        
        protected B nullFound(A x) { throw new IllegalArgumentException("Value " + x + " produces a null"); }
    }
    
    /* Mapped *******************************************************************************/
    
    public static <A, B> Function1<A, B> mapped(Map<A, B> map) { return new Mapped<>(map); }
    
    /** Function looking up its argument in a map */
    public static class Mapped<A, B> implements Function1<A, B>, Hashable {
        protected final Map<A, B> map;
        
        public Mapped(Map<A, B> map) { this.map = map; }
        
        /**
         * Gives null both for an absent key and for a key mapped to null; lookup follows the map's
         * own key equality.
         */
        @Override public B eval(A x) { return map.get(x); }
        @Override public String toString() { return "Mapped[" + map + "]"; }
        /**
         * Two Mapped instances are equal when their maps are equal, and hashTo adds exactly the
         * class and the map, so equal instances produce the same hash input.
         */
        @Override public boolean equals(Object other) {
            return other instanceof Mapped && equals((Mapped) other);
        }
        public boolean equals(Mapped other) {
            return other != null && map.equals(other.map);
        }
        @Override public Hasher hashTo(Hasher her) { return her.add(Mapped.class).add(map); }
        @Override public int hashCode() { return Hasher.Do.hashCode(this); }
    }
    
    /* Array parallel ***********************************************************************/
    
    @SafeVarargs public static <A, B> Function1<A, B[]> arrayParallel(
        Class<B> klass , Function1<A, ? extends B>... fs
    ) {
        return new ArrayParallel<>(klass, fs);
    }
    public static <A, B> Function1<A, B[]> arrayParallel(
        Class<B> klass , List<? extends Function1<A, B>> fs
    ) {
        return new ArrayParallel<>(klass, fs);
    }
    
    @SafeVarargs public static <A> Function1<A, Object[]> arrayParallel(Function1<A, Object>... fs) {
        return arrayParallel(Object.class, fs);
    }
    public static <A> Function1<A, Object[]> arrayParallel(List<? extends Function1<A, Object>> fs) {
        return arrayParallel(Object.class, fs);
    }
    
    /**
     * Applies every function to the same argument in order and stores each result at the matching
     * index of an array created by ArrayTrait.array for klass. With no functions the result has
     * length zero.
     */
    public static class ArrayParallel<A, B> implements Function1<A, B[]> {
        
        protected final Class<B> klass;
        protected final Function1<A, ? extends B>[] fs;
        
        @SafeVarargs public ArrayParallel(Class<B> klass, Function1<A, ? extends B>... fs) {
            this.klass = klass;
            // The array is kept as passed, not copied, so if a caller passes an explicit array and
            // later writes to it, this function's behavior changes.
            this.fs = fs;
        }
        
        @SuppressWarnings("unchecked") public ArrayParallel(
            Class<B> klass , List<? extends Function1<A, B>> fs
        ) {
            // Copies the list into an array; the unchecked cast is needed because Java cannot
            // create an array of a generic type directly.
            this(klass, (Function1<A, B>[]) fs.toArray(new Function1[fs.size()]));
        }
        
        @Override public B[] eval(A x) {
            B[] ys = ArrayTrait.array(klass, fs.length);
            for (int i = 0; i < fs.length; i++) ys[i] = fs[i].eval(x);
            return ys;
        }
        
        @Override public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ArrayParallel[");
            for (int i = 0; i < fs.length; i++) {
                if (i > 0) sb.append(", ");
                sb.append(fs[i]);
            }
            return sb.append(']').toString();
        }
    }
    
    /* Otherwise ****************************************************************************/
    
    @SafeVarargs public static <A, B> Function1<A, B> otherwise(Function1<A, B>... cases) {
        return new Otherwise<>(cases);
    }
    
    /**
     * Tries the cases in order and returns the first non-null result, without calling any case
     * after it. It returns null when every case yields null or when there are no cases.
     */
    public static class Otherwise<A, B> implements Function1<A, B> {
        
        protected final Function1<A, B>[] cases;
        
        @SafeVarargs public Otherwise(Function1<A, B>... cases) { this.cases = cases; }
        
        @Override public B eval(A x) {
            for (Function1<A, B> c: cases) {
                B result = c.eval(x);
                if (result != null) return result;
            }
            return null;
        }
        
        @Override public String toString() {
            return "Otherwise[" + CollectionTrait.toString(cases) + "]";
        }
    }
    
    @SafeVarargs public static <A, B> XOtherwise<A, B> xotherwise(Function1<A, B>... cases) {
        return new XOtherwise<>(cases);
    }
    
    /**
     * Behaves like Otherwise but is backed by a list, and otherwise() appends to that list in
     * place and returns this for chaining, so a case added later affects every later eval.
     */
    public static class XOtherwise<A, B> implements Function1<A, B> {
        
        protected final List<Function1<A, B>> cases;
        
        @SafeVarargs public XOtherwise(Function1<A, B>... cases) {
            this.cases = CollectionTrait.arrayList(cases);
        }
        
        public XOtherwise otherwise(Function1<A, B> c) {
            cases.add(c);
            return this;
        }
        
        @Override public B eval(A x) {
            for (Function1<A, B> c: cases) {
                B result = c.eval(x);
                if (result != null) return result;
            }
            return null;
        }
        
        @Override public String toString() {
            // Prints with the same prefix as Otherwise, so toString does not tell the two types
            // apart.
            return "Otherwise[" + cases + "]";
        }
    }
    
    /* Composition *************************************************************************/
    
    public static <A, B, C> Function1<A, C> composed(Function1<B, C> g, Function1<A, B> f) {
        return new Composed<>(g, f);
    }
    
    /**
     * Applies f first and then g to its result; toString prints the pair as f . g, which is the
     * order of application. equals calls g.equals and f.equals, so both must be non-null.
     */
    public static class Composed<A, B, C> implements Function1<A, C>, Hashable {
        protected final Function1<B, C> g;
        protected final Function1<A, B> f;
        
        public Composed(Function1<B, C> g, Function1<A, B> f) {
            this.g = g;
            this.f = f;
        }
        
        @Override public C eval(A x) { return g.eval(f.eval(x)); }
        @Override public String toString() { return "Composed[" + f + " . " + g + "]"; }
        @Override public boolean equals(Object other) {
            return other instanceof Composed && equals((Composed) other);
        }
        public boolean equals(Composed other) {
            return other != null && g.equals(other.g) && f.equals(other.f);
        }
        @Override public Hasher hashTo(Hasher her) { return her.add(Composed.class).add(g).add(f); }
        @Override public int hashCode() { return Hasher.Do.hashCode(this); }
    }
    
    
    public static <A, B, C> Function1<B, C> by(A key, Function1<Map<A, B>, C> fun) {
        return new MapOn1Key<>(key, fun);
    }
    
    /**
     * Wraps a single value in a one-entry map under the fixed key, so by("size", fun).eval(3)
     * calls fun on {size=3}. The map comes from Collections.singletonMap, which is immutable, so
     * fun cannot modify it.
     */
    public static class MapOn1Key<A, B, C> implements Function1<B, C>, Hashable {
        protected final A key;
        protected final Function1<Map<A, B>, C> fun;
        
        public MapOn1Key(A key, Function1<Map<A, B>, C> fun) {
            this.key = key;
            this.fun = fun;
        }
        
        @Override public C eval(B value) { return fun.eval(Collections.singletonMap(key, value)); }
        @Override public String toString() {
            return "MapOn1Key[key: " + key + ", eval: " + fun + "]";
        }
        @Override public boolean equals(Object other) {
            return other instanceof MapOn1Key && equals((MapOn1Key) other);
        }
        public boolean equals(MapOn1Key other) {
            return other != null && key.equals(other.key) && fun.equals(other.fun);
        }
        @Override public Hasher hashTo(Hasher her) {
            return her.add(MapOn1Key.class).add(key).add(fun);
        }
        @Override public int hashCode() { return Hasher.Do.hashCode(this); }
        
    }
    
    
}
