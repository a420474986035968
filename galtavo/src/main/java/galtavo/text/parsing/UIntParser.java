/*
 * Parses decimal digits into an unsigned 32-bit value held in an int, so results from 2^31 to
 * 4294967295 come back negative. Both overloads walk the range left to right, map each element
 * with Dec.value and reject non-digits. Before each v = 10*v + d step, they ask willOverflow
 * whether the step would pass 2^32-1. A cheap mask test skips the exact comparison while v is
 * below 2^28.
 */
package galtavo.text.parsing;

import galtavo.lang.Dec;
import galtavo.lang.ScanException;
import galtavo.util.CollectionTrait;

/**
 * Standard positional notation of an unsigned 32-bit integer; numbers greater than 4294967295 raise an exception
 * instead of wrapping around.
 */
public class UIntParser
  extends Parser.ControllingDetail<UIntParser>
{
  // Services
    
    @Override
    protected UIntParser me()
      { return this; }
    
  // Reading
    
    public static final String RANGE_TXT
      = "[0,4294967295]";
    
    public int parseAsInt(final byte[] digits)
      throws ScanException
      { return parseAsInt(digits,0,CollectionTrait.length(digits)); }
    
    /**
     * Example: "4294967295" reaches v = 429496729 before its last digit 5; the limit is 429496726
     * + (35-5)/10 = 429496729, so it is accepted. A last digit of 6 lowers the limit to 429496728
     * and is rejected. Leading zeros keep v at 0 and are accepted in any number.
     */
    public int parseAsInt(final byte[] digits, final int init, final int end)
      throws ScanException
    {
        if (init >= end)
            NumberParsing.emptyNumber(detailed,digits,init,end);
        
        int v = 0;
        
        for (int i = init; i<end; i++) {
            final int d = Dec.value(CollectionTrait.get(digits,i));
            if (!Dec.isValue(d))
                NumberParsing.notADigit(detailed,digits,init,i,end);
            
            if (willOverflow(v,d))
                NumberParsing.outOfRange(OUT_OF_RANGE_MSG,detailed,digits,init,i,end);
            
            // May set bit 31, leaving the unsigned value in the int as a negative number.
            v = (10*v)+d;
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
    
    public int parseAsInt(final CharSequence digits, final int init, final int end)
      throws ScanException
    {
        if (init >= end)
            NumberParsing.emptyNumber(detailed,digits,init,end);
        
        int v = 0;
        
        for (int i = init; i<end; i++) {
            final int d = Dec.value(CollectionTrait.get(digits,i));
            if (!Dec.isValue(d))
                NumberParsing.notADigit(detailed,digits,init,i,end);
            
            if (willOverflow(v,d))
                NumberParsing.outOfRange(OUT_OF_RANGE_MSG,detailed,digits,init,i,end);
            
            v = (10*v)+d;
        }
        
        return v;
    }
    
    @Override
    public Integer parse(final CharSequence str, final int init, final int end)
        throws ScanException
      { return parseAsInt(str,init,end); }
    
    public static final String OUT_OF_RANGE_MSG =
      NumberParsing.outOfRangeMessage(RANGE_TXT);
    
  // Operations
    
    // values of at least 2^28 need the exact check below
    public static final int UINT4_DNG = 0xF0000000;
    /**
     * (35-d)/10 is 3 for d in 0..5 and 2 for d in 6..9, so UINT4_BLK plus it is the largest v with
     * 10*v + d ≤ 4294967295: 429496729 for the low digits, 429496728 for the high ones.
     */
    public static final int UINT4_BLK = 429496726;
    public static final int UINT4_REM = 35;
    
    /**
     * Below 2^28, even 10*v + 9 stays under 2^32, so no overflow is possible. Otherwise a negative
     * v, meaning unsigned 2^31 or more, always overflows, and a non-negative one is compared with
     * the digit-dependent limit.
     */
    public static boolean willOverflow(final int v, final int d)
      { return (v & UINT4_DNG) != 0 && (v < 0 || v > UINT4_BLK+(UINT4_REM-d)/10); }
}
