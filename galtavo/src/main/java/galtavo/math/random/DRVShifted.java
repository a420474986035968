/*
 * Offsets a base discrete variable by a fixed int: every bound and every draw, in the double, int
 * and long views, is the base's value plus shift. A base uniform over 0 to 5 shifted by 1 gives 1
 * to 6. repeat shifts a repeat of the base by the same amount, so repeatability follows the base.
 */
package galtavo.math.random;

public class DRVShifted implements DiscreteRandomVar {

    protected final DiscreteRandomVar base;

    protected final int shift;

    public DRVShifted(DiscreteRandomVar base, int shift) {
        this.base = base;
        this.shift = shift;
    }

    @Override
    public boolean isRepeatable() {
        return this.base.isRepeatable();
    }

    @Override
    public DRVShifted repeat() {
        return new DRVShifted(this.base.repeat(), this.shift);
    }

    @Override
    public double min() {
        return this.shift + this.base.min();
    }

    @Override
    public double max() {
        return this.shift + this.base.max();
    }

    @Override
    public double generate() {
        return this.shift + this.base.generate();
    }

    @Override
    public int minInt() {
        return this.shift + this.base.minInt();
    }

    @Override
    public int maxInt() {
        return this.shift + this.base.maxInt();
    }

    @Override
    public int generateInt() {
        return this.shift + this.base.generateInt();
    }

    @Override
    public long minLong() {
        return this.shift + this.base.minLong();
    }

    @Override
    public long maxLong() {
        return this.shift + this.base.maxLong();
    }

    @Override
    public long generateLong() {
        return this.shift + this.base.generateLong();
    }
}
