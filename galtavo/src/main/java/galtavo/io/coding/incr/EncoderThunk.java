/*
 * Binds a value encoder to one value so it can run as an Encoder; unlike Encoder.Applied, it keeps
 * no completion flag and forwards every call.
 */
package galtavo.io.coding.incr;

import java.nio.ByteBuffer;

public class EncoderThunk<T> implements Encoder
{
    protected final ValueEncoder<T> encoder;
    protected final T value;
    
    public EncoderThunk(final ValueEncoder<T> encoder, final T value) {
        this.encoder = encoder;
        this.value = value;
    }
    
    public boolean encode(final ByteBuffer bb) {return encoder.encode(bb,value);}
    
    public String toString() {
        return "EncoderThunk[" + encoder + " <- " + value + "]";
    }
}
