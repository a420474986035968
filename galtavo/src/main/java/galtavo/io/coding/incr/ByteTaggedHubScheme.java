/*
 * Encodes a value as one tag byte followed by the encoding from whichever registered scheme the
 * hub picks for it, so values of several types can share one stream. Schemes are registered with
 * their codes through add. Encoding looks a scheme up by value, and decoding looks it up by the
 * tag read back.
 */
package galtavo.io.coding.incr;

public class ByteTaggedHubScheme<T> extends CodingScheme.Skeleton<T>
{
    protected final Class<T> domain;
    protected final TagHub<TaggedScheme<? extends T>> hub;
    
    public ByteTaggedHubScheme(final Class<T> domain,
                               final TagHub<TaggedScheme<? extends T>> hub)
    {
        this.domain = domain;
        this.hub = hub;
    }
    
    public ByteTaggedHubScheme(final Class<T> domain) {
        this(domain, new DirectClassHub<TaggedScheme<? extends T>>());
    }
    
    public ByteTaggedHubScheme add(final int code,
                                   final TaggedScheme<? extends T> cs)
    {
        hub.add(new TaggedScheme<>(code, cs));
        return this;
    }
    
    public Class<? super T> domain() {return domain;}
    
    public boolean accepts(final Object obj) {return hub.get(obj) != null;}
    
    public T cast(final Object obj) {return domain.cast(obj);}
    
    /**
     * One byte for the tag plus the payload size from the chosen scheme.
     */
    public int encodingSize(final T value)
        {return 1 + HubSupport.encodingSize1(hub, value);}

    public ValueEncoder<T> encoder() {
        return new ByteTaggedValueEncoder<T>(hub);
    }
    
    public ValueDecoder<T> decoder() {
        return new ByteTaggedValueDecoder<T>(hub);
    }
}
