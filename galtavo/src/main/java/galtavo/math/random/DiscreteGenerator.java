/*
 * Generator of integer values, drawn as int or long, with declared min and max.
 */
package galtavo.math.random;

public interface DiscreteGenerator extends Generator {

    @Override
    DiscreteGenerator repeat();

    long min();

    long max();

    int generateInt();

    long generateLong();
}
