/*
 * Multiplicative congruential generator: each call replaces the state s with (s * factor) % mod
 * and returns it, and max is mod - 1. The state is an AtomicLong advanced by a compare-and-set
 * loop, so concurrent callers each take a distinct step; repeat restarts from first.
 */
package galtavo.math.random;

import java.util.concurrent.atomic.AtomicLong;

public class CongruentialGenerator implements DiscreteGenerator {

    protected final long factor;

    protected final long mod;

    protected final long first;

    protected final AtomicLong state;

    public CongruentialGenerator(long factor, long mod, long first) {
        this.factor = factor;
        this.mod = mod;
        this.first = first;
        this.state = new AtomicLong(first);
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public DiscreteGenerator repeat() {
        return new CongruentialGenerator(this.factor, this.mod, this.first);
    }

    @Override
    public long min() {
        return 0;
    }

    @Override
    public long max() {
        return this.mod - 1;
    }

    @Override
    public int generateInt() {
        return (int) this.generateLong();
    }

    @Override
    public long generateLong() {
        long value, next;
        do {
            value = this.state.get();
            // With factor 3, mod 7 and first 1, the draws run 3, 2, 6, 4, 5, 1, and then the cycle
            // repeats.
            next = (value * this.factor) % this.mod;
        } while (!this.state.compareAndSet(value, next));
        return next;
    }
}
