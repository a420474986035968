/*
 * Writes a given value into a buffer, returning true once it is fully written.
 */
package galtavo.io.coding.incr;

import java.nio.ByteBuffer;

public interface ValueEncoder<T>
{
    boolean encode(ByteBuffer bb, T value);
}
