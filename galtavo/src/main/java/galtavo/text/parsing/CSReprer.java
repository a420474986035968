/*
 * Writes a value's text form into a StringBuilder; stringRepr first presizes one to charBound
 * characters.
 */
package galtavo.text.parsing;

public interface CSReprer
{
	public int charBound(final Object val);
	
	public void repr(final Object val, final StringBuilder trg);
	
	public default StringBuilder stringRepr(final Object val)
	{
		final StringBuilder sb = new StringBuilder(charBound(val));
		
		repr(val,sb);
		
		return sb;
	}
}
