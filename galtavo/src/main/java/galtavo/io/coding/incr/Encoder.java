/*
 * Encoder is an encoding step with no value argument; Applied binds a value encoder to one fixed
 * value and remembers when it has finished.
 */
package galtavo.io.coding.incr;

import java.nio.ByteBuffer;

public interface Encoder
{
    boolean encode(ByteBuffer bb);
    
    public static class Applied<T> implements Encoder
    {
        protected final ValueEncoder<? super T> enc;
        protected final T value;
        protected boolean done;
        
        public Applied(final ValueEncoder<? super T> enc, final T value) {
            this.enc = enc;
            this.value = value;
            done = false;
        }
        
        public static <T>
            Encoder.Applied<T> on(final ValueEncoder<? super T> end,
                                  final T value)
        {
            return new Encoder.Applied<>(end, value);
        }
        
        public boolean encode(final ByteBuffer bb) {
            // Once done, later calls write nothing and keep returning true.
            if (!done) done = enc.encode(bb, value);
            return done;
        }
    }
}
