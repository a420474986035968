/*
 * Decodes a tagged value: it reads the tag byte, picks the hub's scheme for that code, then feeds
 * bytes to that scheme's decoder across calls until it finishes.
 */
package galtavo.io.coding.incr;

import java.nio.ByteBuffer;

import galtavo.lang.Bits;

public class ByteTaggedValueDecoder<T> extends ValueDecoder.Skeleton<T>
{
    protected final TagHub<TaggedScheme<? extends T>> hub;
    protected ValueDecoder<? extends T> dec;
    
    public ByteTaggedValueDecoder(final TagHub<TaggedScheme<? extends T>> hub)
    {
        this.hub = hub;
        dec = null;
    }
    
    public boolean decode(final ByteBuffer bb) {
        if (dec == null) {
            // With no tag read yet and no byte available, it waits for more input without
            // consuming anything.
            if (bb.remaining() < 1) return false;
            
            final int code = Bits.ubyte(bb.get());
            final TaggedScheme<? extends T> cs = hub.get(code);
            // illegalCode always throws, so cs is non-null below.
            if (cs == null) HubSupport.illegalCode(code);
            dec = cs.decoder();
        }
        
        final boolean done = dec.decode(bb);
        if (done) {
            value = dec.value();
            dec = null;
        }
        return done;
    }        
}
