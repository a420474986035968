/*
 * Mixes each base draw with System.nanoTime() by XOR, so the output depends on the time of the
 * call and cannot be replayed; the class therefore stays NonRepeatable. Its bounds are the whole
 * long range.
 */
package galtavo.math.random;

public class NowGenerator extends Generator.NonRepeatable<DiscreteGenerator> implements DiscreteGenerator {

    protected final DiscreteGenerator base;

    public NowGenerator(DiscreteGenerator base) {
        this.base = base;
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
        return (int) this.generateLong();
    }

    @Override
    public long generateLong() {
        return this.base.generateLong() ^ System.nanoTime();
    }
}
