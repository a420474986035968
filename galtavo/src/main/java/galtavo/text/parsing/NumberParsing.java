/*
 * Builds and throws the scan exceptions that number parsers raise for empty input, a non-digit or
 * an out-of-range value, with byte-array and CharSequence variants. Every helper throws instead of
 * returning, so a call to one ends the caller's parse. The detailed flag goes to the exception
 * unchanged.
 */
package galtavo.text.parsing;

import galtavo.lang.ByteScanException;
import galtavo.lang.CharScanException;

public class NumberParsing
{
	public static final String OUT_OF_RANGE = "Value out of range";
	
	/**
	 * Appends the range after a space, e.g. "[0,15]" gives "Value out of range [0,15]".
	 */
	public static String outOfRangeMessage(final String range)
	{
		return OUT_OF_RANGE+" "+range;
	}
	
	public static void emptyNumber(final boolean detailed, final byte[] bs, final int init, final int end)
	{
		// An empty slice has no offending element, so init fills every position argument except
		// end.
		throw new ByteScanException("Empty number",bs,init,init,init,end,detailed);
	}
	
	public static void notADigit(final boolean detailed, final byte[] bs, final int init, final int err, final int end)
	{
		// err, the index of the rejected element, fills both middle position arguments.
		throw new ByteScanException("Not a digit",bs,init,err,err,end,detailed);
	}
	
	@Deprecated
	public static void outOfRange(final boolean detailed, final String range, final byte[] bs, final int init, final int err, final int end)
	{
		throw new ByteScanException(OUT_OF_RANGE,bs,init,err,err,end,detailed);
	}
	
	/**
	 * Takes the whole message ready-made, so a parser can build it once with outOfRangeMessage and
	 * keep it as a constant.
	 */
	public static void outOfRange(final String outOfRangeMsg, final boolean detailed, final byte[] bs, final int init, final int err, final int end)
	{
		throw new ByteScanException(outOfRangeMsg,bs,init,err,err,end,detailed);
	}
	
	public static void emptyNumber(final boolean detailed, final CharSequence bs, final int init, final int end)
	{
		throw new CharScanException("Empty number",bs,init,init,init,end,detailed);
	}
	
	public static void notADigit(final boolean detailed, final CharSequence bs, final int init, final int err, final int end)
	{
		throw new CharScanException("Not a digit",bs,init,err,err,end,detailed);
	}
	
	@Deprecated
	public static void outOfRange(final boolean detailed, final String range, final CharSequence bs, final int init, final int err, final int end)
	{
		throw new CharScanException(OUT_OF_RANGE,bs,init,err,err,end,detailed);
	}
	
	public static void outOfRange(final String outOfRangeMsg, final boolean detailed, final CharSequence bs, final int init, final int err, final int end)
	{
		throw new CharScanException(outOfRangeMsg,bs,init,err,err,end,detailed);
	}
}
