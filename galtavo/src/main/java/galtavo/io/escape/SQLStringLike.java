/*
 * Escapes and unescapes SQL-style string literals by doubling each quote character (an apostrophe
 * by default), so it's becomes it''s and back. Unescaping turns each doubled pair into one quote.
 * A lone quote is copied through, or rejected with IllegalArgumentException in strict mode. The
 * String-returning methods return the input itself when it has no quote. Otherwise they copy the
 * text before the first quote and pass the rest to the range-based loops, which the StringBuilder
 * methods also use.
 */
package galtavo.io.escape;

public class SQLStringLike implements Escaping
{
	public static final SQLStringLike THE= new SQLStringLike();
	
	
	protected final char quote;
	
	/**
	 * When true, unescaping throws on a quote that is not doubled instead of copying it through.
	 */
	protected final boolean strict;
	
	
	public SQLStringLike()
	{
		this('\'');
	}
	
	public SQLStringLike(char quote)
	{
		this(quote, false);
	}
	
	public SQLStringLike(char quote, boolean strict)
	{
		this.quote= quote;
		this.strict= strict;
	}
	
	
	@Override
	public String name()
	{
		return "SQLStringLike";
	}
	
	
	@Override
	public int escapedLength(String str)
	{
		int len= str.length();
		int qs= 0;
		for (int i= 0 ; i < len ; i++) {
			if (str.charAt(i) == quote) {
				qs++;
			}
		}
		// Each quote adds one character, e.g. a'b'c has length 5 + 2 = 7.
		return len + qs;
	}
	
	@Override
	public String escaped(String str)
	{
		int end= str.length();
		int i= 0;
		while (i < end  &&  str.charAt(i) != quote) {
			i++;
		}
		
		if (end <= i) {
			return str;
		}
		
		StringBuilder sb= new StringBuilder(2 + str.length());
		
		// The copied prefix ends with the first quote found, so appending quote again doubles it,
		// and the scan resumes just past it.
		sb.append(str, 0, i + 1).append(quote);
		
		escape(sb, str, i + 1, end);
		return sb.toString();
	}
	
	@Override
	public void escape(StringBuilder sb, String str)
	{
		escape(sb, str, 0, str.length());
	}
	
	protected void escape(StringBuilder sb, String str, int init, int end)
	{
		int i= init;
		while (true) {
			int off= i;
			while (i < end  &&  str.charAt(i) != quote) {
				i++;
			}
			// Copies the text up to and including the quote at i, or up to end when no quote was
			// found; the quote appended below then doubles it.
			sb.append(str, off, Math.min(i + 1, end));
			if (end <= i) {
				break;
			}
			sb.append(quote);
			i++;
		}
	}
	
	
	@Override
	public int unescapedLength(String str)
	{
		int end= str.length();
		int qs= 0;
		int i= 0;
		while (true) {
			while (i < end  &&  str.charAt(i) != quote) {
				i++;
			}
			
			if (end <= i) {
				return end - qs;
			}
			
			if (!check2quotes(str, i, end)) {
				i++;
			} else {
				qs++;
				i += 2;
			}
		}
	}
	
	@Override
	public String unescaped(String str)
	{
		int end= str.length();
		int i= 0;
		while (i < end  &&  str.charAt(i) != quote) {
			i++;
		}
		
		if (end <= i) {
			return str;
		}
		
		StringBuilder sb= new StringBuilder(str.length());
		
		sb.append(str, 0, i);
		
		unescape(sb, str, i, end);
		return sb.toString();
	}
	
	@Override
	public void unescape(StringBuilder sb, String str)
	{
		unescape(sb, str, 0, str.length());
	}
	
	protected void unescape(StringBuilder sb, String str, int init, int end)
	{
		int i= init;
		OUT: while (true) {
			int off= i;
			while (i < end  &&  str.charAt(i) != quote) {
				i++;
			}
			
			// Copies the first quote of a pair together with the text before it; advancing i by
			// two then skips its twin, so a''b gives a'b.
			sb.append(str, off, Math.min(i + 1, end));
			
			if (end <= i) {
				break OUT;
			}
			
			if (check2quotes(str, i, end)) {
				i += 2;
			} else {
				i++;
			}
		}
	}
	
	protected boolean check2quotes(String str, int i, int len)
	{
		// When the quote is the last character, non-strict mode treats it as a lone quote and
		// strict mode throws.
		if (len <= i + 1) {
			if (!strict) {
				return false;
			}
			widowQuoteError(str, i, len);
		}
		if (str.charAt(i + 1) != quote) {
			if (!strict) {
				return false;
			}
			unpairedQuoteError(str, i, len);
		}
		return true;
	}
	
	protected void widowQuoteError(String str, int i, int len)
	{
		throw new IllegalArgumentException("A widow single quote at the end of string");
	}
	
	protected void unpairedQuoteError(String str, int i, int len)
	{
		throw new IllegalArgumentException("A quote not followed by another quote" +
			" (offset: " + i + ", next char: " + str.charAt(i + 1) + ", expected: " + quote + ")");
	}
}
