/*
 * Iterates over matches of a search in a text range: each find call advances to the next match and
 * returns false when none remain, and the other accessors describe the latest match, so read them
 * only after find returns true. patternInit and patternEnd are absolute text indexes; Skeleton
 * keeps the text and range and gets the relative forms by subtracting the range start.
 */
package galtavo.text.search.multi;

public interface MultiMatcher {
// operations
    public boolean find ();

    public int patternIndex ();

    public byte[] pattern ();

    public int patternInit ();

    public int patternEnd ();

    public int relativeInit ();

    public int relativeEnd ();

    public int textInit ();

    public int textEnd ();

// implementation types
    public abstract static class Skeleton
        implements MultiMatcher
    {
    // invariants
        protected final byte[] ts;
        protected final int tinit;
        protected final int tend;

    // construction
        public Skeleton ( final byte[] ts, final int tinit, final int tend ) {
            this.ts = ts;
            this.tinit = tinit;
            this.tend = tend;
        }

    // operations
        @Override
        public int relativeInit ()
        { return patternInit() - tinit; }

        @Override
        public int relativeEnd ()
        { return patternEnd() - tinit; }

        @Override
        public int textInit ()
        { return tinit; }

        @Override
        public int textEnd ()
        { return tend; }
    }
}
