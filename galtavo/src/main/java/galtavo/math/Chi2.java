/*
 * Approximates the chi-squared CDF at x with k degrees of freedom as igf(k/2, x/2) over a Stirling
 * estimate of Gamma(k/2); k = 2 uses the exact 1 - e^(-x/2).
 */
package galtavo.math;

public class Chi2 {

    public static double approximation(int k, double x) {
        if (x < 0 || k < 1)
            return 0;
        final double x2 = x * 0.5;
        if (k == 2)
            return 1 - Math.exp(-x2);
        final double k2 = k * 0.5;
        final double num = Gamma.igf(k2, x2);
        if (Double.isNaN(num) || Double.isInfinite(num)
                || num <= 1e-8)
            return 0;
        final double den = Gamma.simpleStirling(k2);
        return num / den;
    }
}
