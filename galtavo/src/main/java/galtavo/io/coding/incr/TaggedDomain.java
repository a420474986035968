/*
 * A type domain that carries an integer code identifying it.
 */
package galtavo.io.coding.incr;

public interface TaggedDomain<T> extends TypeDomain<T>
{
    int code();
}
