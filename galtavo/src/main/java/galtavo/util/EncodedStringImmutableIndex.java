package galtavo.util;

import java.nio.charset.Charset;

import galtavo.lang.Comparisons;

public class EncodedStringImmutableIndex { 
    
    /*
     * A compact index, values are packed in byte array (charset encoding) and
     * reference by and int array of offsets. Hence, the compositon MUST END
     * with the offset where the next entry will start -> offs [offs.length - 1]
     * = TOTAL BYTES LENGTH. It is implemented via binary search (must be ORDERED 
     * by the cmp).
     */
    
    public EncodedStringImmutableIndex (
        Charset cs, ArrayTrait.ByteComparator cmp, byte encs[], int offs[]
    ) {
        // The last offset is the end sentinel, so there are offs.length - 1 entries.
        this (cs, cmp, encs, offs, 0, offs.length - 1);
    }
    
    public EncodedStringImmutableIndex (
        Charset cs, ArrayTrait.ByteComparator cmp, byte encs[], int offs[],
        int init, int end
    ) {
        this.cs = cs;
        this.cmp = cmp;
        this.encs = encs;
        this.offs = offs;
        this.init = init;
        this.end = end;
    }
    
    /* Instance *****************************************************************/
    
    protected final Charset cs;
    
    protected final ArrayTrait.ByteComparator cmp;
    
    protected final byte encs[];
    
    protected final int offs[];
    
    protected final int init;
    
    protected final int end;
    
    /* Instance *****************************************************************/
    
    public boolean isEmpty () { return end <= init; }
    
    public int size () { return end - init; }
    
    public int indexOf (String str) { return indexOf (str.getBytes (cs)); }
    
    public int indexOf (byte [] bs) { return indexOf (bs, 0, bs.length); }
    
    public int indexOf (byte [] bs, int off, int len) { 
        // An empty range answers with position 0 without comparing anything.
        if (init >= end) { return Comparisons.insertAt (0); }
        int a = init, b = end; /* [a, b) */
        // Invariant: entry a is taken as ≤ key and b as > key. The loop narrows [a, b) to one
        // entry, which is compared below.
        while (a + 1 < b) {
            final int m = (a + b) / 2;
            final int c = cmp (m, bs, off, len);
            // Entry m ≤ key, so a match, if any, is at m or later.
            if (c <= 0) {
                a = m;
            } else {
                b = m; 
            }
        }
        final int cmp = cmp (a, bs, off, len); 
        return Comparisons.isAround (cmp, a);
    }
    
    /* Implementation ***********************************************************/
    
    protected int cmp (int i, byte [] bs, int off, int len) {
        return cmp.compare (
            encs, offs[i], offs[i + 1] - offs[i],
            bs, off, len 
        );
    }
}
