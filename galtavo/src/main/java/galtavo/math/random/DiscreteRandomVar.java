/*
 * Random variable with integer values, whose bounds and draws are available as double, int and
 * long. Int keeps int bounds and derives every view from them and from the abstract generateInt,
 * so a subclass supplies only generateInt. It stays non-repeatable unless the subclass overrides
 * isRepeatable and repeat.
 */
package galtavo.math.random;

public interface DiscreteRandomVar extends RandomVar {

    @Override
    DiscreteRandomVar repeat();

    int minInt();

    int maxInt();

    int generateInt();

    long minLong();

    long maxLong();

    long generateLong();

    abstract class Int extends Generator.NonRepeatable<DiscreteRandomVar> implements DiscreteRandomVar {

        protected final int min;

        protected final int max;

        public Int(int min, int max) {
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

        @Override
        public double generate() {
            return this.generateInt();
        }

        @Override
        public int minInt() {
            return this.min;
        }

        @Override
        public int maxInt() {
            return this.max;
        }

        @Override
        public abstract int generateInt();

        @Override
        public long minLong() {
            return this.min;
        }

        @Override
        public long maxLong() {
            return this.max;
        }

        /**
         * The long draw widens an int draw, so it never leaves int range.
         */
        @Override
        public long generateLong() {
            return this.generateInt();
        }
    }
}
