/*
 * Contract for reversible string escaping: each direction can be measured, returned as a string,
 * or appended to a builder.
 */
package galtavo.io.escape;

public interface Escaping {
	
	String name();
	
	int escapedLength(String str);
	
	String escaped(String str);
	
	void escape(StringBuilder sb, String str);
	
	int unescapedLength(String str);
	
	String unescaped(String str);
	
	void unescape(StringBuilder sb, String str);
	
}//Escaping
