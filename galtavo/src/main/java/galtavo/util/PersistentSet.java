/*
 * Declares set operations that return sets, union, intersection and difference, and two helper
 * classes for applying them to any Collection. Do checks whether the first collection implements
 * this interface and, if so, calls its own operation; otherwise it falls back to Emu. Emu builds
 * the result as a collection of the first argument's runtime type, obtained from Cloning, and then
 * adds or filters elements. The result type C always follows the first argument, never the second.
 */
package galtavo.util;

import java.util.Collection;
import java.util.Set;

import galtavo.lang.Cloning;

public interface PersistentSet<A> extends Set<A> {

    PersistentSet<A> union(Collection<A> other);
    PersistentSet<A> intersection(Collection<A> other);
    PersistentSet<A> difference(Collection<A> other);

    class Do {

        @SuppressWarnings("unchecked")
        public static <A, C extends Collection<A>> C union(C c1,
                                                           Collection<A> c2) {
            // The cast to C is unchecked, so with erasure no runtime type test happens here; the
            // PersistentSet result is handed back as C.
            return c1 instanceof PersistentSet ?
                (C) ((PersistentSet<A>) c1).union(c2) :
                Emu.union(c1, c2);
        }

        @SuppressWarnings("unchecked")
        public static <A, C extends Collection<A>> C difference(C c1,
                                                                Collection<A> c2) {
            return c1 instanceof PersistentSet ?
                (C) ((PersistentSet<A>) c1).difference(c2) :
                Emu.difference(c1, c2);
        }

        @SuppressWarnings("unchecked")
        public static <A, C extends Collection<A>> C intersection(C c1,
                                                                  Collection<A> c2) {
            return c1 instanceof PersistentSet ?
                (C) ((PersistentSet<A>) c1).intersection(c2) :
                Emu.intersection(c1, c2);
        }

    }

    class Emu {

        @SuppressWarnings("unchecked")
        public static <A, C extends Collection<A>> C union(C c1,
                                                           Collection<A> c2) {
            // Starts from the object Cloning.uncheckedClone returns for c1 and adds every element
            // of c2. Duplicates follow c1's type: a HashSet {1, 2} with [2, 3] gives {1, 2, 3},
            // while a List would append 2 again.
            final C result = (C) Cloning.uncheckedClone(c1);
            result.addAll(c2);
            return result;
        }

        @SuppressWarnings("unchecked")
        public static <A, C extends Collection<A>> C difference(C c1,
                                                                Collection<A> c2) {
            // Keeps each element of c1 that c2 does not contain, in c1's iteration order, costing
            // one c2.contains per element. Example: {1, 2, 3} minus {2} gives {1, 3}.
            final C result = (C) Cloning.uncheckedNewEmpty(c1);
            for (A v : c1) {
                if (!c2.contains(v)) {
                    result.add(v);
                }
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        public static <A, C extends Collection<A>> C intersection(C c1,
                                                                  Collection<A> c2) {
            final C result = (C) Cloning.uncheckedNewEmpty(c1);
            final Collection<A> gen;
            final Collection<A> test;
            // Iterates the smaller collection and probes the larger, with ties going to c1. Sizes
            // 3 and 100 cost 3 contains calls instead of 100. When c2 is smaller, the elements
            // added are c2's instances, although the result type still comes from c1.
            if (c1.size() <= c2.size()) {
                gen = c1;
                test = c2;
            } else {
                gen = c2;
                test = c1;
            }
            for (A v : gen) {
                if (test.contains(v)) {
                    result.add(v);
                }
            }
            return result;
        }

    }

}
