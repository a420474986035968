/*
 * Reports the empty pattern at each position from init through end inclusive, one per find call,
 * so a range of n bytes yields n + 1 zero-length matches and no other pattern is ever reported.
 */
package galtavo.text.search.multi;

public class EmptyMultiMatcher
    extends MultiMatcher.Skeleton
{
// invariants
    protected final EmptyMultiSearch search;
    protected int i;

// construction
    public EmptyMultiMatcher
            ( final EmptyMultiSearch search,
              final byte[] ts, final int init, final int end )
    {
        super(ts, init, end);
        this.search = search;
        // Starts one before init so the first find lands on init.
        i = init - 1;
    }

// operations
    @Override
    public boolean find ()
    {
        i++;
        return i <= tend;
    }

    @Override
    public int patternIndex ()
    { return search.empty; }

    @Override
    public byte[] pattern ()
    { return search.pats[search.empty]; }

    @Override
    public int patternInit()
    { return i; }

    @Override
    public int patternEnd()
    { return i; }
}
