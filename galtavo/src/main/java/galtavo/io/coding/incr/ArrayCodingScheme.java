/*
 * Encodes a fixed-length array in which each position has its own coding scheme, writing the
 * elements back to back with no length prefix. encoder() and decoder() build fresh per-slot
 * encoders or decoders. The nested encoder and decoder step through those slots in order and keep
 * the current slot index. A call that runs out of buffer can therefore be resumed by calling again
 * with more room or more bytes.
 */
package galtavo.io.coding.incr;

import java.nio.ByteBuffer;

import galtavo.util.ArrayTrait;

public class ArrayCodingScheme<T> extends CodingScheme.Skeleton<T[]>
{
    protected final Class<T[]> klass;
    /**
     * One scheme per array slot; its length fixes the array length the scheme accepts.
     */
    protected final CodingScheme<T>[] css;
        
    public ArrayCodingScheme(final Class<T[]> klass,
                             final CodingScheme<T>[] css)
    {
        this.klass = klass;
        this.css = css;
    }

    public Class<? super T[]> domain() {return klass;}
    
    public boolean accepts(final Object obj) {
        if (!(obj instanceof Object[])) return false;
        
        final Object[] vs = (Object[])obj;
        // Only arrays of exactly css.length elements pass, e.g. a 3-slot scheme rejects both a 2-
        // and a 4-element array.
        if (vs.length != css.length) return false;
        
        for (int i = 0;i < vs.length;++i) {
            if (!css[i].accepts(vs[i])) return false;
        }
        
        return true;
    }
    
    public T[] cast(final Object obj) {return klass.cast(obj);}
    
    public int encodingSize(final T[] obj) {
        int n = 0;
        // Sums the per-slot sizes; obj must have at least css.length elements.
        for (int i = 0;i < css.length;++i) {n += css[i].encodingSize(obj[i]);}
        return n;
    }
        
    public ValueEncoder<T[]> encoder() {
        return new ArrayEncoder<>(CodingScheme.Do.encoders(css));
    }

    public ValueDecoder<T[]> decoder() {
        return new ArrayDecoder<>(klass, CodingScheme.Do.decoders(css));
    }
    
    public static class ArrayEncoder<T> implements ValueEncoder<T[]>
    {
        protected final ValueEncoder<T>[] ves;
        /**
         * Slot to encode next; it returns to 0 after a full array so the same encoder can be
         * reused.
         */
        protected int i;
        
        public ArrayEncoder(final ValueEncoder<T>[] ves) {
            this.ves = ves;
            i = 0;
        }
        
        public boolean encode(final ByteBuffer bb, final T[] value) {
            while ((i < ves.length) && ves[i].encode(bb, value[i])) ++i;
            // Stopped on a slot that needs more room; i is kept so the next call, given the same
            // array, resumes at that slot.
            if (i < ves.length) return false;
            i = 0;
            return true;
        }
    }
    
    public static class ArrayDecoder<T> implements ValueDecoder<T[]>
    {
        protected final Class<T[]> klass;
        protected final ValueDecoder<T>[] vds;
        protected int i;
        protected T[] vs;
        
        public ArrayDecoder(final Class<T[]> klass,
                            final ValueDecoder<T>[] vds)
        {
            this.klass = klass;
            this.vds = vds;
            // -1 marks that no array is in progress, so the next decode allocates a fresh array
            // and earlier results are never overwritten.
            i = -1;
            vs = null;
        }
        
        public T[] value() {return vs;}
        
        public boolean decode(final ByteBuffer bb) {
            if (i < 0) {
                vs = newValue();
                i = 0;
            }
            
            while ((i < vds.length) && vds[i].decode(bb)) {
                vs[i] = vds[i].value();
                ++i;
            }
            
            if (i < vds.length) return false;
            i = -1;                
            return true;
        }
        
        @SuppressWarnings("unchecked")
        protected T[] newValue()
          {return (T[])ArrayTrait.array(klass.getComponentType(), vds.length);}
    }
}
