/*
 * Parses and prints unsigned base-16 integers, int and long, over byte arrays and CharSequences.
 * The parsers shift each Hex.value digit into an accumulator four bits at a time and reject empty
 * input, non-digits and values that would lose bits. The reprers size their output with boundOfInt
 * or boundOfLong and emit nibbles from the highest nonzero one down. Parsed values keep the full
 * unsigned bit pattern, so "ffffffff" yields the int -1.
 */
package galtavo.text.parsing;

import galtavo.lang.Hex;
import galtavo.lang.ScanException;
import galtavo.util.CollectionTrait;

public class U16
{
	public static final String MAX_Int = "4294967295";
	
	public static final String MAX_Long = "18446744073709551615";
	
	/**
	 * The next shift left by four drops the top nibble, so overflow depends only on whether that
	 * nibble is nonzero; the digit goes into the low bits the shift frees. E.g. 0x0FFFFFFF passes,
	 * while 0x10000000 fails.
	 */
	public static boolean willOverflow(final int v, final int d)
	{
		return (v>>>(8*4-4)) != 0;
	}
	
	/**
	 * Same test on the top nibble of 64 bits, e.g. 0x1000000000000000 fails.
	 */
	public static boolean willOverflow(final long v, final int d)
	{
		return (v>>>(8*8-4)) != 0;
	}
	
	public static class IntegerParser
	extends Parser.ControllingDetail<IntegerParser>
	{
	    public static final IntegerParser THE = new IntegerParser();
	    
    	@Override
    	protected IntegerParser me()
    	{
    		return this;
    	}
		
    	/**
    	 * The unsigned int range, written in decimal for error messages.
    	 */
    	public static final String RANGE_TXT = "[0,"+MAX_Int+"]";
    	
		public int parseAsInt(final byte[] bs)
		throws ScanException
		{
			return parseAsInt(bs,0,CollectionTrait.length(bs));
		}
		
		public int parseAsInt(final byte[] bs, final int init, final int end)
		throws ScanException
		{
			// Also catches init past end; the helper throws, so the loop is not reached.
			if(init >= end)
			{
				NumberParsing.emptyNumber(detailed,bs,init,end);
			}
			
			int v = 0;
			
			// Digits are read most significant first, e.g. "1a" gives (1<<4)|10 = 26.
			for(int i=init; i!=end; ++i)
			{
				final int d = Hex.value(CollectionTrait.get(bs,i));
				
				// Hex.value gives -1 for a non-digit; the helper throws at index i.
				if(d == -1)
				{
					NumberParsing.notADigit(detailed,bs,init,i,end);
				}
				else if(willOverflow(v,d))
				{
					// Tested before the shift, so leading zeros cannot overflow: "000000001" has
					// nine digits yet parses to 1, while "100000000" fails at its last digit.
					NumberParsing.outOfRange(OUT_OF_RANGE_MSG,detailed,bs,init,i,end);
				}
				
				// The shift clears the low four bits, so OR places the digit.
				v = (v<<4) | d;
			}
			
			// Values above Integer.MAX_VALUE come back negative, e.g. "80000000" gives
			// Integer.MIN_VALUE.
			return v;
		}
		
		@Override
		public Integer parse(final byte[] bs, final int init, final int end)
		throws ScanException
		{
			return parseAsInt(bs,init,end);
		}
		
		public int parseAsInt(final CharSequence bs)
		throws ScanException
		{
			return parseAsInt(bs,0,CollectionTrait.length(bs));
		}
		
		public int parseAsInt(final CharSequence bs, final int init, final int end)
		throws ScanException
		{
			if(init >= end)
			{
				NumberParsing.emptyNumber(detailed,bs,init,end);
			}
			
			int v = 0;
			
			for(int i=init; i!=end; ++i)
			{
				final int d = Hex.value(CollectionTrait.get(bs,i));
				
				if(d == -1)
				{
					NumberParsing.notADigit(detailed,bs,init,i,end);
				}
				else if(willOverflow(v,d))
				{
					NumberParsing.outOfRange(OUT_OF_RANGE_MSG,detailed,bs,init,i,end);
				}
				
				v = (v<<4) | d;
			}
			
			return v;
		}
		
		@Override
		public Integer parse(final CharSequence bs, final int init, final int end)
		throws ScanException
		{
			return parseAsInt(bs,init,end);
		}
		
		/**
		 * Built once at class initialization, e.g. "Value out of range [0,4294967295]".
		 */
		public static final String OUT_OF_RANGE_MSG = NumberParsing.outOfRangeMessage(RANGE_TXT);
	}
	
	public static class LongParser
	extends Parser.ControllingDetail<LongParser>
	{
	    public static final LongParser THE = new LongParser();
	    
    	@Override
    	protected LongParser me()
    	{
    		return this;
    	}
		
    	public static final String RANGE_TXT = "[0,"+MAX_Long+"]";
		
		public long parseAsLong(final byte[] bs)
		throws ScanException
		{
			return parseAsLong(bs,0,CollectionTrait.length(bs));
		}
		
		public long parseAsLong(final byte[] bs, final int init, final int end)
		throws ScanException
		{
			if(init >= end)
			{
				NumberParsing.emptyNumber(detailed,bs,init,end);
			}
			
			long v = 0;
			
			for(int i=init; i!=end; ++i)
			{
				final int d = Hex.value(CollectionTrait.get(bs,i));
				
				if(d == -1)
				{
					NumberParsing.notADigit(detailed,bs,init,i,end);
				}
				else if(willOverflow(v,d))
				{
					// Sixteen f digits parse to -1L; a seventeenth significant digit fails here.
					NumberParsing.outOfRange(OUT_OF_RANGE_MSG,detailed,bs,init,i,end);
				}
				
				v = (v<<4) | d;
			}
			
			return v;
		}
		
		@Override
		public Long parse(final byte[] bs, final int init, final int end)
		throws ScanException
		{
			return parseAsLong(bs,init,end);
		}
		
		public long parseAsLong(final CharSequence bs)
		throws ScanException
		{
			return parseAsLong(bs,0,CollectionTrait.length(bs));
		}
		
		public long parseAsLong(final CharSequence bs, final int init, final int end)
		throws ScanException
		{
			if(init >= end)
			{
				NumberParsing.emptyNumber(detailed,bs,init,end);
			}
			
			long v = 0;
			
			for(int i=init; i!=end; ++i)
			{
				final int d = Hex.value(CollectionTrait.get(bs,i));
				
				if(d == -1)
				{
					NumberParsing.notADigit(detailed,bs,init,i,end);
				}
				else if(willOverflow(v,d))
				{
					NumberParsing.outOfRange(OUT_OF_RANGE_MSG,detailed,bs,init,i,end);
				}
				
				v = (v<<4) | d;
			}
			
			return v;
		}
		
		@Override
		public Long parse(final CharSequence bs, final int init, final int end)
		throws ScanException
		{
			return parseAsLong(bs,init,end);
		}
		
		public static final String OUT_OF_RANGE_MSG = NumberParsing.outOfRangeMessage(RANGE_TXT);
	}
	
	/**
	 * Counts the hex digits needed, at least one: OR with 1 makes 0 count as one digit, and each
	 * four leading zero bits remove a digit. E.g. 0x1234 has 19 leading zeros, 19>>>2 = 4, bound
	 * 4; 0 gives 8-7 = 1; any negative value gives 8.
	 */
	public static int boundOfInt(final int v)
	{
		return 8 - (Integer.numberOfLeadingZeros(v | 1) >>> 2);
	}
	
	/**
	 * Same count for 64 bits, e.g. 0xFF has 56 leading zeros, giving 16-14 = 2.
	 */
	public static int boundOfLong(final long v)
	{
		return 16 - (Long.numberOfLeadingZeros(v | 1) >>> 2);
	}
	
	public static StringBuilder allocateStringBuilder(final int n)
	{
		return new StringBuilder(n);
	}
	
	public static T8Builder allocateT8Builder(final int n)
	{
		return T8Builder.FixedSize.allocate(n);
	}
	
	/**
	 * The byte is widened to a char as is, which matches its ASCII code only for non-negative
	 * bytes.
	 */
	public static void add(final StringBuilder sb, final byte d)
	{
		sb.append((char) d);
	}
	
	public static void add(final T8Builder t8b, final byte d)
	{
		t8b.add(d);
	}
	
	/**
	 * Inserts at p and shifts later characters right, whereas FixedSize overwrites position p.
	 */
	public static void add(final StringBuilder sb, final byte b, final int p)
	{
		sb.insert(p,(char) b);
	}
	
	public static void add(final T8Builder t8b, final byte d, final int p)
	{
		t8b.add(d,p);
	}
	
	public static class IntegerReprer
	implements Reprer
	{
		/**
		 * Digit symbols indexed by nibble value 0 to 15.
		 */
		protected final byte[] digits;
		
		public IntegerReprer(final byte[] digits)
		{
			super();
			
			this.digits = digits;
		}
		
		public static final IntegerReprer LOWER = new IntegerReprer(Hex.LDIGITS),
		UPPER = new IntegerReprer(Hex.UDIGITS);
		
		public static IntegerReprer lower()
		{
			return LOWER;
		}
		
		public static IntegerReprer upper()
		{
			return UPPER;
		}
		
		@Override
		public int byteBound(final Object val)
		{
			// Unboxes an Integer; null or another boxed type throws.
			return byteBound((int) val);
		}
		
		public int byteBound(final int val)
		{
			return boundOfInt(val);
		}
		
		@Override
		public T8Builder t8Repr(final Object val)
		{
			return t8Repr((int) val);
		}
		
		public T8Builder t8Repr(final int val)
		{
			// byteBound equals the number of digits repr writes, so the fixed-size builder is
			// filled exactly.
			final T8Builder trg = allocateT8Builder(byteBound(val));
			
			repr(val,trg);
			
			return trg;
		}

		@Override
		public void repr(final Object val, final T8Builder trg)
		{
			repr((int) val,trg);
		}
		
		public void repr(int val, final T8Builder trg)
		{
			// Starts just above the highest nonzero nibble, and the do-while emits at least one
			// digit, so 0 prints "0". E.g. 0x2a0: bound 3, bits 12, emits 2, a, 0.
			int bits = boundOfInt(val) << 2;
			
			do
			{
				bits -= 4;
				
				add(trg,digits[(val>>>bits) & 0x0F]);
				
			}while(bits > 0);
		}
		
		/**
		 * Emits exactly i digits after the builder's end, the lowest nibble last, so the value is
		 * zero-padded or cut to i digits. An i of 0 or less writes nothing.
		 */
		public void repr(int val, final T8Builder trg, int i)
		{
			// E.g. val 0x1f and i 4 with end 0 write f at 3, 1 at 2, then 0 at 1 and 0 at 0,
			// giving "001f".
			final int p = trg.end();
			
			while(i>0)
			{
				add(trg,digits[val&0x0F],p + --i);
				
				val >>>= 4;
			}
		}
		
		@Override
		public int charBound(final Object val)
		{
			return charBound((int) val);
		}
		
		public int charBound(final int val)
		{
			return boundOfInt(val);
		}
		
		@Override
		public StringBuilder stringRepr(final Object val)
		{
			return stringRepr((int) val);
		}
		
		public StringBuilder stringRepr(final int val)
		{
			final StringBuilder trg = allocateStringBuilder(charBound(val));
			
			repr(val,trg);
			
			return trg;
		}
		
		@Override
		public void repr(final Object val, final StringBuilder trg)
		{
			repr((int) val,trg);
		}
		
		public void repr(int val, final StringBuilder trg)
		{
			int bits = boundOfInt(val) << 2;
			
			do
			{
				bits -= 4;
				
				add(trg,digits[(val>>>bits) & 0x0F]);
				
			}while(bits > 0);
		}
		
		public void repr(int val, final StringBuilder trg, int i)
		{
			// Every digit is inserted at the same p, pushing earlier ones right, so the lowest
			// ends last; e.g. 0xabc with i 2 inserts c then b, giving "bc" and dropping a. An i of
			// 0 or less writes nothing.
			final int p = trg.length();
			
			while(i>0)
			{
				add(trg,digits[val&0x0F],p);
				--i;
				
				val >>>= 4;
			}
		}
	}
	
	public static class LongReprer
	implements Reprer
	{
		protected final byte[] digits;
		
		public LongReprer(final byte[] digits)
		{
			super();
			
			this.digits = digits;
		}
		
		public static final LongReprer LOWER = new LongReprer(Hex.LDIGITS),
		UPPER = new LongReprer(Hex.UDIGITS);
		
		public static LongReprer lower()
		{
			return LOWER;
		}
		
		public static LongReprer upper()
		{
			return UPPER;
		}
		
		@Override
		public int byteBound(final Object val)
		{
			// Unboxes a Long; an Integer argument throws ClassCastException rather than widening.
			return byteBound((long) val);
		}
		
		public int byteBound(final long val)
		{
			return boundOfLong(val);
		}
		
		@Override
		public T8Builder t8Repr(final Object val)
		{
			return t8Repr((long) val);
		}
		
		public T8Builder t8Repr(final long val)
		{
			final T8Builder trg = allocateT8Builder(byteBound(val));
			
			repr(val,trg);
			
			return trg;
		}

		@Override
		public void repr(final Object val, final T8Builder trg)
		{
			repr((long) val,trg);
		}
		
		public void repr(final long val_, final T8Builder trg)
		{
			long val = val_;
			int bits = boundOfLong(val) << 2;
			
			do
			{
				bits -= 4;
				
				// The cast keeps the low 32 bits, which still hold the nibble shifted down.
				add(trg,digits[((int) (val>>>bits)) & 0x0F]);
				
			}while(bits > 0);
		}
		
		public void repr(final long val_, final T8Builder trg, int i)
		{
			long val = val_;
			final int p = trg.end();
			
			while(i>0)
			{
				// Pads or cuts to i digits as the int form does, writing from p+i-1 down to p.
				add(trg,digits[((int) val)&0x0F],p + --i);
				
				val >>>= 4;
			}
		}
		
		@Override
		public int charBound(final Object val)
		{
			return charBound((long) val);
		}
		
		public int charBound(final long val)
		{
			return boundOfLong(val);
		}
		
		@Override
		public StringBuilder stringRepr(final Object val)
		{
			return stringRepr((long) val);
		}
		
		public StringBuilder stringRepr(final long val)
		{
			final StringBuilder trg = allocateStringBuilder(charBound(val));
			
			repr(val,trg);
			
			return trg;
		}
		
		@Override
		public void repr(final Object val, final StringBuilder trg)
		{
			repr((long) val,trg);
		}
		
		public void repr(final long val_, final StringBuilder trg)
		{
			long val = val_;
			int bits = boundOfLong(val) << 2;
			
			do
			{
				bits -= 4;
				
				add(trg,digits[((int) (val>>>bits)) & 0x0F]);
				
			}while(bits > 0);
		}
		
		public void repr(final long val_, final StringBuilder trg, int i)
		{
			long val = val_;
			final int p = trg.length();
			
			while(i>0)
			{
				// Inserted at p like the int form, so the lowest nibble ends last.
				add(trg,digits[((int) val)&0x0F],p);
				--i;
				
				val >>>= 4;
			}
		}
	}
}
