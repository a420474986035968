/*
 * Static helpers that a Hasher or HasherBy32 delegates to, turning objects, arrays, strings and
 * iterables into a series of primitive add calls on that hasher. The addStruct methods pick an
 * overload by runtime type, while the addCode methods feed only hashCode(). Each range method
 * walks indices off to off+len-1 and returns the same hasher so calls can be chained. The add32
 * family feeds a HasherBy32 32-bit values with a byte count of 1, 2 or 4, packing narrow elements
 * little-endian into whole words plus one shorter tail word. The class also holds seeds and
 * functions that reduce a hash to 31, 32, 63 or 64 bits or into a range.
 */
package galtavo.util;

import java.util.Random;

import galtavo.lang.Bits;
import galtavo.lang.UnsafeBits;

public class HasherTrait {
    
    public static final Random RANDOM=new Random();
    
    /**
     * Drawn once from RANDOM when the class loads, so these seeds change from one JVM run to the
     * next; the SEED_UNIV values below stay the same in every run.
     */
    public static final int SEED_PROC32=RANDOM.nextInt();
    public static final long SEED_PROC64=RANDOM.nextLong();
    
    public static final int SEED_UNIV32=1475380439;
    
    public static final long SEED_UNIV64=6581439882020322998L;
    
    /**
     * Clearing the sign bit keeps the result non-negative, e.g. -1 becomes 0x7FFFFFFF.
     */
    public static int hash31(int h) { return h&Integer.MAX_VALUE; }
    
    public static int hash32(int h) { return h; }

    /**
     * Zero-extends instead of sign-extending, so -1 becomes 4294967295 and the long is never
     * negative.
     */
    public static long hash63(int h) { return MASK32&h; }
    
    public static long hash64(int h) { return MASK32&h; }
    
    /**
     * Because hash31 is non-negative, the remainder lies in 0..m-1 for positive m; m of 0 throws
     * ArithmeticException. Example: h=-5 gives 2147483643, and 2147483643%3 is 0.
     */
    public static int hash31(int h, int m)
        { return hash31(h)%m; }
    
    public static long hash63(int h, long m)
        { return hash63(h)%m; }
    
    public static int hash31(long h) { return hash31(hash32(h)); }        
    
    /**
     * Folds by adding the low and high halves with int wraparound, e.g. 0x100000002L gives 2+1=3.
     */
    public static int hash32(long h) { return (int)h+(int)(h>>>32); }
    
    public static long hash63(long h)
        { return h&Long.MAX_VALUE; }
    
    public static long hash64(long h) { return h; }
    
    public static int hash31(long h, int m)
        { return hash31(h)%m; }
    
    public static long hash63(long h, long m)
        { return hash63(h)%m; }
    
    public static final int MASK31=Integer.MAX_VALUE;
    public static final long MASK32=0xFFFFFFFFL;
    public static final long MASK63=Long.MAX_VALUE;
    
    /**
     * A null value contributes this single byte, so it still changes the hash state.
     */
    public static final int  NULL=0x55;
    public static Hasher addNull(Hasher her) { return her.add((byte)NULL); }
    
    public static Hasher add(Hasher her, Hashable x) { return x.hashTo(her); }
    
    /**
     * Order matters: null is handled first, then Hashable, then each primitive array type by
     * component class. Any array of references, including nested arrays such as int[][], matches
     * Object[]. Everything else falls back to hashCode().
     */
    public static Hasher addStruct(Hasher her, Object x) {
        if (x==null) return her.addNull();
        if (x instanceof Hashable) return her.add((Hashable)x);
        Class klass=x.getClass(); 
        if (klass.isArray()) {
            Class klass0=klass.getComponentType();
            if (klass0==boolean.class) return her.add((boolean[])x);
            if (klass0==byte.class)    return her.add((byte[])x);
            if (klass0==short.class)   return her.add((short[])x);
            if (klass0==char.class)    return her.add((char[])x);
            if (klass0==int.class)     return her.add((int[])x);
            if (klass0==long.class)    return her.add((long[])x);
            if (klass0==float.class)   return her.add((float[])x);
            if (klass0==double.class)  return her.add((double[])x);
            if (x instanceof Object[]) return her.add((Object[])x); }
        return her.addCode(x); }

    /**
     * Null adds the marker; otherwise only the int from hashCode() is added, so unequal objects
     * with equal hash codes hash alike.
     */
    public static Hasher addCode(Hasher her, Object x)
        {      if (x==null) her.addNull();
               else her.add(x.hashCode());
               return her; }        
        
    /**
     * Covers xs[off] through xs[off+len-1]; len 0 adds nothing, and indices past the array throw
     * from the array access.
     */
    public static Hasher add(Hasher her, Hashable[] xs, int off, int len) {
        int end=off+len;
        for(int i=off; i<end; i++) her.add(xs[i]);
        return her; }
 
    public static Hasher addStruct(Hasher her, Object[] xs,
                                   int off, int len) {
        int end=off+len;
        for(int i=off; i<end; i++) her.addStruct(xs[i]);
        return her; }

    public static Hasher addCode(Hasher her, Object[] xs, int off, int len) {
        int end=off+len;
        for(int i=off; i<end; i++) her.addCode(xs[i]);
        return her; }
    
    public static Hasher add(Hasher her, Iterable<Hashable> xs) {
        for(Hashable x: xs) her.add(x);
        return her; }

    public static Hasher addStruct(Hasher her, Iterable<?> xs) {
        for(Object x: xs) her.addStruct(x);
        return her; }
    
    public static Hasher addCode(Hasher her, Iterable<?> xs) {
        for(Object x: xs) her.addCode(x);
        return her; }
    
    /**
     * floatToIntBits and doubleToLongBits map every NaN to one bit pattern, so all NaNs hash alike
     * here, while 0.0 and -0.0 still differ.
     */
    public static Hasher addByte(Hasher her, boolean x)
        { return her.add((byte)Bits.code(x)); }
    
    public static Hasher addInt(Hasher her, float x)
        { return her.add(Float.floatToIntBits(x)); }
    
    public static Hasher addLong(Hasher her, double x)
        { return her.add(Double.doubleToLongBits(x)); }

    /**
     * Adds one char per call; the add32LE versions further down pack chars two per word instead.
     */
    public static Hasher add(Hasher her, CharSequence cs,
                             int off, int len) {
        for (int i=0; i<len; i++) her.add(cs.charAt(off+i));
        return her; }
    
    public static Hasher add(Hasher her, String x,
                             int off, int len) {
        for (int i=0; i<len; i++) her.add(x.charAt(off+i));
        return her; }

    public static Hasher add(Hasher her, boolean[] x,
                             int off, int len) {
        for (int i=0; i<len; i++) her.add(x[off+i]);
        return her; }
    
    public static Hasher add(Hasher her, byte[] x,
                             int off, int len) {
        for (int i=0; i<len; i++) her.add(x[off+i]);
        return her; }

    public static Hasher add(Hasher her, short[] x,
                             int off, int len) {
        for (int i=0; i<len; i++) her.add(x[off+i]);
        return her; }

    public static Hasher add(Hasher her, char[] x,
                             int off, int len) {
        for (int i=0; i<len; i++) her.add(x[off+i]);
        return her; }
    
    public static Hasher add(Hasher her, int[] x,
                             int off, int len) {
        for (int i=0; i<len; i++) her.add(x[off+i]);
        return her; }
    
    public static Hasher add(Hasher her, long[] x,
                             int off, int len) {
        for (int i=0; i<len; i++) her.add(x[off+i]);
        return her; }
    
    public static Hasher add(Hasher her, float[] x,
                             int off, int len) {
        for (int i=0; i<len; i++) her.add(x[off+i]);
        return her; }
    
    public static Hasher add(Hasher her, double[] x,
                             int off, int len) {
        for (int i=0; i<len; i++) her.add(x[off+i]);
        return her; }
    
    /**
     * The null marker goes in as a one-byte value.
     */
    public static Hasher add32Null(HasherBy32 her)
        { return her.add(NULL, 1); }
    
    public static Hasher add32(HasherBy32 her, int x)
        { return her.add(x, 4); }
    
    public static Hasher add32(HasherBy32 her, float x) 
        { return add32(her, Float.floatToIntBits(x)); }
   
    /**
     * Each element is passed to her.add as one value, with no packing.
     */
    public static Hasher add32(HasherBy32 her, int[] xs,
                               int off, int len) {
        int end=off+len;
        for(int i=off; i<end; i++) her.add(xs[i]);
        return her; }
     
    public static Hasher add32(HasherBy32 her, float[] xs,
                               int off, int len) {
        int end=off+len;
        for(int i=off; i<end; i++) her.add(xs[i]);
        return her; }
    
    /**
     * A boolean counts as one byte, 0 or 1.
     */
    public static Hasher add32LE(HasherBy32 her, boolean x)
        { return her.add(x?1:0, 1); }
    
    /**
     * Masking stops sign extension, so (short)-1 is added as 0xFFFF with length 2, not 0xFFFFFFFF.
     */
    public static Hasher add32LE(HasherBy32 her, short x)
        { return her.add(x&0xFFFF, 2); }
    
    public static Hasher add32LE(HasherBy32 her, char x)
        { return her.add(x, 2); }
    
    /**
     * Low half first, then high half, matching little-endian byte order.
     */
    public static Hasher add32LE(HasherBy32 her, long x) {
        her.add((int)x, 4);
        return her.add((int)(x>>>32), 4); }
    
    public static Hasher add32LE(HasherBy32 her, double x) 
        { return add32LE(her, Double.doubleToRawLongBits(x)); }
  
    /**
     * Two chars fill one 4-byte word; an odd length leaves the last char as a 2-byte value.
     * Example: len=5 gives tailen 1 and bend=off+4, so there are two full words and then the char
     * at off+4.
     */
    public static Hasher add32LE(HasherBy32 her, CharSequence xs,
                                 int off, int len) {
        int end=off+len;
        int tailen=len&1;
        int bend=end-tailen;
        for (int i=off; i<bend; i+=2)
            her.add(Bits.le32(xs, i), 4);
        if (tailen==1) her.add(xs.charAt(bend), 2);
        return her; }

    public static Hasher add32LE(HasherBy32 her, String xs,
                                 int off, int len) {
        int end=off+len;
        int tailen=len&1;
        int bend=end-tailen;
        for (int i=off; i<bend; i+=2)
            her.add(Bits.le32(xs, i), 4);
        if (tailen==1) her.add(xs.charAt(bend), 2);
        return her; }
   
    /**
     * Four booleans share one word, one byte each.
     */
    public static Hasher add32LE(HasherBy32 her, boolean[] xs,
                                 int off, int len) {
        int end=off+len;
        int tailen=len&3;
        int bend=end-tailen;
        for (int i=off; i<bend; i+=4)
            her.add(Bits.le32Unpacked(xs, i), 4);
        // pack the remaining 1..3 elements into one partial word
        int tail=0;
        // The cases fall through on purpose: case 3 also runs cases 2 and 1, and only case 1 calls
        // add, with the true tail length. When tailen is 0 no tail is added.
        switch (tailen) {
        case 3: tail|=Bits.code(xs[bend+2])<<16;
        case 2: tail|=Bits.code(xs[bend+1])<<8;
        case 1: tail|=Bits.code(xs[bend]);
                her.add(tail, tailen); }
        return her;  }

    public static Hasher add32LE(HasherBy32 her, byte[] xs,
                                 int off, int len) {
        int end=off+len;
        // The range is checked first because the full-word reads go through UnsafeBits rather than
        // indexed array access.
        ArrayTrait.checkInitEnd(xs, off, end);
        int tailen=len&3;
        int bend=end-tailen;
        for (int i=off; i<bend; i+=4)
            her.add(UnsafeBits.le32(xs, i), 4);
        // pack the remaining 1..3 bytes into one partial word
        int tail=0;
        switch (tailen) {
        // Masking with 0xFF keeps a negative byte such as -1 as 0xFF, so it cannot set the bits of
        // its neighbours.
        case 3: tail|=(xs[bend+2]&0xFF)<<16;
        case 2: tail|=(xs[bend+1]&0xFF)<<8;
        case 1: tail|=xs[bend]&0xFF;
                her.add(tail, tailen); }
        return her;  }  

    /**
     * Same pairing as for chars; the odd last short is masked so its sign does not fill the upper
     * bits.
     */
    public static Hasher add32LE(HasherBy32 her, short[] xs,
                                 int off, int len) {
        int end=off+len;
        int tailen=len&1;
        int bend=end-tailen;
        for (int i=off; i<bend; i+=2)
            her.add(Bits.le32(xs, i), 4);
        if (tailen==1) her.add(xs[bend]&0xFFFF, 2);
        return her; }

    public static Hasher add32LE(HasherBy32 her, char[] xs,
                                 int off, int len) {
        int end=off+len;
        int tailen=len&1;
        int bend=end-tailen;
        for (int i=off; i<bend; i+=2)
            her.add(Bits.le32(xs, i), 4);
        if (tailen==1) her.add(xs[bend], 2);
        return her; }

    /**
     * Each long becomes two 4-byte words through the single-long overload.
     */
    public static Hasher add32LE(HasherBy32 her, long[] xs,
                                 int off, int len) {
        int end=off+len;
        for (int i=off; i<end; i++) add32LE(her, xs[i]);
        return her;  }
    
    /**
     * Each double goes through doubleToRawLongBits, so unlike addLong above, NaNs with different
     * payloads hash differently here.
     */
    public static Hasher add32LE(HasherBy32 her, double[] xs,
                                 int off, int len) {
        int end=off+len;
        for (int i=off; i<end; i++) add32LE(her, xs[i]);
        return her;  }

}
