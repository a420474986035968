/*
 * Lets a search algorithm probe a sequence by index alone. Each implementation holds the
 * searched-for key and a slice of an array, and compareTo(i) compares that key with element i of
 * the slice. The eight nested classes differ only in element type: byte, char, short, int, long,
 * float, double and Object. Each checks i against the slice length, throws
 * IndexOutOfBoundsException outside it, and otherwise delegates to Comparisons.compare(key,
 * element).
 */
package galtavo.util;

import galtavo.lang.Comparisons;

/**
 * Searchable interface with weakly dependent methods from searching algorithms.
 */
public 
interface OpaqueSearchable
{

    /**
     * The index is relative to the implementation's slice; the sign of the result is whatever
     * Comparisons.compare returns for the pair (key, element).
     */
    int
    compareTo(int index);


    public static
    class OfByte
    implements OpaqueSearchable
    {
        /**
         * v is the key and vs the backing array, held by reference and not copied; off and len
         * select the slice vs[off] through vs[off + len - 1].
         */
        protected final byte v;
        protected final byte[] vs;
        protected final int off;
        protected final int len;


        public OfByte(byte v, byte[] vs)
        {
            // Covers the whole array; a null vs throws NullPointerException here, on vs.length.
            this(v, vs, 0, vs.length);
        }


        public OfByte(byte v, byte[] vs, int off, int len)
        {
            // off and len are stored unchecked, so a slice running past the array fails in
            // compareTo with ArrayIndexOutOfBoundsException instead of the slice message.
            this.v = v;
            this.vs = vs;
            this.off = off;
            this.len = len;
        }


        @Override
        public int
        compareTo(int i)
        {
            // The test uses the slice-relative index: with off 3 and len 2, i 0 reads vs[3], i 1
            // reads vs[4], and i 2 or -1 goes to outOfBounds.
            if (i < 0 || len <= i) {
                outOfBounds(i);
            }
            return Comparisons.compare(v, vs[off + i]);
        }


        /**
         * As written this always throws, so the array access in compareTo runs only for an
         * in-range i.
         */
        protected
        void
        outOfBounds(int i)
        {
            // The message gives the slice-relative range whatever off is; for example, i 2 with
            // len 2 reads Index 2 out of bounds [0, 2).
            throw new IndexOutOfBoundsException("Index " + i + " out of bounds " +
                "[" + 0 + ", " + len + ")");
        }

    }


    /**
     * Same checks and delegation as OfByte, over a char slice.
     */
    public static
    class OfChar
    implements OpaqueSearchable
    {
        protected final char v;
        protected final char[] vs;
        protected final int off;
        protected final int len;


        public OfChar(char v, char[] vs)
        {
            // Whole array: off 0 and len vs.length.
            this(v, vs, 0, vs.length);
        }


        public OfChar(char v, char[] vs, int off, int len)
        {
            this.v = v;
            this.vs = vs;
            this.off = off;
            this.len = len;
        }


        @Override
        public int
        compareTo(int i)
        {
            if (i < 0 || len <= i) {
                outOfBounds(i);
            }
            return Comparisons.compare(v, vs[off + i]);
        }


        protected
        void
        outOfBounds(int i)
        {
            throw new IndexOutOfBoundsException("Index " + i + " out of bounds " +
                "[" + 0 + ", " + len + ")");
        }

    }


    /**
     * Same as OfByte, over a short slice.
     */
    public static
    class OfShort
    implements OpaqueSearchable
    {
        protected final short v;
        protected final short[] vs;
        protected final int off;
        protected final int len;


        public OfShort(short v, short[] vs)
        {
            this(v, vs, 0, vs.length);
        }


        public OfShort(short v, short[] vs, int off, int len)
        {
            this.v = v;
            this.vs = vs;
            this.off = off;
            this.len = len;
        }


        @Override
        public int
        compareTo(int i)
        {
            if (i < 0 || len <= i) {
                outOfBounds(i);
            }
            return Comparisons.compare(v, vs[off + i]);
        }


        protected
        void
        outOfBounds(int i)
        {
            throw new IndexOutOfBoundsException("Index " + i + " out of bounds " +
                "[" + 0 + ", " + len + ")");
        }

    }


    /**
     * Same as OfByte, over an int slice.
     */
    public static
    class OfInt
    implements OpaqueSearchable
    {
        protected final int v;
        protected final int[] vs;
        protected final int off;
        protected final int len;


        public OfInt(int v, int[] vs)
        {
            this(v, vs, 0, vs.length);
        }


        public OfInt(int v, int[] vs, int off, int len)
        {
            this.v = v;
            this.vs = vs;
            this.off = off;
            this.len = len;
        }


        @Override
        public int
        compareTo(int i)
        {
            if (i < 0 || len <= i) {
                outOfBounds(i);
            }
            return Comparisons.compare(v, vs[off + i]);
        }


        protected
        void
        outOfBounds(int i)
        {
            throw new IndexOutOfBoundsException("Index " + i + " out of bounds " +
                "[" + 0 + ", " + len + ")");
        }

    }


    /**
     * Same as OfByte, over a long slice.
     */
    public static
    class OfLong
    implements OpaqueSearchable
    {
        protected final long v;
        protected final long[] vs;
        protected final int off;
        protected final int len;


        public OfLong(long v, long[] vs)
        {
            this(v, vs, 0, vs.length);
        }


        public OfLong(long v, long[] vs, int off, int len)
        {
            this.v = v;
            this.vs = vs;
            this.off = off;
            this.len = len;
        }


        @Override
        public int
        compareTo(int i)
        {
            if (i < 0 || len <= i) {
                outOfBounds(i);
            }
            return Comparisons.compare(v, vs[off + i]);
        }


        protected
        void
        outOfBounds(int i)
        {
            throw new IndexOutOfBoundsException("Index " + i + " out of bounds " +
                "[" + 0 + ", " + len + ")");
        }

    }


    /**
     * Same as OfByte, over a float slice; how NaN and signed zeros are ordered is left to
     * Comparisons.compare.
     */
    public static
    class OfFloat
    implements OpaqueSearchable
    {
        protected final float v;
        protected final float[] vs;
        protected final int off;
        protected final int len;


        public OfFloat(float v, float[] vs)
        {
            this(v, vs, 0, vs.length);
        }


        public OfFloat(float v, float[] vs, int off, int len)
        {
            this.v = v;
            this.vs = vs;
            this.off = off;
            this.len = len;
        }


        @Override
        public int
        compareTo(int i)
        {
            if (i < 0 || len <= i) {
                outOfBounds(i);
            }
            return Comparisons.compare(v, vs[off + i]);
        }


        protected
        void
        outOfBounds(int i)
        {
            throw new IndexOutOfBoundsException("Index " + i + " out of bounds " +
                "[" + 0 + ", " + len + ")");
        }

    }


    /**
     * Same as OfFloat, over a double slice, with the ordering of special values again left to
     * Comparisons.compare.
     */
    public static
    class OfDouble
    implements OpaqueSearchable
    {
        protected final double v;
        protected final double[] vs;
        protected final int off;
        protected final int len;


        public OfDouble(double v, double[] vs)
        {
            this(v, vs, 0, vs.length);
        }


        public OfDouble(double v, double[] vs, int off, int len)
        {
            this.v = v;
            this.vs = vs;
            this.off = off;
            this.len = len;
        }


        @Override
        public int
        compareTo(int i)
        {
            if (i < 0 || len <= i) {
                outOfBounds(i);
            }
            return Comparisons.compare(v, vs[off + i]);
        }


        protected
        void
        outOfBounds(int i)
        {
            throw new IndexOutOfBoundsException("Index " + i + " out of bounds " +
                "[" + 0 + ", " + len + ")");
        }

    }


    /**
     * Same as OfByte, over an Object slice; elements, including any null ones, go to
     * Comparisons.compare as they are.
     */
    public static
    class OfObject
    implements OpaqueSearchable
    {
        protected final Object v;
        protected final Object[] vs;
        protected final int off;
        protected final int len;


        public OfObject(Object v, Object[] vs)
        {
            this(v, vs, 0, vs.length);
        }


        public OfObject(Object v, Object[] vs, int off, int len)
        {
            this.v = v;
            this.vs = vs;
            this.off = off;
            this.len = len;
        }


        @Override
        public int
        compareTo(int i)
        {
            if (i < 0 || len <= i) {
                outOfBounds(i);
            }
            // Both the key and the element reach Comparisons.compare typed as Object.
            return Comparisons.compare(v, vs[off + i]);
        }


        protected
        void
        outOfBounds(int i)
        {
            throw new IndexOutOfBoundsException("Index " + i + " out of bounds " +
                "[" + 0 + ", " + len + ")");
        }

    }
}
