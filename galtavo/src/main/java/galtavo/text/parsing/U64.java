/*
 * Converts unsigned 32-bit and 64-bit integers to and from strings of base-64 digits. Each digit
 * carries 6 bits, most significant first, and a Base64.Dialect supplies the digit alphabet. The
 * parsers build the value by shifting left 6 and or-ing in each digit, and check before every
 * shift that no set bit would be pushed out. The result keeps the full unsigned bit pattern, so
 * values above the signed maximum come back negative. The reprers size their target with
 * boundOfInt or boundOfLong, which count the 6-bit groups needed, then emit exactly that many
 * digits, so bound and output length agree.
 */
package galtavo.text.parsing;

import galtavo.io.coding.Base64;
import galtavo.lang.ScanException;
import galtavo.util.CollectionTrait;

/**
 * Representation of unsigned 32-bit / 64-bit integers in a Base64 format.
 */
public class U64
{
    /**
     * Digit alphabet used by every THE instance below; other dialects can be passed to the
     * constructors.
     */
    public static final Base64.Dialect DEFAULT_DIALECT = Base64.Generator.MINIMAL.dialect();
  // Integer

    public static class IntegerParser
      extends Parser.ControllingDetail<IntegerParser>
    {
        /**
         * Maps each byte or char to its digit value in 0..63; the parse loops treat any negative
         * result as "not a digit".
         */
        protected final Base64.Dialect dialect;
        
        public IntegerParser(final Base64.Dialect d)
        {
            this.dialect = d;
        }
        
        public static final IntegerParser THE
          = new IntegerParser(DEFAULT_DIALECT);
        
        @Override
        protected IntegerParser me()
          { return this; }
        
        /**
         * MAX_Int is 2^32-1, the largest value six digits can produce within 32 bits.
         */
        public static final String RANGE_TXT
          = "[0,"+MAX_Int+']';
        
        public int parseAsInt(final byte[] digits)
          throws ScanException
          { return parseAsInt(digits,0,CollectionTrait.length(digits)); }
        
        /**
         * Reads digits from init up to, but not including, end as a big-endian base-64 number.
         * Example: digit values 1 then 0 give ((0<<6)|1)<<6|0 = 64. At most six significant digits
         * fit, and a sixth is accepted only while the first five stay below 2^26, meaning a
         * leading digit of 0 to 3. Leading zero digits keep v at 0 and never trigger the overflow
         * check.
         */
        public int parseAsInt(final byte[] digits, final int init, final int end)
          throws ScanException
        {
            // An empty range goes to NumberParsing.emptyNumber before any digit is looked at.
            if (init >= end)
                NumberParsing.emptyNumber(detailed,digits,init,end);
            
            int v = 0;
            
            for (int i = init; i<end; i++) {
                final int d = dialect.value(CollectionTrait.get(digits,i));
                if (d < 0)
                    NumberParsing.notADigit(detailed,digits,init,i,end);
                
                // Checked before the shift: willOverflow ignores d and rejects when any of v's top
                // 6 bits is set, since v << 6 would lose them. For example, v = 2^26 after five
                // digits rejects any sixth digit.
                if (willOverflow(v,d))
                    NumberParsing.outOfRange(OUT_OF_RANGE_MSG,detailed,digits,init,i,end);
                
                // After the shift the low 6 bits are zero and d is within 0..63, so the or adds d
                // exactly; bit 31 may become set, giving a negative int for unsigned values of
                // 2^31 or more.
                v = (v << 6) | d;
            }
            
            return v;
        }
        
        @Override
        public Integer parse(final byte[] str, final int init, final int end)
          throws ScanException
          { return parseAsInt(str,init,end); }
        
        public int parseAsInt(final CharSequence digits)
          throws ScanException
          { return parseAsInt(digits,0,CollectionTrait.length(digits)); }
        
        /**
         * Same algorithm as the byte[] overload, reading chars through CollectionTrait.get.
         */
        public int parseAsInt(final CharSequence digits, final int init, final int end)
          throws ScanException
        {
            if (init >= end)
                NumberParsing.emptyNumber(detailed,digits,init,end);
            
            int v = 0;
            
            for (int i = init; i<end; i++) {
                final int d = dialect.value(CollectionTrait.get(digits,i));
                if (d < 0)
                    NumberParsing.notADigit(detailed,digits,init,i,end);
                
                if (willOverflow(v,d))
                    NumberParsing.outOfRange(OUT_OF_RANGE_MSG,detailed,digits,init,i,end);
                
                v = (v << 6) | d;
            }
            
            return v;
        }
        
        @Override
        public Integer parse(final CharSequence str, final int init, final int end)
            throws ScanException
          { return parseAsInt(str,init,end); }
        
        public static final String OUT_OF_RANGE_MSG =
          NumberParsing.outOfRangeMessage(RANGE_TXT);
    }
    
    public static class IntegerReprer
      implements Reprer
    {
        protected final Base64.Dialect dialect;
        
        public IntegerReprer(Base64.Dialect d)
        {
            this.dialect = d;
        }
        
        public static final IntegerReprer THE = new IntegerReprer(DEFAULT_DIALECT);
        
        /**
         * The Object overloads cast and unbox, so the argument must be a non-null Integer.
         */
        @Override
        public int byteBound(final Object x)
          { return byteBound(((Integer)x).intValue()); }
        
        /**
         * One byte per digit, so the byte bound equals the digit count.
         */
        public int byteBound(final int x)
          { return boundOfInt(x); }
        
        @Override
        public T8Builder t8Repr(final Object x)
          { return t8Repr(((Integer)x).intValue()); }
        
        /**
         * The fixed-size builder gets exactly the number of digits repr writes for the same x.
         */
        public T8Builder t8Repr(final int x)
        {
            final T8Builder trg = allocateT8Builder(byteBound(x));
            repr(x,trg);
            return trg;
        }
    
        @Override
        public void repr(final Object x, final T8Builder trg)
          { repr(((Integer)x).intValue(),trg); }
    
        /**
         * rem starts at the total bit width of all digits and drops by 6 before each extraction,
         * so digits come out most significant first. The do-while writes at least one digit, so 0
         * becomes the single zero digit. Example: x = 64 needs two digits; rem goes to 6, giving
         * (64>>>6)&63 = 1, then to 0, giving 0. The unsigned shift treats negative ints as their
         * unsigned pattern: -1 gives six digits, the first being (x>>>30)&63 = 3.
         */
        public void repr(final int x, final T8Builder trg)
        {
            int rem = boundOfInt(x)*6;
            do {
                rem -= 6;
                final int d = (x >>> rem) & 0x3F;
                add(trg,dialect.digit(d));
            } while (rem > 0);
        }
        
        @Override
        public int charBound(final Object x)
          { return charBound(((Integer)x).intValue()); }
        
        public int charBound(final int x)
          { return boundOfInt(x); }
        
        @Override
        public StringBuilder stringRepr(final Object x)
          { return stringRepr(((Integer)x).intValue()); }
        
        public StringBuilder stringRepr(final int x)
        {
            final StringBuilder trg = allocateStringBuilder(charBound(x));
            repr(x,trg);
            return trg;
        }
        
        @Override
        public void repr(final Object x, final StringBuilder trg)
          { repr(((Integer)x).intValue(),trg); }
        
        /**
         * Same digit loop as the T8Builder overload, appending chars instead of bytes.
         */
        public void repr(final int x, final StringBuilder trg)
        {
            int rem = boundOfInt(x)*6;
            do {
                rem -= 6;
                final int d = (x >>> rem) & 0x3F;
                add(trg,dialect.digit(d));
            } while (rem > 0);
        }
    }
    
  // Operations
    
    public static boolean willOverflow(final int v, final int d)
      { return v>>>26 != 0; }
    
    /**
     * Digit count is the bit length rounded up to a multiple of 6; v|1 gives 0 a bit length of 1,
     * so it still gets one digit. Examples: 0 → 1, 63 → 1, 64 → 2, -1 (2^32-1) → (32+5)/6 = 6.
     */
    public static int boundOfInt(final int v)
      { return (Integer.SIZE-Integer.numberOfLeadingZeros(v|1)+5)/6; }
    
    public static StringBuilder allocateStringBuilder(final int ndigits)
      { return new StringBuilder(ndigits); }
    
    /**
     * Callers pass the exact digit count, so the builder is filled completely by repr.
     */
    public static T8Builder allocateT8Builder(final int ndigits)
      { return T8Builder.FixedSize.allocate(ndigits); }
    
    public static void add(final StringBuilder sb, byte d)
      { sb.append((char)d); }  // that is well-formed UTF-8 -> no need for transcoding
    
    public static void add(final T8Builder t8b, byte d)
      { t8b.add(d); }  // that is well-formed UTF-8 -> no need for transcoding
    
    /**
     * Decimal text of 2^32-1, embedded in IntegerParser.RANGE_TXT.
     */
    public static final String MAX_Int = "4294967295";
    
  // Long
    
    public static class LongParser
      extends Parser.ControllingDetail<LongParser>
    {
        protected final Base64.Dialect dialect;
        
        public LongParser(final Base64.Dialect d)
        {
            this.dialect = d;
        }
        
        public static final LongParser THE
          = new LongParser(DEFAULT_DIALECT);
        
        @Override
        protected LongParser me()
          { return this; }
        
        /**
         * MAX_Long is 2^64-1, the largest value eleven digits can produce within 64 bits.
         */
        public static final String RANGE_TXT
          = "[0,"+MAX_Long+']';
        
        public long parseAsLong(final byte[] digits)
          throws ScanException
          { return parseAsLong(digits,0,CollectionTrait.length(digits)); }
      
        /**
         * Same shifting loop as IntegerParser, on a long: at most eleven significant digits, the
         * eleventh accepted only while the first ten stay below 2^58, meaning a leading digit of 0
         * to 15, which gives 4 + 60 = 64 bits.
         */
        public long parseAsLong(final byte[] digits, final int init, final int end)
          throws ScanException
        {
            if (init >= end)
                NumberParsing.emptyNumber(detailed,digits,init,end);
            
            long v = 0L;
            
            for (int i = init; i<end; i++) {
                final int d = dialect.value(CollectionTrait.get(digits,i));
                if (d < 0)
                    NumberParsing.notADigit(detailed,digits,init,i,end);
                
                // The long overload of willOverflow tests v>>>58, the 6 bits the shift would drop;
                // for example, v = 2^58 after ten digits rejects an eleventh.
                if (willOverflow(v,d))
                    NumberParsing.outOfRange(OUT_OF_RANGE_MSG,detailed,digits,init,i,end);
                
                // Unsigned values of 2^63 or more come back as negative longs.
                v = (v << 6) | d;
            }
            
            return v;
        }
        
        @Override
        public Long parse(final byte[] str, final int init, final int end)
          throws ScanException
          { return parseAsLong(str,init,end); }
        
        public long parseAsLong(final CharSequence digits)
          throws ScanException
          { return parseAsLong(digits,0,CollectionTrait.length(digits)); }
        
        public long parseAsLong(final CharSequence digits, final int init, final int end)
          throws ScanException
        {
            if (init >= end)
                NumberParsing.emptyNumber(detailed,digits,init,end);
            
            long v = 0L;
            
            for (int i = init; i<end; i++) {
                final int d = dialect.value(CollectionTrait.get(digits,i));
                if (d < 0)
                    NumberParsing.notADigit(detailed,digits,init,i,end);
                
                if (willOverflow(v,d))
                    NumberParsing.outOfRange(OUT_OF_RANGE_MSG,detailed,digits,init,i,end);
                
                v = (v << 6) | d;
            }
            
            return v;
        }
        
        @Override
        public Long parse(final CharSequence str, final int init, final int end)
            throws ScanException
          { return parseAsLong(str,init,end); }
        
        public static final String OUT_OF_RANGE_MSG =
          NumberParsing.outOfRangeMessage(RANGE_TXT);
    }
    
    public static class LongReprer
      implements Reprer
    {
        protected final Base64.Dialect dialect;
        
        public LongReprer(Base64.Dialect d)
        {
            this.dialect = d;
        }
        
        public static final LongReprer THE = new LongReprer(DEFAULT_DIALECT);
        
        @Override
        public int byteBound(final Object x)
          { return byteBound(((Long)x).longValue()); }
        
        public int byteBound(final long x)
          { return boundOfLong(x); }
        
        @Override
        public T8Builder t8Repr(final Object x)
          { return t8Repr(((Long)x).longValue()); }
        
        public T8Builder t8Repr(final long x)
        {
            final T8Builder trg = allocateT8Builder(byteBound(x));
            repr(x,trg);
            return trg;
        }
        
        @Override
        public void repr(final Object x, final T8Builder trg)
          { repr(((Long)x).longValue(),trg); }
        
        /**
         * The int cast comes after the unsigned shift and before the mask, so only the 6 wanted
         * bits survive. Example: -1L needs 11 digits, and the first is (x>>>60)&63 = 15.
         */
        public void repr(final long x, final T8Builder trg)
        {
            int rem = boundOfLong(x)*6;
            do {
                rem -= 6;
                final int d = ((int)(x >>> rem)) & 0x3F;
                add(trg,dialect.digit(d));
            } while (rem > 0);
        }
        
        @Override
        public int charBound(final Object x)
          { return charBound(((Long)x).longValue()); }
        
        public int charBound(final long x)
          { return boundOfLong(x); }
        
        @Override
        public StringBuilder stringRepr(final Object x)
          { return stringRepr(((Long)x).longValue()); }
        
        public StringBuilder stringRepr(final long x)
        {
            final StringBuilder trg = allocateStringBuilder(charBound(x));
            repr(x,trg);
            return trg;
        }
        
        @Override
        public void repr(final Object x, final StringBuilder trg)
          { repr(((Long)x).longValue(),trg); }
        
        public void repr(final long x, final StringBuilder trg)
        {
            int rem = boundOfLong(x)*6;
            do {
                rem -= 6;
                final int d = ((int)(x >>> rem)) & 0x3F;
                add(trg,dialect.digit(d));
            } while (rem > 0);
        }
    }
    
  // Operations
    
    public static boolean willOverflow(final long v, final int d)
      { return v>>>58 != 0; }
    
    /**
     * Digit count for 64 bits, computed the same way as boundOfInt: 0 → 1, 64 → 2, -1L → (64+5)/6
     * = 11.
     */
    public static int boundOfLong(final long v)
      { return (Long.SIZE-Long.numberOfLeadingZeros(v|1L)+5)/6; }
    
    /**
     * Decimal text of 2^64-1, embedded in LongParser.RANGE_TXT.
     */
    public static final String MAX_Long = "18446744073709551615";
}
