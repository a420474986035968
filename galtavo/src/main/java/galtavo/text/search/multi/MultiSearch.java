/*
 * Describes a compiled set of byte patterns that creates matchers over a text; Skeleton makes the
 * one-argument matcher cover the whole array by passing 0 and its length.
 */
package galtavo.text.search.multi;

public interface MultiSearch {
// operations
    public byte[][] pattern ();

    public int minMatch ();

    public int maxMatch ();

    public MultiMatcher matcher ( byte[] bs );

    public MultiMatcher matcher ( byte[] bs, int init, int end );

// implementation types
    public abstract static class Skeleton
        implements MultiSearch
    {
    // operations
        @Override
        public MultiMatcher matcher ( final byte[] bs )
        { return matcher(bs, 0, bs.length); }
    }
}
