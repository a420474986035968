/*
 * Root of all value sources: isRepeatable says whether repeat can rebuild the source, and
 * NonRepeatable answers false and throws IllegalStateException from repeat.
 */
package galtavo.math.random;

public interface Generator {

    boolean isRepeatable();

    Generator repeat();

    class NonRepeatable<This extends Generator> implements Generator {
        @Override
        public boolean isRepeatable() {
            return false;
        }

        @Override
        public This repeat() {
            throw new IllegalStateException("Cannot be repeated");
        }
    }
}
