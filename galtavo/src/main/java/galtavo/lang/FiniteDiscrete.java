package galtavo.lang;

/** A discrete type that has minimum and maximum values */
public interface FiniteDiscrete<A extends FiniteDiscrete<A>> extends Discrete<A> {
    /**
     * Least and greatest values; isMin and isMax test this value against them.
     */
    A min();
    A max();
    boolean isMin();
    boolean isMax();
}
