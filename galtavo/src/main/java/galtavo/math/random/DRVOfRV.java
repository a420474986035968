/*
 * Discretizes a continuous random variable: each draw takes base.generate(), maps it to a long
 * with disc (Math.round, FLOOR, CEIL or any given function) and clamps the result into [min, max].
 * The bounds are the given min and max, not those of base, and repeat rebuilds around
 * base.repeat() with the same disc, so repeatability follows base.
 */
package galtavo.math.random;

import java.util.function.DoubleToLongFunction;

public class DRVOfRV implements DiscreteRandomVar {

    protected final RandomVar base;

    protected final long min;

    protected final long max;

    protected final DoubleToLongFunction disc;

    public DRVOfRV(RandomVar base, long min, long max, DoubleToLongFunction disc) {
        this.base = base;
        this.min = min;
        this.max = max;
        this.disc = disc;
    }

    public static DoubleToLongFunction FLOOR = v -> (long) Math.floor(v);

    public static DoubleToLongFunction CEIL = v -> (long) Math.ceil(v);

    public static DRVOfRV rounding(RandomVar base, long min, long max) {
        return new DRVOfRV(base, min, max, Math::round);
    }

    public static DRVOfRV flooring(RandomVar base, long min, long max) {
        return new DRVOfRV(base, min, max, DRVOfRV.FLOOR);
    }

    public static DRVOfRV ceiling(RandomVar base, long min, long max) {
        return new DRVOfRV(base, min, max, DRVOfRV.CEIL);
    }

    @Override
    public boolean isRepeatable() {
        return this.base.isRepeatable();
    }

    @Override
    public DRVOfRV repeat() {
        return new DRVOfRV(this.base.repeat(), this.min, this.max, this.disc);
    }

    @Override
    public double min() {
        return this.min;
    }

    @Override
    public double max() {
        return this.max;
    }

    @Override
    public double generate() {
        // The double view is the clamped long draw, so every value it returns is whole.
        return this.generateLong();
    }

    @Override
    public int minInt() {
        // Clamped into int range before the cast, so a long bound beyond int range reports the
        // nearest int limit.
        return (int) Math.max(Integer.MIN_VALUE, this.min);
    }

    @Override
    public int maxInt() {
        return (int) Math.min(this.max, Integer.MAX_VALUE);
    }

    @Override
    public int generateInt() {
        final double v = this.base.generate();
        return (int) Math.max(this.min, Math.min(this.disc.applyAsLong(v), this.max));
    }

    @Override
    public long minLong() {
        return this.min;
    }

    @Override
    public long maxLong() {
        return this.max;
    }

    @Override
    public long generateLong() {
        final double v = this.base.generate();
        // With flooring, min 0 and max 9: 3.7 gives 3, 12.2 is clamped to 9, and -0.5 floors to -1
        // and becomes 0.
        return Math.max(this.min, Math.min(this.disc.applyAsLong(v), this.max));
    }
}
