/*
 * Uniform doubles from min up to upperLimit: max is kept as the largest double below upperLimit,
 * and each draw is min plus rnd.nextDouble() times span. With min 2, upperLimit 5 and nextDouble
 * 0.5, the draw is 3.5.
 */
package galtavo.math.random;

public class RVUniform extends RandomVar.Skeleton {

    protected final RandomKernel rnd;

    protected final double span;

    public RVUniform(RandomKernel rnd, double min, double upperLimit) {
        super(min, Math.nextDown(upperLimit));
        this.rnd = rnd;
        this.span = upperLimit - min;
    }

    public static RVUniform simple(double min, double upperLimit) {
        return new RVUniform(new SeededRandom(), min, upperLimit);
    }

    @Override
    public boolean isRepeatable() {
        return this.rnd.isRepeatable();
    }

    @Override
    public RVUniform repeat() {
        return new RVUniform(this.rnd.repeat(), this.min, this.min + this.span);
    }

    @Override
    public double generate() {
        return this.min + (this.rnd.nextDouble() * this.span);
    }
}
