/*
 * Writes the hub's tag byte for a value, then the value's encoding by the matching scheme,
 * resuming across calls until done.
 */
package galtavo.io.coding.incr;

import java.nio.ByteBuffer;

public class ByteTaggedValueEncoder<T> implements ValueEncoder<T>
{
    protected final TagHub<TaggedScheme<? extends T>> hub;
    protected DomainEncoder<? extends T> enc;
    
    public ByteTaggedValueEncoder(final TagHub<TaggedScheme<? extends T>> hub)
    {
        this.hub = hub;
        enc = null;
    }
    
    /**
     * Payload size only; the tag byte is not counted.
     */
    public int size(final T value) {return HubSupport.encodingSize1(hub, value);}
    
    public boolean encode(final ByteBuffer bb, final T value) {
        if (enc == null) {
            if (bb.remaining() < 1) return false;
            final TaggedScheme<? extends T> cs = hub.get(value);
            if (cs == null) HubSupport.illegalArgument(value);
            enc = new DomainEncoder<>(cs);
            // The cast keeps the low 8 bits, e.g. code 300 is written as 44; later calls must pass
            // the same value, because the scheme was chosen here.
            bb.put((byte)cs.code());
        }

        final boolean done = enc.encode(bb, value);
        if (done) enc = null;
        
        return done;
    }
}
