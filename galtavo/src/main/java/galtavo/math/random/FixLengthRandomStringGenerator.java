/*
 * Builds strings of a fixed count of code points, each drawn from the codepoints variable;
 * RandomStringGenerator also uses buildString, with a length drawn per string.
 */
package galtavo.math.random;

public class FixLengthRandomStringGenerator implements StringGenerator {

    protected final int length;

    protected final DiscreteRandomVar codepoints;

    public FixLengthRandomStringGenerator(int length, DiscreteRandomVar codepoints) {
        this.length = length;
        this.codepoints = codepoints;
    }

    @Override
    public boolean isRepeatable() {
        return this.codepoints.isRepeatable();
    }

    @Override
    public FixLengthRandomStringGenerator repeat() {
        return new FixLengthRandomStringGenerator(this.length, this.codepoints.repeat());
    }

    @Override
    public String generate() {
        return FixLengthRandomStringGenerator.buildString(this.length, this.codepoints);
    }

    public static String buildString(int len, DiscreteRandomVar codepoints) {
        // A negative len throws NegativeArraySizeException here.
        final StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            final int c = codepoints.generateInt();
            // A supplementary code point adds two chars, so length() can exceed len; an invalid
            // code point throws IllegalArgumentException.
            sb.appendCodePoint(c);
        }
        return sb.toString();
    }
}
