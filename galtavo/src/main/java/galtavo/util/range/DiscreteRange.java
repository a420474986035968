/*
 * Describes a closed range by its first and last key and builds tests, comparisons and splits on
 * those two ends through the keys' Discrete methods. Implementations supply first, last and
 * extremes. Every default that yields a new range goes through extremes, so the result keeps the
 * implementation's own type. Default holds static forms of the comparisons and splits, Trait a
 * linear search over a list, and Extremes the plain two-field implementation.
 */
package galtavo.util.range;

import java.util.List;

import galtavo.lang.Discrete;

public interface DiscreteRange<A extends Discrete<A>> {

    public A first();

    public A last();

    /**
     * Builds a range of the implementation's own type from two ends; first(A), last(A), below and
     * above all rely on it.
     */
    public DiscreteRange<A> extremes(A first, A last);

    /**
     * A range counts as empty once first().gt(last()); TreeDiscreteMap's put and def skip such
     * ranges.
     */
    public default boolean isEmpty() {
        return first().gt(last());
    }

    public default boolean contains(A x) {
        return first().le(x) && last().ge(x);
    }

    public default boolean contains(DiscreteRange<A> xs) {
        return first().le(xs.first()) && last().ge(xs.last());
    }

    public default boolean intersects(DiscreteRange<A> xs) {
        return first().le(xs.last()) && last().ge(xs.first());
    }

    public default boolean touches(A x) {
        return !x.llt(first()) && !last().llt(x);
    }

    public default boolean touches(DiscreteRange<A> xs) {
        return !xs.last().llt(first()) && !last().llt(xs.first());
    }

    public default boolean isFollowedBy(A x) {
        return last().isPred(x);
    }

    public default boolean isFollowedBy(DiscreteRange<A> xs) {
        return last().isPred(xs.first());
    }

    public default boolean isPrecededBy(A x) {
        return x.isPred(first());
    }

    /**
     * Delegates to xs.isFollowedBy(this), so the test is xs.last().isPred(first()).
     */
    public default boolean isPrecededBy(DiscreteRange<A> xs) {
        return xs.isFollowedBy(this);
    }

    public default int ffcmp(DiscreteRange<A> xs) {
        return first().cmp(xs.first());
    }

    public default int flcmp(DiscreteRange<A> xs) {
        return first().cmp(xs.last());
    }

    public default int lfcmp(DiscreteRange<A> xs) {
        return last().cmp(xs.first());
    }

    public default int llcmp(DiscreteRange<A> xs) {
        return last().cmp(xs.last());
    }

    /**
     * Null sorts before any range; otherwise ranges order by first key, then by last key, so [1-3]
     * comes before [1-5], which comes before [2-2].
     */
    public default int cmp(DiscreteRange<A> other) {
        if (other == null)
            return 1;
        int c = ffcmp(other);
        return c != 0 ? c : llcmp(other);
    }

    public default boolean lt(DiscreteRange<A> other) { return cmp(other) <  0; }
    public default boolean le(DiscreteRange<A> other) { return cmp(other) <= 0; }
    public default boolean gt(DiscreteRange<A> other) { return cmp(other) >  0; }
    public default boolean ge(DiscreteRange<A> other) { return cmp(other) >= 0; }

    public default DiscreteRange<A> first(A first) { return extremes(first, last()); }
    public default DiscreteRange<A> last(A last) { return extremes(first(), last); }

    /**
     * Keeps the part of this range before above starts, ending at above.first().pred(); if pred
     * steps down by one on integer keys, [1-10] with above [4-6] gives [1-3].
     */
    public default DiscreteRange<A> below(DiscreteRange<A> above) {
        return Default.below(this, above);
    }

    /**
     * Keeps the part after below ends, starting at below.last().succ(); with integer keys [1-10]
     * and below [4-6] this gives [7-10].
     */
    public default DiscreteRange<A> above(DiscreteRange<A> below) {
        return Default.above(this, below);
    }

    /**
     * Static forms that implementations overriding the defaults can still call; the default below
     * and above delegate here.
     */
    public static class Default {

        public static <A extends Discrete<A>> int ffcmp(DiscreteRange<A> xs, DiscreteRange<A> ys) {
            return xs.first().cmp(ys.first());
        }

        public static <A extends Discrete<A>> int flcmp(DiscreteRange<A> xs, DiscreteRange<A> ys) {
            return xs.first().cmp(ys.last());
        }

        public static <A extends Discrete<A>> int lfcmp(DiscreteRange<A> xs, DiscreteRange<A> ys) {
            return xs.last().cmp(ys.first());
        }

        public static <A extends Discrete<A>> int llcmp(DiscreteRange<A> xs, DiscreteRange<A> ys) {
            return xs.last().cmp(ys.last());
        }

        public static <A extends Discrete<A>> DiscreteRange<A> below(DiscreteRange<A> range, DiscreteRange<A> above) {
            return range.extremes(
                    range.first(),
                    above.first().pred());
        }

        public static <A extends Discrete<A>> DiscreteRange<A> above(DiscreteRange<A> range, DiscreteRange<A> below) {
            return range.extremes(
                    below.last().succ(),
                    range.last());
        }
    }

    public static class Trait {

        /**
         * Scans rs in list order and returns the first range containing a, or null when none does,
         * which includes an empty list.
         */
        public static <A extends Discrete<A>, R extends DiscreteRange<A>> R
        firstWith(List<R> rs, A a) {
            for (R r : rs) {
                if (r.contains(a))
                    return r;
            }
            return null;
        }
    }

    /**
     * An immutable pair of ends; its extremes always returns another Extremes.
     */
    public static class Extremes<A extends Discrete<A>> implements DiscreteRange<A> {

        protected final A first;
        protected final A last;

        public Extremes(A first, A last) {
            this.first = first;
            this.last = last;
        }

        public static <A extends Discrete<A>> DiscreteRange.Extremes<A> of(A first, A last) {
            return new DiscreteRange.Extremes<A>(first, last);
        }

        @Override
        public A first() {
            return first;
        }

        @Override
        public A last() {
            return last;
        }

        @Override
        public DiscreteRange.Extremes<A> extremes(A first, A last) {
            return new DiscreteRange.Extremes<A>(first, last);
        }

        @Override
        public boolean equals(Object other) {
            // Equal only to another Extremes with equal first and last keys, so a different
            // DiscreteRange type with the same ends is never equal.
            return other instanceof DiscreteRange.Extremes && equals((DiscreteRange.Extremes<?>) other);
        }

        public boolean equals(DiscreteRange.Extremes<?> other) {
            return other != null && first.equals(other.first) && last.equals(other.last);
        }

        @Override
        public int hashCode() {
            return first.hashCode() ^ last.hashCode();
        }

        @Override
        public String toString() {
            return "[" + first + " - " + last + "]";
        }
    }
}
