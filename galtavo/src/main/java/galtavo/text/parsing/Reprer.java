/*
 * Joins the text and byte-array representation contracts in one type.
 */
package galtavo.text.parsing;

public interface Reprer
extends CSReprer, T8Reprer
{
	
}
