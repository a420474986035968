/*
 * Parses hexadecimal digits into an unsigned 64-bit value held in a long, shifting 4 bits per
 * digit, so results of 2^63 or more come back negative. Each element is mapped by Hex.value, where
 * -1 marks a non-digit. willOverflow checks before each shift that the top 4 bits of v are clear.
 */
package galtavo.text.parsing;

import galtavo.lang.Hex;
import galtavo.lang.ScanException;
import galtavo.util.CollectionTrait;

/**
 * Parsing base16 (i.e. hexadecimal) unsigned 64-bit integers.
 */
@Deprecated
public class ULong16Parser
  extends Parser.ControllingDetail<ULong16Parser>
{
  // Services
    
    @Override
    protected ULong16Parser me()
      { return this; }
    
  // Reading
    
    public static final String RANGE_TXT
      = "[0,18446744073709551615]";
    
    public long parseAsLong(final byte[] digits)
      throws ScanException
      { return parseAsLong(digits,0,CollectionTrait.length(digits)); }
    
    /**
     * Sixteen digits always fit, because fifteen produce at most 60 bits; a seventeenth is
     * accepted only while the value so far is below 2^60, which means leading zeros. Example: "1F"
     * gives ((0<<4)|1)<<4|15 = 31.
     */
    public long parseAsLong(final byte[] digits, final int init, final int end)
      throws ScanException
    {
        if (init >= end)
            NumberParsing.emptyNumber(detailed,digits,init,end);
        
        long v = 0L;
        
        for (int i = init; i<end; i++) {
            final int d = Hex.value(CollectionTrait.get(digits,i));
            if (d == -1)
                NumberParsing.notADigit(detailed,digits,init,i,end);
            
            // willOverflow ignores d and rejects when v>>>60 is non-zero, since those bits would
            // be lost by v << 4.
            if (willOverflow(v,d))
                NumberParsing.outOfRange(OUT_OF_RANGE_MSG,detailed,digits,init,i,end);
            
            v = (v << 4) | d;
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
            // Same check and accumulation as the byte[] overload, reading chars through
            // CollectionTrait.get.
            final int d = Hex.value(CollectionTrait.get(digits,i));
            if (d == -1)
                NumberParsing.notADigit(detailed,digits,init,i,end);

            if (willOverflow(v,d))
                NumberParsing.outOfRange(OUT_OF_RANGE_MSG,detailed,digits,init,i,end);

            v = (v << 4) | d;
        }

        return v;
    }

    @Override
    public Long parse(final CharSequence str, final int init, final int end)
        throws ScanException
      { return parseAsLong(str,init,end); }
    
  // Operations
    
    public static boolean willOverflow(final long v, final int d)
      { return v>>>60 != 0; }
    
    public static final String OUT_OF_RANGE_MSG =
      NumberParsing.outOfRangeMessage(RANGE_TXT);
}
