/*
 * Checks galtavo's integer helpers, the gamma and chi-square approximations, Kahan summation, the
 * seeded random generators, the memory-size calculator and three-valued logic against values
 * worked out by hand. Each test calls the library directly and compares with fixed numbers. The
 * generator tests also check that a generator obtained through repeat() gives back the same
 * sequence from its start.
 */
package galtavo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import org.junit.jupiter.api.Test;

import galtavo.lang.MathTrait;
import galtavo.lang.memory.JavaMemoryCostModels;
import galtavo.lang.memory.MemoryCalculator;
import galtavo.logic.L3;
import galtavo.math.Chi2;
import galtavo.math.Gamma;
import galtavo.math.StreamSum;
import galtavo.math.random.CongruentialGenerator;
import galtavo.math.random.DRVUniform;
import galtavo.math.random.FixLengthRandomStringGenerator;
import galtavo.math.random.SeededRandom;

/** Maths and random generators, memory-cost models, three-valued logic. */
class MathLogicTest {

    @Test
    void mathsAndRandomGenerators() {
        // The result lies in [0, 3), unlike Java's % which gives -1 here: -7 = 3 * (-3) + 2.
        assertThat(MathTrait.mod(-7, 3)).isEqualTo(2);
        // Rounds down to a multiple of 3 toward negative infinity: -9 <= -7 < -6.
        assertThat(MathTrait.Signed.floor(-7, 3)).isEqualTo(-9);
        // Rounds up to the next multiple of 3: 7 becomes 9.
        assertThat(MathTrait.ceil(7, 3)).isEqualTo(9);
        // 84 = 2^2 * 3 * 7 and 36 = 2^2 * 3^2, so the common part is 2^2 * 3 = 12.
        assertThat(MathTrait.gcd(84, 36)).isEqualTo(12);
        assertThat(MathTrait.pow(3, 5)).isEqualTo(243);
        assertThat(MathTrait.digits(1000)).isEqualTo(4);
        // Gamma(5) = 4! = 24, so the approximation must land within 1e-6 of it.
        assertThat(Gamma.spouge(5)).isCloseTo(24, within(1e-6));
        // With 2 degrees of freedom the chi-square CDF is 1 - e^(-x/2), which at x = 2 is exactly
        // 1 - e^-1.
        assertThat(Chi2.approximation(2, 2)).isCloseTo(1 - Math.exp(-1), within(1e-12));
        // The 95% quantile of chi-square with 3 degrees of freedom is 7.815.
        assertThat(Chi2.approximation(3, 7.815)).isCloseTo(0.95, within(0.005));
        // A statistic far in the tail still sums the series to its end.
        assertThat(Chi2.approximation(3, 500)).isCloseTo(1, within(1e-3));
        // The first slot is 1e16 and the 10,000 others are 1.0.
        double[] xs = new double[10_001];
        xs[0] = 1e16;
        java.util.Arrays.fill(xs, 1, xs.length, 1.0);
        // At 1e16 a double's spacing is 2, so plain addition rounds each 1.0 away. Only the
        // compensated Kahan sum keeps all 10,000.
        assertThat(new StreamSum.ForDouble.Kahan().sumAll(xs).current()).isEqualTo(1e16 + 10_000);

        // The minimal standard generator: 16807^n mod (2^31 - 1), from 1.
        CongruentialGenerator g = new CongruentialGenerator(16807, Integer.MAX_VALUE, 1);
        // 16807 * 1 mod (2^31 - 1) = 16807.
        assertThat(g.generateLong()).isEqualTo(16807);
        // 16807^2 = 282475249, which is below 2^31 - 1, so no reduction happens.
        assertThat(g.generateLong()).isEqualTo(282475249);
        // repeat() starts again from seed 1, so its first value is 16807 again.
        assertThat(g.repeat().generateLong()).isEqualTo(16807);

        // The upper bound 7 is exclusive, so the values lie in 1..6.
        DRVUniform dice = new DRVUniform(new SeededRandom(9), 1, 7);
        // Taken before any draw, so it must replay the same 100 values that dice produces.
        DRVUniform again = dice.repeat();
        for (int i = 0; i < 100; i++) {
            int d = dice.generateInt();
            assertThat(d).isBetween(1, 6).isEqualTo(again.generateInt());
        }
        // The bound 'z' + 1 is exclusive, so 'z' itself can appear in each of the 8 characters.
        String s = new FixLengthRandomStringGenerator(8, new DRVUniform(new SeededRandom(1), 'a', 'z' + 1)).generate();
        assertThat(s).hasSize(8).matches("[a-z]{8}");
    }

    /**
     * Holds one int, one long and two references (next and data), which is the layout the byte
     * counts below are worked from.
     */
    static class Node { int x; long y; Node next; int[] data; }

    @Test
    void memoryCostModelsCountEachObjectOnce() throws Exception {
        // a and b point at each other and share one array. The calculator must end the cycle and
        // count the array only once, giving two nodes plus one array.
        Node a = new Node(), b = new Node();
        a.next = b;
        b.next = a;
        a.data = b.data = new int[3];
        // Per node: header 16 + int 4 + long 8 + two references 16 = 44, aligned to 48. The shared
        // array: header 16 + 3 * 4 = 28, aligned to 32.
        assertThat(new MemoryCalculator(JavaMemoryCostModels.B64).sizeOf(a)).isEqualTo(48 + 48 + 32);
        // 32-bit model: 12 + 4 + 8 + 8 = 32; 12 + 12 = 24.
        assertThat(new MemoryCalculator(JavaMemoryCostModels.B32).sizeOf(a)).isEqualTo(32 + 32 + 24);
    }

    @Test
    void memoryCalculatorWalksALongChain() throws Exception {
        // Every data field stays null, so each node costs exactly one node size and no array is
        // added.
        Node head = new Node();
        for (int i = 1; i < 100_000; i++) {
            Node n = new Node();
            n.next = head;
            head = n;
        }
        // 48 bytes per node, as above; the walk must not nest one call per node.
        assertThat(new MemoryCalculator(JavaMemoryCostModels.B64).sizeOf(head)).isEqualTo(100_000L * 48);
    }

    @Test
    void threeValuedLogic() {
        // AND with FALSE is FALSE whatever the other side is, while AND with TRUE takes on the
        // other side's UNKNOWN.
        assertThat(L3.TRUE.and(L3.UNKNOWN)).isEqualTo(L3.UNKNOWN);
        assertThat(L3.FALSE.and(L3.UNKNOWN)).isEqualTo(L3.FALSE);
        assertThat(L3.TRUE.or(L3.UNKNOWN)).isEqualTo(L3.TRUE);
        assertThat(L3.UNKNOWN.not()).isEqualTo(L3.UNKNOWN);
        // then is implication: FALSE implies anything is TRUE, and TRUE implies FALSE is FALSE.
        assertThat(L3.FALSE.then(L3.TRUE)).isEqualTo(L3.TRUE);
        assertThat(L3.UNKNOWN.then(L3.FALSE)).isEqualTo(L3.UNKNOWN);
        // UNKNOWN implies UNKNOWN gives TRUE, while UNKNOWN implies FALSE stays UNKNOWN.
        assertThat(L3.UNKNOWN.then(L3.UNKNOWN)).isEqualTo(L3.TRUE);
        assertThat(L3.TRUE.then(L3.FALSE)).isEqualTo(L3.FALSE);
        assertThat(L3.valueOf("TRUE")).isEqualTo(L3.TRUE);
        // A string that names no value parses to an unknown value instead of throwing.
        assertThat(L3.valueOf("maybe").unknown()).isTrue();
    }
}
