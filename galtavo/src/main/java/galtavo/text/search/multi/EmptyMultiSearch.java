/*
 * Serves as the search when at least one pattern is empty: since that pattern matches at every
 * position, its matchers report only it, at index empty, with zero-length spans. The full pattern
 * array and maximum length are kept so pattern, maxMatch and prettyPrint still describe the whole
 * set, while minMatch is always 0.
 */
package galtavo.text.search.multi;

import galtavo.text.PrettyPrintable;
import galtavo.text.PrettyPrinter;
import galtavo.util.CollectionTrait;

public class EmptyMultiSearch
    extends MultiSearch.Skeleton
    implements PrettyPrintable
{
// invariants
    protected final byte[][] pats;
    protected final int maxlen;
    /**
     * Index in pats of the empty pattern reported at each position.
     */
    protected final int empty;

// construction
    public EmptyMultiSearch
            ( final byte[][] pats, final int maxlen, final int empty ) {
        this.pats = pats;
        this.maxlen = maxlen;
        this.empty = empty;
    }

// operations
    @Override
    public byte[][] pattern ()
    { return pats; }

    @Override
    public int minMatch ()
    { return 0; }

    @Override
    public int maxMatch ()
    { return maxlen; }

    @Override
    public MultiMatcher matcher ( final byte[] bs, final int init, final int end )
    { return new EmptyMultiMatcher(this, bs, init, end); }

    @Override
    public String toString()
    { return PrettyPrinter.toString(this); }

    @Override
    public void prettyPrint ( final PrettyPrinter pp ) {
        pp.print("EmptyMultiSearch[")
            .in().print("\nempty pattern: ").print(empty)
            .print(",\nmax length: ").print(maxlen)
            .print(",\npatterns:").in();
        for (int i = 0; i < pats.length; i++)
            pp.println().print(CollectionTrait.toString(pats[i]));
        pp.out().print("\n]");
    }
}
