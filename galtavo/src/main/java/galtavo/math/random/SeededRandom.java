/*
 * Wraps java.util.Random and keeps its seed, so repeat builds a new Random from the same seed and
 * replays the same sequence. The no-argument constructor takes its seed from
 * Seeder.SHARED.generateLong().
 */
package galtavo.math.random;

import java.util.Random;

/**
 * Alias for {@link java.util.Random}.
 */
public class SeededRandom implements RandomKernel {

    protected final long seed;

    protected final Random rnd;

    public SeededRandom(long seed) {
        this.seed = seed;
        this.rnd = new Random(seed);
    }

    public SeededRandom() {
        this(Seeder.SHARED.generateLong());
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public RandomKernel repeat() {
        return new SeededRandom(this.seed);
    }

    @Override
    public double nextDouble() {
        return this.rnd.nextDouble();
    }

    @Override
    public int nextInt() {
        return this.rnd.nextInt();
    }

    @Override
    public long nextLong() {
        return this.rnd.nextLong();
    }

    @Override
    public int nextInt(int bound) {
        // Random.nextInt(bound) returns a value from 0 to bound - 1 and throws
        // IllegalArgumentException when bound is not positive.
        return this.rnd.nextInt(bound);
    }
}
