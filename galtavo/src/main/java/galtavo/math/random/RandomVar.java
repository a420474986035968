/*
 * Continuous random variable with declared bounds and a double draw. Skeleton stores fixed bounds
 * and is non-repeatable by default. Transform1 adds a base variable that subclasses map into their
 * own values, as RVExponential does, overriding isRepeatable and repeat to follow the base.
 */
package galtavo.math.random;

public interface RandomVar extends Generator {

    @Override
    RandomVar repeat();

    double min();

    double max();

    double generate();

    abstract class Skeleton extends Generator.NonRepeatable<RandomVar> implements RandomVar {

        protected final double min;

        protected final double max;

        public Skeleton(double min, double max) {
            this.min = min;
            this.max = max;
        }

        @Override
        public double min() {
            return this.min;
        }

        @Override
        public double max() {
            return this.max;
        }
    }

    abstract class Transform1 extends RandomVar.Skeleton {

        protected final RandomVar base;

        public Transform1(double min, double max, RandomVar base) {
            super(min, max);
            this.base = base;
        }
    }
}
