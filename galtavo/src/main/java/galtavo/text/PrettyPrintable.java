/*
 * Implemented by types that can print themselves by calling methods of a given PrettyPrinter.
 */
package galtavo.text;

//------------------------------------------------------------------------------

public interface PrettyPrintable {
	
	public void prettyPrint(final PrettyPrinter ppr);
	
}

//------------------------------------------------------------------------------
