/*
 * Uniform integers from min up to but not including upperLimit: each draw is min plus
 * rnd.nextInt(span). With min 1 and upperLimit 7, span is 6, max is 6 and the draws run from 1 to
 * 6.
 */
package galtavo.math.random;

public class DRVUniform extends DiscreteRandomVar.Int {

    protected final RandomKernel rnd;

    protected final int span;

    public DRVUniform(RandomKernel rnd, int min, int upperLimit) {
        super(min, upperLimit - 1);
        this.rnd = rnd;
        this.span = upperLimit - min;
    }

    public static DRVUniform simple(int span) {
        return simple(0, span);
    }

    public static DRVUniform simple(int min, int upperLimit) {
        return new DRVUniform(new SeededRandom(), min, upperLimit);
    }

    @Override
    public boolean isRepeatable() {
        return this.rnd.isRepeatable();
    }

    @Override
    public DRVUniform repeat() {
        // Rebuilds upperLimit as min + span, so the repeat covers the same range.
        return new DRVUniform(this.rnd.repeat(), this.min, this.min + this.span);
    }

    @Override
    public int generateInt() {
        return this.min + this.rnd.nextInt(this.span);
    }
}
