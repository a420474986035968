/*
 * Adapts a scheme's encoder to take any Object by passing each value through the scheme's cast
 * before encoding it.
 */
package galtavo.io.coding.incr;

import java.nio.ByteBuffer;

public class DomainEncoder<T> implements ValueEncoder<Object>
{
    protected final CodingScheme<T> scheme;
    protected final ValueEncoder<T> enc;
    
    public DomainEncoder(final CodingScheme<T> scheme) {
        this.scheme = scheme;
        enc = scheme.encoder();
    }
    
    public boolean encode(final ByteBuffer bb, final Object value)
        {return enc.encode(bb, scheme.cast(value));}
}
