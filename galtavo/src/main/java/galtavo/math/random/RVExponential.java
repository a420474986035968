/*
 * Exponential variable by inverse transform: for u from base in [0, 1), log1p(-u) divided by
 * -lambda equals -ln(1 - u) / lambda, which is non-negative for positive lambda. With lambda 2 and
 * u 0.5, the result is about 0.347. repeat negates ml back to lambda.
 */
package galtavo.math.random;

public class RVExponential extends RandomVar.Transform1 {

    protected final double ml;

    public RVExponential(RandomVar uniform, double lambda) {
        super(0, Double.POSITIVE_INFINITY, uniform);
        this.ml = -lambda;
    }

    public static RVExponential simple(double lambda) {
        return new RVExponential(RVUniform.simple(0, 1), lambda);
    }

    @Override
    public boolean isRepeatable() {
        return this.base.isRepeatable();
    }

    @Override
    public RVExponential repeat() {
        return new RVExponential(this.base.repeat(), -this.ml);
    }

    @Override
    public double generate() {
        return Math.log1p(-this.base.generate()) / this.ml;
    }
}
