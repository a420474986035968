/*
 * Pairs a coding scheme with an integer code and forwards every scheme operation to the wrapped
 * scheme. The code therefore affects only hub lookup and the tag written by tagged encoders, not
 * the encoding itself.
 */
package galtavo.io.coding.incr;

public class TaggedScheme<T> extends CodingScheme.Skeleton<T>
    implements CodingScheme<T>, TaggedDomain<T>
{
    protected final int code;
    protected final CodingScheme<T> cs;
        
    public TaggedScheme(final int code, final CodingScheme<T> cs) {
        this.code = code;
        this.cs = cs;
    }
    
    public int code() {return code;}
    
    public CodingScheme<T> scheme() {return cs;}
    
    public Class<? super T> domain() {return cs.domain();}
     
    public boolean accepts(final Object obj) {return cs.accepts(obj);}
    
    public T cast(final Object obj) {return cs.cast(obj);}

    public int encodingSize(final T obj) {return cs.encodingSize(obj);}
        
    public ValueEncoder<T> encoder() {return cs.encoder();}
       
    public ValueDecoder<T> decoder() {return cs.decoder();}
    
    public String toString()
        {return "TaggedScheme[" + code + ": " + cs + "]";}
}
