/*
 * Parses a whole byte array, or the slice from init up to end, into an object.
 */
package galtavo.text.parsing;

import galtavo.lang.ScanException;

public interface T8Parser
{
	public default Object parse(final byte[] bs) throws ScanException
	{
		return parse(bs,0,bs.length);
	}
	
	public Object parse(final byte[] bs, final int init, final int end) throws ScanException;
}
