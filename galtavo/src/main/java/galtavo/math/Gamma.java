package galtavo.math;

public class Gamma {

    /**
     * Stirling-type estimate of Gamma(x): sqrt(2pi/x) * ((x + 1/(12x - 1/(10x)))/e)^x. For
     * example, x=1 gives about 0.9996.
     */
    public static double simpleStirling(double x) {
        final double _1e = 1 / Math.E; // 1/e ~ 0.3679
        final double pi2 = 2 * Math.PI; // 2pi ~ 6.2832
        double d = 1 / (10 * x);
        d = 1 / ((12 * x) - d);
        d = (d + x) * _1e;
        d = Math.pow(d, x);
        d *= Math.sqrt(pi2 / x);
        return d;
    }

    /**
     * <p>
     * Spouge's approximation of the Gamma function.
     * </p>
     * 
     * @param x argument
     */
    public static double spouge(double x) {
        final int A = 11;
        final double SQRT2PI = Math.sqrt(2 * Math.PI);
        // Dividing by x turns the Gamma(x+1) form into Gamma(x).
        double sc = Math.pow(x + A, x + 0.5) * Math.exp(-(x + A)) / x;
        double f = 1;
        double sum = SQRT2PI;
        for (int k = 1; k < A; k++) {
            // f runs 1, -1, 2, -6, ..., that is (-1)^(k-1)(k-1)!, which gives the coefficients
            // their alternating signs.
            double ck = Math.pow(A - k, k - 0.5) * Math.exp(A - k) / f;
            sum += (ck / (x + k));
            f *= -k;
        }
        return sum * sc;
    }

    /**
     * Lower incomplete gamma by its power series, summed for at least 200 terms and on until the
     * terms no longer count, which a large x needs. A negative x gives 0.
     */
    public static double igf(double s, double x) {
        if (x < 0)
            return 0;
        double sum = 1;
        double frac = 1;
        for (int i = 0; i < 200 || frac > sum * 1e-17; i++) {
            // Term i is x^(i+1) / ((s+1)...(s+i+1)), built from the previous term.
            frac *= x / (s + i + 1);
            sum += frac;
        }
        return (1 / s) * Math.pow(x, s) * Math.exp(-x) * sum;
    }
}
