/*
 * Hands out indentation strings as prefixes of one cached string, which grows by concatenating
 * copies of itself when a longer prefix is requested.
 */
package galtavo.text;

import galtavo.lang.MathTrait;
import galtavo.lang.StringTrait;

//------------------------------------------------------------------------------

public class IndentationSource {
	
	public static final String DEFAULT_INITIAL = StringTrait.repeat(" ", 128);
	
	protected String cs;
	
	public IndentationSource(String cs) {
		this.cs = cs;
	}
	
	public static IndentationSource initial() {
		return new IndentationSource(DEFAULT_INITIAL);
	}
	
	/**
	 * n counts characters, so a multi-character cs can yield a prefix cut off partway through a
	 * copy.
	 */
	public String indent(int n) {
		ensure(n);
		return this.cs.substring(0, n);
	}
	
	protected void ensure(int n) {
		if (this.cs.length() < n) growTo(n);
	}
	
	protected void growTo(int n) {
		final int b = MathTrait.cdiv(n, this.cs.length());
		// b is the number of copies, from MathTrait.cdiv; at most one copy leaves cs as it is.
		if (b <= 1) return;
		StringBuilder sb = new StringBuilder(b * this.cs.length());
		for (int i = 0; i < b; ++ i)
			sb.append(this.cs);
		this.cs = sb.toString();
	}
	
	@Override
	public String toString() {
		return "IndentationSource[current: " + this.cs.length() + "]";
	}
	
}

//------------------------------------------------------------------------------
