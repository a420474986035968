/*
 * Defines a coding scheme as a type domain that can size, incrementally encode and incrementally
 * decode its values, plus whole-array helpers. Do.encoded runs a fresh encoder into a buffer sized
 * by encodingSize and grows the buffer until the encoder reports done. Do.decoded runs a fresh
 * decoder over a byte range in a single pass. Skeleton and FullClassButNull route their
 * convenience methods through Do.
 */
package galtavo.io.coding.incr;

import java.nio.ByteBuffer;

import galtavo.util.ArrayTrait;

public interface CodingScheme<T> extends TypeDomain<T>
{
    int encodingSize(T value);
    
    ValueEncoder<T> encoder();
    
    ValueDecoder<T> decoder();
    
    byte[] encoded(T value);
    T decoded(byte[] xs, int offset, int length);
    T decoded(byte[] xs);
    
    public static class Do
    {
        public static <T1, T2 extends T1>
        CodingScheme<T1> upCast(final CodingScheme<T2> cs) {
            // The same object is returned under the wider type; nothing is wrapped or copied.
            @SuppressWarnings("unchecked")
                final CodingScheme<T1> dCs = (CodingScheme<T1>)cs;
            return dCs;
        }
        
        public static <T> byte[] encoded(final CodingScheme<T> cs, final T val) {
            final ValueEncoder<T> enc = cs.encoder();
            // Sized by encodingSize; if that estimate is too small, the loop below keeps the
            // encoder's partial progress and retries in a bigger buffer.
            ByteBuffer bb = ByteBuffer.allocate(cs.encodingSize(val));

            while (!enc.encode(bb, val)) bb = grow(bb);
            // Trims the backing array to the bytes actually written.
            return ArrayTrait.adjust(bb.array(), bb.position());
        }
        
        public static <T>
        T decoded(final CodingScheme<T> cs,
                  final byte[] xs, final int offset, final int length)
        {
            final ValueDecoder<T> dec = cs.decoder();
            final ByteBuffer bb = ByteBuffer.wrap(xs, offset, length);

            // A single pass: if the bytes run out before the value is complete, an exception is
            // thrown instead of waiting for more.
            if (!dec.decode(bb)) incompleteEncoding(cs, bb);
            
            return dec.value();
        }
        
        public static <T>
        T decoded(final CodingScheme<T> cs, final byte[] xs)
            {return decoded(cs, xs, 0, xs.length);}
        
        protected static ByteBuffer grow(final ByteBuffer bb) {
            bb.flip();
            // After flip, the written bytes are copied to the start of a buffer at least twice as
            // large, e.g. capacity 5 grows to 16 and capacity 20 grows to 40. The position is left
            // at the number of bytes copied.
            return ByteBuffer.allocate(Math.max(16, 2 * bb.capacity()))
                .put(bb);
        }
        
        protected static void
        incompleteEncoding(final CodingScheme<?> cs, final ByteBuffer bb) {
            // Position and capacity refer to the whole wrapped array, not to the offset/length
            // range.
            throw new IllegalArgumentException
                ("Cannot decode with " + cs + ": Incomplete encoding" +
                 " (processed " + bb.position() + " out of " + bb.capacity()
                 + ")");
        }
        
        public static <T>
        ValueEncoder<T>[] encoders(final CodingScheme<T>[] css) {
            @SuppressWarnings("unchecked")
                final ValueEncoder<T>[] ves = new ValueEncoder[css.length];
            
            for (int i = 0;i < css.length;++i)
                {ves[i] = css[i].encoder();}
            
            return ves;
        }
        
        public static <T>
        ValueDecoder<T>[] decoders(final CodingScheme<T>[] css) {
            @SuppressWarnings("unchecked")
                final ValueDecoder<T>[] vds = new ValueDecoder[css.length];
            
            for (int i = 0;i < css.length;++i)
                {vds[i] = css[i].decoder();}
            
            return vds;
        }
    }
    
    public static abstract class Skeleton<T> implements CodingScheme<T>
    {
        public byte[] encoded(final T val) {return Do.encoded(this, val);}
        
        public T decoded(final byte[] xs, final int offset, final int length)
            {return Do.decoded(this, xs, offset, length);}
        
        public T decoded(final byte[] xs) {return decoded(xs, 0, xs.length);}
    }
    
    public static abstract class FullClassButNull<T>
        extends TypeDomain.FullClassButNull<T> implements CodingScheme<T>
    {
        public FullClassButNull(final Class<T> klass) {super(klass);}
        
        public byte[] encoded(final T val) {return Do.encoded(this, val);}
        
        public T decoded(final byte[] xs, final int offset, final int length)
            {return Do.decoded(this, xs, offset, length);}
        
        public T decoded(final byte[] xs) {return decoded(xs, 0, xs.length);}
    }
}
