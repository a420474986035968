/*
 * Static helpers for tag hubs: they look up the scheme for a value, throwing
 * IllegalArgumentException when none matches. They also compute the encoded size of a value with
 * its scheme.
 */
package galtavo.io.coding.incr;

public class HubSupport
{
    public static <X, Y extends X> TaggedScheme<Y>
        ensure(final TagHub<TaggedScheme<Y>> hub, final X value)
    {
        final TaggedScheme<Y> cs = hub.get(value);
        if (cs == null) illegalArgument(value);
        return cs;
    }
    
    public static void illegalArgument(final Object value) {
        throw new IllegalArgumentException("Cannot manage value " + value);
    }
    
    public static void illegalCode(final int code) {
        throw new IllegalArgumentException("Cannot manage code " + code);
    }
    
    public static <X, Y extends X>
        int encodingSize(final TaggedScheme<Y> cs, final X value)
    {
        // Casts the value to the scheme's own type before asking for its size; no tag byte is
        // counted.
        return cs.encodingSize(cs.cast(value));
    }

    public static <X, Y extends X>
        int encodingSize0(final TagHub<TaggedScheme<Y>> hub, final X value)
    {
        final TaggedScheme<Y> cs = ensure(hub, value);
        return cs.encodingSize(cs.cast(value));
    }
    
    public static <X>
        int encodingSize1(final TagHub<TaggedScheme<? extends X>> hub,
                          final X value)
    {
        final TaggedScheme<? extends X> cs = hub.get(value);
        // illegalArgument always throws, so cs is non-null below.
        if (cs == null) illegalArgument(value);
        return encodingSize(cs, value);
    }

}
