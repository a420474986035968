/*
 * Uniform source of primitive values that the random variables draw from.
 */
package galtavo.math.random;

public interface RandomKernel extends Generator {

    @Override
    RandomKernel repeat();

    double nextDouble();

    int nextInt();

    long nextLong();

    int nextInt(int bound);
}
