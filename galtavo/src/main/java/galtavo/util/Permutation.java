/*
 * Builds and applies index permutations, held as int arrays of length n that contain each of
 * 0..n-1 exactly once. A permutation s acts by gathering: result position i receives the source
 * element at off + s[i]. The result goes either into a fresh array or List, or in place on a List
 * by following cycles.
 */
package galtavo.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public 
class Permutation
{

    // Construction.

    public static
    int[]
    id(int n)
    {
        int[] s = new int[n];
        for (int i = 0; i < n; ++i) {
            s[i] = i;
        }
        return s;
    }


    public static
    int[]
    defaulting2Id(int n, int[] perm)
    {
        // A non-null perm is returned as it is, unchecked and uncopied; null yields a fresh
        // identity permutation of length n.
        return perm != null? perm: id(n);
    }


    public static
    int[]
    random(int n)
    {
        // Uses an unseeded Random; for repeatable output, pass a seeded Random to the other
        // overload.
        return random(new Random(), n);
    }


    public static
    int[]
    random(Random rand, int n)
    {
        int[] s = id(n);
        // Fisher–Yates shuffle from the end: position i swaps with a j drawn from 0..i. The loop
        // stops at 1 because position 0 could only swap with itself.
        for (int i = n - 1; 1 <= i; --i) {
            int j = rand.nextInt(i + 1);
            int tmp = s[i];
            s[i] = s[j];
            s[j] = tmp;
        }
        return s;
    }

    // Identity.

    public static
    boolean
    isId(int[] s)
    {
        // An empty array counts as the identity.
        for (int i = 0; i < s.length; ++i) {
            if (i != s[i]) {
                return false;
            }
        }
        return true;
    }


    // Permutation.

    public static
    <T>
    void
    bpermute(int[] s, List<T> xs)
    {
        bpermute(s, xs, 0);
    }


    public static
    <T>
    void
    bpermute(int[] s, List<T> xs, int off)
    {
        // s must hold each of 0..l-1 exactly once, or the cycle walk can loop forever or index out
        // of range. Visited entries are marked by the -x-1 mapping, so 0 becomes -1 and stays
        // distinguishable, and they are restored at the end. An exception thrown by the list
        // leaves s marked.
        int l = s.length;
        for (int i = 0; i < l; ++i) {

            // Already visited.
            int k = s[i];
            if (k < 0) {
                continue;
            }

            // Follow the cycle starting at i.
            T first = xs.get(off + i);
            int j = i;
            while (i != k) {
                // Example: s {1,2,0} on a,b,c. Position 0 takes b and position 1 takes c; the loop
                // ends at k 0, and position 2 takes the saved a, giving b,c,a, the same result as
                // bpermuted.
                xs.set(off + j, xs.get(off + k));
                s[j] = (-s[j]) - 1; // Bijective -x-1.
                j = k;
                // The entry read belongs to the position just reached, which is not marked until
                // the next pass or after the loop.
                k = s[k];
            }
            xs.set(off + j, first);
            s[j] = (-s[j]) - 1;
        }


        // Normalize.
        for (int i = 0; i < l; ++i) {
            s[i] = -(s[i] + 1);
        }
    }


    public static
    <T>
    List<T>
    bpermuted(int[] s, List<T> xs)
    {
        return bpermuted(s, xs, 0);
    }


    public static
    <T>
    List<T>
    bpermuted(int[] s, List<T> xs, int off)
    {
        // The source is not modified, and off shifts every read, so xs must cover indexes off
        // through off + s.length - 1.
        ArrayList<T> ys = new ArrayList<>(s.length);
        for (int i = 0; i < s.length; ++i) {
            ys.add(xs.get(off + s[i]));
        }
        return ys;
    }


    public static
    byte[]
    bpermuted(int[] s, byte[] xs)
    {
        return bpermuted(s, xs, 0);
    }


    public static
    byte[]
    bpermuted(int[] s, byte[] xs, int off)
    {
        byte[] ys = new byte[s.length];
        for (int i = 0; i < s.length; ++i) {
            ys[i] = xs[off + s[i]];
        }
        return ys;
    }


    public static
    char[]
    bpermuted(int[] s, char[] xs)
    {
        return bpermuted(s, xs, 0);
    }


    public static
    char[]
    bpermuted(int[] s, char[] xs, int off)
    {
        char[] ys = new char[s.length];
        for (int i = 0; i < s.length; ++i) {
            ys[i] = xs[off + s[i]];
        }
        return ys;
    }


    public static
    short[]
    bpermuted(int[] s, short[] xs)
    {
        return bpermuted(s, xs, 0);
    }


    public static
    short[]
    bpermuted(int[] s, short[] xs, int off)
    {
        short[] ys = new short[s.length];
        for (int i = 0; i < s.length; ++i) {
            ys[i] = xs[off + s[i]];
        }
        return ys;
    }


    public static
    int[]
    bpermuted(int[] s, int[] xs)
    {
        return bpermuted(s, xs, 0);
    }


    public static
    int[]
    bpermuted(int[] s, int[] xs, int off)
    {
        int[] ys = new int[s.length];
        for (int i = 0; i < s.length; ++i) {
            ys[i] = xs[off + s[i]];
        }
        return ys;
    }


    public static
    long[]
    bpermuted(int[] s, long[] xs)
    {
        return bpermuted(s, xs, 0);
    }


    public static
    long[]
    bpermuted(int[] s, long[] xs, int off)
    {
        long[] ys = new long[s.length];
        for (int i = 0; i < s.length; ++i) {
            ys[i] = xs[off + s[i]];
        }
        return ys;
    }


    public static
    float[]
    bpermuted(int[] s, float[] xs)
    {
        return bpermuted(s, xs, 0);
    }


    public static
    float[]
    bpermuted(int[] s, float[] xs, int off)
    {
        float[] ys = new float[s.length];
        for (int i = 0; i < s.length; ++i) {
            ys[i] = xs[off + s[i]];
        }
        return ys;
    }


    public static
    double[]
    bpermuted(int[] s, double[] xs)
    {
        return bpermuted(s, xs, 0);
    }


    public static
    double[]
    bpermuted(int[] s, double[] xs, int off)
    {
        double[] ys = new double[s.length];
        for (int i = 0; i < s.length; ++i) {
            ys[i] = xs[off + s[i]];
        }
        return ys;
    }


    public static
    Object[]
    bpermuted(int[] s, Object[] xs)
    {
        return bpermuted(s, xs, 0);
    }


    public static
    Object[]
    bpermuted(int[] s, Object[] xs, int off)
    {
        Object[] ys = new Object[s.length];
        for (int i = 0; i < s.length; ++i) {
            // Like the other array overloads, this one copies references into a new array and
            // leaves the objects themselves shared with xs.
            ys[i] = xs[off + s[i]];
        }
        return ys;
    }
}
