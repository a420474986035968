/*
 * Consumes buffer bytes and returns true once an item is fully decoded.
 */
package galtavo.io.coding.incr;

import java.nio.ByteBuffer;

public interface Decoder
{
    boolean decode(ByteBuffer bb);
}
