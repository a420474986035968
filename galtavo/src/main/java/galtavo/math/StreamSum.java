/*
 * Running sums fed one value at a time, for double and for BigDecimal, each with four strategies:
 * plain addition, Kahan compensation, Neumaier's variant and Klein's second-order variant. A
 * caller creates an accumulator, calls sum or sumAll in stream order, and may read current at any
 * point, which reflects every value passed so far. Every arithmetic step goes through the private
 * add, sub, abs and le overloads, so the double and BigDecimal classes run the same step sequence.
 * memoryUsage estimates an accumulator's size from its fields through the mu overloads.
 */
package galtavo.math;

import java.math.BigDecimal;

import galtavo.lang.memory.BigNumberMemoryUsage;
import galtavo.lang.memory.JavaMemoryUsage;

public class StreamSum {
    private StreamSum() {
        super();
    }

    /**
     * Mutable accumulator of doubles; each sum call changes its fields in place, so one instance
     * follows one stream.
     */
    public interface ForDouble {

        /**
         * Fetches the current sum
         *
         * @return current sum
         */
        double current();

        /**
         * Sums a new value to the current stream.
         *
         * @param x new value
         * @return this same sum
         */
        ForDouble sum(double x);

        /**
         * Estimates this accumulator's size: the field sizes from the mu helpers are summed and
         * passed to jmu.object.
         */
        long memoryUsage(JavaMemoryUsage jmu);

        class Do {
            private Do() {
                super();
            }

            public static void sumAll(ForDouble ss, double[] xs) {
                // Values go in array order, which matters because floating-point addition is not
                // associative; an empty array leaves the sum unchanged, and a null array throws
                // NullPointerException.
                for (var x : xs) {
                    ss.sum(x);
                }
            }
        }

        default ForDouble sumAll(double[] xs) {
            Do.sumAll(this, xs);
            return this;
        }

        /**
         * Plain addition that loses each rounding error, so adding 1.0 to 1e16 leaves 1e16 because
         * the gap between doubles there is 2.
         */
        class Trivial implements ForDouble {
            protected double sum = 0;

            @Override
            public double current() {
                return this.sum;
            }

            @Override
            public ForDouble sum(double x) {
                this.sum = StreamSum.add(this.sum, x);
                return this;
            }

            @Override
            public long memoryUsage(JavaMemoryUsage jmu) {
                return jmu.object(StreamSum.mu(jmu, this.sum));
            }
        }

        /**
         * Kahan summation: c holds the negated low-order part dropped by the last addition and is
         * removed from the next input before that input is added.
         */
        class Kahan implements ForDouble {
            protected double sum = 0;
            protected double c = 0;

            @Override
            public double current() {
                // Returns sum without c, because the pending correction only takes effect through
                // the next input.
                return this.sum;
            }

            @Override
            public ForDouble sum(double x) {
                final double y = StreamSum.sub(x, this.c);
                final double t = StreamSum.add(this.sum, y);
                // Trace from sum 1e16, c 0, adding 1.0: t rounds to 1e16, so c = (1e16 - 1e16) - 1
                // = -1; adding 1.0 again gives y = 2 and t = 1e16 + 2 exactly, the true total.
                this.c = StreamSum.sub(StreamSum.sub(t, this.sum), y);
                this.sum = t;
                return this;
            }

            @Override
            public long memoryUsage(JavaMemoryUsage jmu) {
                return jmu.object(StreamSum.mu(jmu, this.sum) + StreamSum.mu(jmu, this.c));
            }
        }

        /**
         * Neumaier's variant: lost low-order parts pile up in c and are added back only in
         * current, and the error formula depends on which operand is larger, so it still holds
         * when x outweighs the running sum.
         */
        class Neumaier implements ForDouble {
            protected double sum = 0;
            protected double c = 0;

            @Override
            public double current() {
                return StreamSum.add(this.sum, this.c);
            }

            @Override
            public ForDouble sum(double x) {
                final double t = StreamSum.add(this.sum, x);
                // Subtracting t from the larger-magnitude operand and then adding the smaller one
                // recovers what rounding dropped. Trace 1, 1e100, 1, -1e100: sum ends at 0 and c
                // at 2, so current gives the true 2, while Kahan's version above ends at 0.
                if (StreamSum.le(StreamSum.abs(x), StreamSum.abs(this.sum))) {
                    this.c = StreamSum.add(this.c, StreamSum.add(StreamSum.sub(this.sum, t), x));
                } else {
                    this.c = StreamSum.add(this.c, StreamSum.add(StreamSum.sub(x, t), this.sum));
                }
                this.sum = t;
                return this;
            }

            @Override
            public long memoryUsage(JavaMemoryUsage jmu) {
                return jmu.object(StreamSum.mu(jmu, this.sum) + StreamSum.mu(jmu, this.c));
            }
        }

        /**
         * Klein's second-order variant: the first-order error c of each addition is itself added
         * into cs with the same larger-operand rule, and the rounding error cc of that second
         * addition accumulates in ccs.
         */
        class Klein implements ForDouble {
            protected double sum = 0;
            protected double cs = 0;
            protected double ccs = 0;

            @Override
            public double current() {
                // Both correction levels count only in the value read here; the stored sum is the
                // plain rounded total.
                return StreamSum.add(StreamSum.add(this.sum, this.cs), this.ccs);
            }

            @Override
            public ForDouble sum(double x) {
                double t = StreamSum.add(this.sum, x);
                final double c = StreamSum.le(StreamSum.abs(x), StreamSum.abs(this.sum))
                        ? StreamSum.add(StreamSum.sub(this.sum, t), x)
                        : StreamSum.add(StreamSum.sub(x, t), this.sum);
                this.sum = t;
                // Second level: t is reused for cs + c, and what that addition loses becomes cc,
                // which is added to ccs without further compensation.
                t = StreamSum.add(this.cs, c);
                final double cc = StreamSum.le(StreamSum.abs(c), StreamSum.abs(this.cs))
                        ? StreamSum.add(StreamSum.sub(this.cs, t), c)
                        : StreamSum.add(StreamSum.sub(c, t), this.cs);
                this.cs = t;
                this.ccs = StreamSum.add(this.ccs, cc);
                return this;
            }

            @Override
            public long memoryUsage(JavaMemoryUsage jmu) {
                return jmu.object(
                        StreamSum.mu(jmu, this.sum) + StreamSum.mu(jmu, this.cs) + StreamSum.mu(jmu, this.ccs));
            }
        }
    }

    /**
     * BigDecimal counterpart of ForDouble, with the same strategies in the same step order through
     * the BigDecimal helper overloads.
     */
    public interface ForBigDecimal {

        /**
         * Fetches the current sum
         *
         * @return current sum
         */
        BigDecimal current();

        /**
         * Sums a new value to the current stream.
         *
         * @param x new value
         * @return this same sum
         */
        ForBigDecimal sum(BigDecimal x);

        long memoryUsage(JavaMemoryUsage jmu);

        class Do {
            private Do() {
                super();
            }

            public static void sumAll(ForBigDecimal ss, BigDecimal[] xs) {
                // Same order rule as the double loop; a null element reaches sum, where the
                // BigDecimal arithmetic throws NullPointerException.
                for (var x : xs) {
                    ss.sum(x);
                }
            }
        }

        default ForBigDecimal sumAll(BigDecimal[] xs) {
            Do.sumAll(this, xs);
            return this;
        }

        class Trivial implements ForBigDecimal {
            /**
             * Starts at BigDecimal.ZERO; BigDecimal.add without a MathContext is exact, so no
             * rounding is lost in this sum.
             */
            protected BigDecimal sum = BigDecimal.ZERO;

            @Override
            public BigDecimal current() {
                return this.sum;
            }

            @Override
            public ForBigDecimal sum(BigDecimal x) {
                this.sum = StreamSum.add(this.sum, x);
                return this;
            }

            @Override
            public long memoryUsage(JavaMemoryUsage jmu) {
                return jmu.object(StreamSum.mu(jmu, this.sum));
            }
        }

        class Kahan implements ForBigDecimal {
            protected BigDecimal sum = BigDecimal.ZERO;
            protected BigDecimal c = BigDecimal.ZERO;

            @Override
            public BigDecimal current() {
                return this.sum;
            }

            @Override
            public ForBigDecimal sum(BigDecimal x) {
                final BigDecimal y = StreamSum.sub(x, this.c);
                final BigDecimal t = StreamSum.add(this.sum, y);
                this.c = StreamSum.sub(StreamSum.sub(t, this.sum), y);
                this.sum = t;
                return this;
            }

            @Override
            public long memoryUsage(JavaMemoryUsage jmu) {
                return jmu.object(StreamSum.mu(jmu, this.sum) + StreamSum.mu(jmu, this.c));
            }
        }

        class Neumaier implements ForBigDecimal {
            protected BigDecimal sum = BigDecimal.ZERO;
            protected BigDecimal c = BigDecimal.ZERO;

            @Override
            public BigDecimal current() {
                return StreamSum.add(this.sum, this.c);
            }

            @Override
            public ForBigDecimal sum(BigDecimal x) {
                final BigDecimal t = StreamSum.add(this.sum, x);
                if (StreamSum.le(StreamSum.abs(x), StreamSum.abs(this.sum))) {
                    this.c = StreamSum.add(this.c, StreamSum.add(StreamSum.sub(this.sum, t), x));
                } else {
                    this.c = StreamSum.add(this.c, StreamSum.add(StreamSum.sub(x, t), this.sum));
                }
                this.sum = t;
                return this;
            }

            @Override
            public long memoryUsage(JavaMemoryUsage jmu) {
                return jmu.object(StreamSum.mu(jmu, this.sum) + StreamSum.mu(jmu, this.c));
            }
        }

        class Klein implements ForBigDecimal {
            protected BigDecimal sum = BigDecimal.ZERO;
            protected BigDecimal cs = BigDecimal.ZERO;
            protected BigDecimal ccs = BigDecimal.ZERO;

            @Override
            public BigDecimal current() {
                return StreamSum.add(StreamSum.add(this.sum, this.cs), this.ccs);
            }

            @Override
            public ForBigDecimal sum(BigDecimal x) {
                BigDecimal t = StreamSum.add(this.sum, x);
                final BigDecimal c = StreamSum.le(StreamSum.abs(x), StreamSum.abs(this.sum))
                        ? StreamSum.add(StreamSum.sub(this.sum, t), x)
                        : StreamSum.add(StreamSum.sub(x, t), this.sum);
                this.sum = t;
                t = StreamSum.add(this.cs, c);
                final BigDecimal cc = StreamSum.le(StreamSum.abs(c), StreamSum.abs(this.cs))
                        ? StreamSum.add(StreamSum.sub(this.cs, t), c)
                        : StreamSum.add(StreamSum.sub(c, t), this.cs);
                this.cs = t;
                this.ccs = StreamSum.add(this.ccs, cc);
                return this;
            }

            @Override
            public long memoryUsage(JavaMemoryUsage jmu) {
                return jmu.object(
                        StreamSum.mu(jmu, this.sum) + StreamSum.mu(jmu, this.cs) + StreamSum.mu(jmu, this.ccs));
            }
        }
    }

    /**
     * Inline method to add double
     *
     * @param a double
     * @param b double
     * @return a + b
     */
    private static double add(double a, double b) {
        return a + b;
    }

    /**
     * Inline method to add BigDecimal
     *
     * @param a BigDecimal
     * @param b BigDecimal
     * @return a + b
     */
    private static BigDecimal add(BigDecimal a, BigDecimal b) {
        return a.add(b);
    }

    /**
     * Inline method to subtract double
     *
     * @param a double
     * @param b double
     * @return a - b
     */
    private static double sub(double a, double b) {
        return a - b;
    }

    /**
     * Inline method to subtract BigDecimal
     *
     * @param a BigDecimal
     * @param b BigDecimal
     * @return a - b
     */
    private static BigDecimal sub(BigDecimal a, BigDecimal b) {
        return a.subtract(b);
    }

    /**
     * Inline method for absolute double
     *
     * @param a double
     * @return abs a
     */
    private static double abs(double a) {
        return Math.abs(a);
    }

    /**
     * Inline method for absolute BigDecimal
     *
     * @param a BigDecimal
     * @return abs a
     */
    private static BigDecimal abs(BigDecimal a) {
        return a.abs();
    }

    /**
     * Inline method for comparative double.
     * 
     * @param a first value
     * @param b second value
     * @return {@code a <= b}
     */
    private static boolean le(double a, double b) {
        // When |x| equals |sum|, either x == sum or x == -sum, and both error formulas then give
        // 0, so the branch a tie takes does not change the result.
        return a <= b;
    }

    /**
     * Inline method for comparative big decimal
     *
     * @param a first value
     * @param b second value
     * @return {@code a < b}
     */
    private static boolean le(BigDecimal a, BigDecimal b) {
        // Strict comparison, so ties take the second branch; as with doubles, both branches agree
        // on a tie.
        return a.compareTo(b) < 0;
    }

    /**
     * The value is not consulted: every double field counts as doubleField() from the memory
     * model.
     */
    private static long mu(JavaMemoryUsage jmu, double x) {
        return jmu.model().doubleField();
    }

    /**
     * Unlike the double overload, the value itself is passed to
     * BigNumberMemoryUsage.decimalMemoryUsage.
     */
    private static long mu(JavaMemoryUsage jmu, BigDecimal x) {
        return BigNumberMemoryUsage.decimalMemoryUsage(jmu, x);
    }
}
