/*
 * Escapes only the chars registered through avoid, writing each as the escape char followed by its
 * hex code, and decodes such sequences back. Each registered char's finished code is stored in a
 * map, so escaping is one lookup per char, while unescaping needs only the escape char and is
 * offered as static methods that the instance methods call with their own settings. After the
 * escape char come two hex digits, 'u' and four, or 'c' and six. Non-strict unescaping keeps
 * malformed sequences as literal text; strict unescaping throws InvalidEscapeSeqException.
 */
package galtavo.io.escape;

public class Muelo
implements Escaping {
	public static final char ESC_DEFAULT = '#';
	
	protected final char esc;
	/**
	 * Maps each avoided char to its full escape sequence, built once with this instance's escape
	 * char.
	 */
	protected final gnu.trove.map.hash.TIntObjectHashMap<String> avoid;
	protected final boolean strictUnescaping;
	
	public Muelo() {
		this(ESC_DEFAULT,false);
	}// new
	
	public Muelo(char esc){
		this(esc,false);
	}
	
	public Muelo(char esc, boolean strictUnescaping) {
		this.esc = esc;
		this.strictUnescaping = strictUnescaping;
		this.avoid = new gnu.trove.map.hash.TIntObjectHashMap<String>(16);
	}//new.esc
	
	public Muelo avoid(char c) {
		this.avoid.put(c, encoding(c));
		return this;
	}// avoid
	
	public Muelo avoid(CharSequence cs) {
		for (int i=0, n=cs.length(); i < n; i++) {
			avoid(cs.charAt(i));
		}
		return this;
	}// avoid
	
	public Muelo avoid(char[] cs) {
		for (int i=0, n=cs.length; i < n; i++) {
			avoid(cs[i]);
		}
		return this;
	}// avoid
	
	@Override public String name() {
		return "muelo";
	}//name
	
	/**
	 * Each avoided char adds its code length minus the one char it replaces, e.g. with '#'
	 * avoiding LF, "a\n" becomes "a#0a": 2 + 2 = 4.
	 */
	@Override public int escapedLength(final String str) {
		final int l = str.length();
		int n = l;
		for (int i=0; i < l; i++) {
			String code = this.avoid.get(str.charAt(i));
			if (code != null) {
				n += code.length() - 1;
			}
		}//rof
		return n;
	}//escLen
	
	/**
	 * Returns the input itself when nothing needs escaping; otherwise copies the untouched prefix
	 * and escapes from the first avoided char on.
	 */
	@Override public String escaped(String str) {
		int i=0;
		int l=str.length();
		while (i < l && this.avoid.get(str.charAt(i)) == null) {
			i++;
		}
		if (i >= l) {
			return str;
		}//else
		StringBuilder sb = new StringBuilder(l+8);
		sb.append(str, 0, i);
		escape(sb, str, i, l);
		return sb.toString();
	}// esc
	
	@Override public void escape(StringBuilder sb, String str) {
		escape(sb,str,0,str.length());
	}// esc
	
	public void escape(StringBuilder sb, String str, int init, int end) {
		for (int i=init; i < end; i++) {
			final char c = str.charAt(i);
			final String code = this.avoid.get(c);
			if (code == null) {
				sb.append(c);
			}
			else {
				sb.append(code);
			}
		}
	}
	
	@Override public int unescapedLength(String str) {
		return unescapedLength(esc, str,this.strictUnescaping);
	}//unescLen
	
	@Override public String unescaped(String str) {
		return unescaped(this.esc, str, this.strictUnescaping);
	}//unesc
	
	@Override public void unescape(StringBuilder sb, String str) {
		unescape(this.esc, sb, str, this.strictUnescaping);
	}//xxUnesc
	
	public static int unescapedLength(char esc, String str) {
		return unescapedLength(esc,str,false);
	}//unescLen
	
	/**
	 * Counts without building: starts from the full length and subtracts what each valid sequence
	 * saves, following the same parsing as unescape.
	 */
	public static int unescapedLength(char esc, String str,boolean strictUnescaping) {
		int l = str.length();
		int j;
		int i=0;
		int n=l;
		int es = 0;
		while ((j=str.indexOf(esc,i)) != -1 && ++j <= l) {
			es++;
			if (j == l) {
				if (strictUnescaping) {
					invalidSeq(str,0,j-1,l,es);
				}
				return n;
			}
			final int a,b;
			char next = str.charAt(j);
			// The char after the escape picks the width: 'u' takes four digits after it, 'c' six,
			// anything else is itself the first of two digits.
			if (next == 'u') {
				a = j + 1;
				b = a + 4;
			}
			else if (next == 'c') {
				a = j + 1;
				b = a + 6;
			}
			else {
				a = j;
				b = a + 2;
			}
			
			if (b > l) {
				if (strictUnescaping) {
					invalidSeq(str,0,j-1,l,es);
				}
				return n;
			}
			int c = code(str,a,b);
			// Six digits reach 0xffffff, so values above Character.MAX_CODE_POINT are rejected
			// like non-hex digits.
			if (c == -1 || c > Character.MAX_CODE_POINT) {
				if (strictUnescaping) {
					invalidSeq(str,0,j-1,b,es);
				}
				// An unparseable sequence counts as literal text; scanning resumes right after the
				// escape char, so an escape inside it is still decoded.
				i = j;// reset
			}//else valid code
			else {
				// The sequence spans b-j+1 chars and yields one (two beyond the BMP), e.g. "#0a" saves 2.
				n -= (b - j + 1) - Character.charCount(c);
				i = b;
			}
		}//rof
		return n;
	}//unescLen(c,s)
	
	public static String unescaped(final char esc, final String str) {
		return unescaped(esc, str, false);
	}//unesc
	
	public static String unescaped(final char esc, final String str,boolean strictUnescaping) {
		int j = str.indexOf(esc);
		if (j == -1) {
			return str;
		}// else
		int l = str.length();
		StringBuilder sb = new StringBuilder(l);
		if (j > 0) {
			sb.append(str,0,j);
		}
		unescape(esc, sb, str, j, l,strictUnescaping);
		return sb.toString();
	}//unesc(c,s)
	
	public static void unescape(final char esc, final StringBuilder sb, final String str) {
		unescape(esc,sb,str,0,str.length());
	}//unesc(c,sb,s)
	
	public static void unescape(final char esc, final StringBuilder sb, final String str, boolean strictUnescaping) {
		unescape(esc,sb,str,0,str.length(),strictUnescaping);
	}//unesc(c,sb,s)
	
	public static void unescape(final char esc, final StringBuilder sb, final String str, int init, int end) {
		unescape(esc,sb,str,init,end,false);
	}//unesc
	
	/**
	 * Decodes str[init, end) into sb; an escape whose digits would run past end is incomplete, so
	 * in non-strict mode it and the rest of the range are copied unchanged.
	 */
	public static void unescape(final char esc, final StringBuilder sb, final String str, int init, int end, boolean strictUnescaping) {
		int i = init;
		int j;
		int es = 0;
		while ((j=str.indexOf(esc,i)) != -1 && ++j <= end) {
			es++;
			if (j == end) {
				if (strictUnescaping) {
					invalidSeq(str,init,j-1,end,es);
				}
				break;
			}
			final int a,b;
			char next = str.charAt(j);
			if (next == 'u') {
				a = j + 1;
				b = a + 4;
			}
			else if (next == 'c') {
				a = j + 1;
				b = a + 6;
			}
			else {
				a = j;
				b = a + 2;
			}
			
			if (b <= end) {
				sb.append(str,i,j-1);
				int c = code(str,a,b);
				if (c == -1 || c > Character.MAX_CODE_POINT) {
					if (strictUnescaping) {
						invalidSeq(str,init,j-1,b,es);
					}
					// Non-strict: keep the escape char literally and resume after it, so the
					// following chars are copied as ordinary text.
					sb.append(esc);
					i = j;// reset
				}//else valid code
				else {
					// Values beyond the BMP become a surrogate pair.
					if (c < (1 << Character.SIZE)) {
						sb.append((char)c);
					}//else both surrogates
					else {
						sb.appendCodePoint(c);
					}
					i = b;
				}
			}// else incomplete escape sequence
			else {
				if (strictUnescaping) {
					invalidSeq(str,init,j-1,end,es);
				}
				break;
			}
		}//rof
		if (i < end) {
			sb.append(str,i,end);
		}
	}//unesc(c,sb,s,i0,i1)
	
	/**
	 * seqInit is the escape char's offset; the reported text runs from it to seqEnd, which is the
	 * range end for truncated sequences.
	 */
	protected static void invalidSeq(final String str,final int init, final int seqInit, final int seqEnd, final int escNumber) {
		throw new InvalidEscapeSeqException(str,init,seqInit,str.substring(seqInit,seqEnd),escNumber);
	}
	
	protected static int code(String str, int init, int end) {
		int result=0;
		for (int i=init; i < end; ) {
			int v = galtavo.lang.Hex.value(str.charAt(i));
			if (v == -1) {
				return -1;
			}//else
			// Each digit is shifted four bits per digit still to its right, e.g. "1f": 1<<4 | 15 =
			// 0x1f.
			result |= ++i == end ? v : (v << 4*(end-i));
		}
		return result;
	}//code
	
	protected String encoding(int c) {
		return encoding(this.esc, c);
	}//encod
	
	/**
	 * Builds the escape for code c, e.g. with '#': 0x0a gives "#0a", 0x3a9 gives "#u03a9", 0x1f600
	 * gives "#c01f600".
	 */
	protected static String encoding(char esc, int c) {
		String hex = Integer.toString(c, 16);
		StringBuilder sb = new StringBuilder(8);
		sb.append(esc);
		int l = hex.length();
		if (l > 2) {
			sb.append(l > 4 ? 'c' : 'u');
		}
		else if (l == 2 && hex.charAt(0) == 'c') {
			// A two-digit code led by 'c' would read as the six-digit marker.
			sb.append("u00");
		}
		// An odd digit count gets a leading zero, reaching two, four or six digits to match the
		// width the marker announces.
		if (hex.length() % 2 == 1) {
			sb.append('0');
		}
		sb.append(hex);
		return sb.toString();
	}//encoding
	
}//Muelo
