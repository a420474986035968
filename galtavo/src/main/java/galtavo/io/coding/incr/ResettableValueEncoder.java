/*
 * Value encoders that can be reset. orFailOnReset passes resettable encoders through and wraps
 * others in FailOnReset, which encodes by delegation but throws UnsupportedOperationException on
 * reset.
 */
package galtavo.io.coding.incr;

import java.nio.ByteBuffer;

public interface ResettableValueEncoder<T>
    extends ValueEncoder<T>, Resettable
{
    public static <T>
        ResettableValueEncoder<T> orFailOnReset(final ValueEncoder<T> enc)
    {
        return ((enc instanceof ResettableValueEncoder) ?
                (ResettableValueEncoder<T>)enc :
                new FailOnReset<T>(enc));
    }
    
    public static class FailOnReset<T> implements ResettableValueEncoder<T>
    {
        protected final ValueEncoder<T> enc;
        
        public FailOnReset(final ValueEncoder<T> enc) {this.enc = enc;}
        
        public void reset() {throw new UnsupportedOperationException
                                 ("Cannot reset: delegating to a plain encoder");
        }
        
        /**
         * Plain delegation; any progress state lives in the wrapped encoder.
         */
        public boolean encode(final ByteBuffer bb, final T v)
            {return enc.encode(bb, v);}
    }
}
