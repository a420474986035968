/*
 * Parses a character sequence, or the slice from init up to end, into an object.
 */
package galtavo.text.parsing;

import galtavo.lang.ScanException;

public interface CSParser
{
	public default Object parse(final CharSequence cs) throws ScanException
	{
		return parse(cs,0,cs.length());
	}
	
	public Object parse(final CharSequence cs, final int init, final int end) throws ScanException;
}
