/*
 * Writes a value's byte form into a T8Builder; t8Repr first allocates a fixed-size builder of
 * byteBound bytes.
 */
package galtavo.text.parsing;

public interface T8Reprer
{
	public int byteBound(final Object val);
	
	public void repr(final Object val, final T8Builder t8b);
	
	public default T8Builder t8Repr(final Object val)
	{
		final T8Builder t8b =  T8Builder.FixedSize.allocate(byteBound(val));
		
		repr(val,t8b);
		
		return t8b;
	}
}
