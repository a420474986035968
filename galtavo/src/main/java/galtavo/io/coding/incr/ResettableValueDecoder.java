/*
 * Value decoders that can be reset. orFailOnReset returns a decoder unchanged if it already
 * supports reset. Otherwise it wraps the decoder in FailOnReset, which delegates decoding but
 * throws UnsupportedOperationException on reset.
 */
package galtavo.io.coding.incr;

import java.nio.ByteBuffer;

public interface ResettableValueDecoder<T> extends ValueDecoder<T>
{
    public static abstract class Skeleton<T> extends ValueDecoder.Skeleton<T>
        implements ResettableValueDecoder<T>
    {
        /**
         * Stores the finished value and then calls reset, so subclasses start the next item from a
         * fresh state.
         */
        protected void value(final T value) {
            this.value = value;
            reset();
        }
    }
    
    void reset();
    
    public static <T>
        ResettableValueDecoder<T> orFailOnReset(final ValueDecoder<T> dec)
    {
        return ((dec instanceof ResettableValueDecoder) ?
                (ResettableValueDecoder<T>)dec :
                new FailOnReset<T>(dec));
    }
    
    public static class FailOnReset<T> implements ResettableValueDecoder<T>
    {
        protected final ValueDecoder<T> dec;
        
        public FailOnReset(final ValueDecoder<T> dec) {
            this.dec = dec;
        }
        
        public T value() {return dec.value();}
        
        public void reset() {throw new UnsupportedOperationException
                                 ("Cannot reset: delegating to a plain decoder");
        }
        
        public boolean decode(final ByteBuffer bb) {return dec.decode(bb);}
    }
}
