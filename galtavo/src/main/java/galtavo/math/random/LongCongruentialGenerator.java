/*
 * Multiplicative generator modulo 2^64: each call replaces the state with state * factor, letting
 * long overflow wrap, and returns the new state, so min and max span the whole long range. An
 * AtomicLong advanced by compare-and-set lets concurrent callers each take a distinct step, and
 * repeat restarts from first with the same factor. The lecuyer factories choose among three fixed
 * multipliers, and lecuyer returns lecuyer1.
 */
package galtavo.math.random;

import java.util.concurrent.atomic.AtomicLong;

public class LongCongruentialGenerator implements DiscreteGenerator {

    protected final long factor;

    protected final long first;

    protected final AtomicLong state;

    public LongCongruentialGenerator(long factor, long first) {
        this.factor = factor;
        this.first = first;
        this.state = new AtomicLong(first);
    }

    public static LongCongruentialGenerator lecuyer(long first) {
        return lecuyer1(first);
    }

    public static LongCongruentialGenerator lecuyer1(long first) {
        return new LongCongruentialGenerator(1181783497276652981L, first);
    }

    public static LongCongruentialGenerator lecuyer2(long first) {
        return new LongCongruentialGenerator(7664345821815920749L, first);
    }

    public static LongCongruentialGenerator lecuyer3(long first) {
        return new LongCongruentialGenerator(2685821657736338717L, first);
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public DiscreteGenerator repeat() {
        return new LongCongruentialGenerator(this.factor, this.first);
    }

    @Override
    public long min() {
        return Long.MIN_VALUE;
    }

    @Override
    public long max() {
        return Long.MAX_VALUE;
    }

    @Override
    public int generateInt() {
        // The cast keeps only the low 32 bits of the long draw.
        return (int) this.generateLong();
    }

    @Override
    public long generateLong() {
        long value, next;
        do {
            value = this.state.get();
            // A first value of 0 stays 0 at every step.
            next = value * this.factor;
        } while (!this.state.compareAndSet(value, next));
        return next;
    }
}
