/*
 * Strings of random length: each generate call draws a length from lengths, then that many code
 * points through FixLengthRandomStringGenerator.buildString. The generator is repeatable only when
 * both variables are, and a negative drawn length makes buildString throw.
 */
package galtavo.math.random;

public class RandomStringGenerator implements StringGenerator {

    protected final DiscreteRandomVar lengths;

    protected final DiscreteRandomVar codepoints;

    public RandomStringGenerator(DiscreteRandomVar lengths, DiscreteRandomVar codepoints) {
        this.lengths = lengths;
        this.codepoints = codepoints;
    }

    @Override
    public boolean isRepeatable() {
        return this.lengths.isRepeatable() && this.codepoints.isRepeatable();
    }

    @Override
    public RandomStringGenerator repeat() {
        return new RandomStringGenerator(this.lengths.repeat(), this.codepoints.repeat());
    }

    @Override
    public String generate() {
        return FixLengthRandomStringGenerator.buildString(this.lengths.generateInt(), this.codepoints);
    }
}
