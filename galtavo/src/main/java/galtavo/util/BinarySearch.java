/*
 * Binary search over indexes that asks an OpaqueSearchable how its target compares at each probe.
 * It returns the leftmost matching index or, when none matches, Comparisons.insertAt of the
 * insertion point.
 */
package galtavo.util;

import galtavo.lang.Comparisons;

public class BinarySearch {

    public static int search(int len, OpaqueSearchable sable) {
        return search(0, len, sable);
    }

    public static int search(int off, int len, OpaqueSearchable sable) {
        // a and b are exclusive bounds, and c > 0 moves right. A negative len searches nothing and
        // yields insertAt(off).
        int c, m, a = off - 1, b = off + Math.max(0, len);
        boolean f = false;
        while (a+1 < b) {
            m = (a + b) >>> 1;
            c = sable.compareTo(m);
            if (0 < c) {
                a = m;
            } else if (c < 0) {
                b = m;
            } else {
                // On a match keep narrowing, so the leftmost match is found.
                b = m;
                f = true;
            }
        }
        a++;
        return f ? a : Comparisons.insertAt(a);
    }
}
