package galtavo.io.escape;

import java.util.function.Consumer;

import galtavo.util.BitSetOn2Long;

public class CStringLike
implements Escaping {
	public static char NO_CHAR = 0xffff;
	public static int COMMAND_LIMIT = 128;
	public static int IMAGE_LIMIT = 128;
	public static final char LF = '\n';// NL
	public static final char CR = '\r';
	public static final char ESC = '\\';// ESCape
	public static final char OCTESC = '\\';// OCTal ESCape
	public static final String HEXESC = "\\x";// HEXadecimal ESCape
	public static final String UNIESC = "\\u";// hexadecimal UNIcode ESCape
	public static final int CTRLEN = 2;// length of a command escape
	public static final int OCTLEN = 4;// length of an octal escape
	public static final int HEXLEN = HEXESC.length()+2;
	public static final int UNILEN = UNIESC.length()+4;
	
	protected final char quote;
	protected final boolean strict;
	protected final boolean preferCmds;
	protected final boolean octalEnabled;
	protected final boolean hexEnabled;
	protected final boolean unicodeEnabled;
	// ranks
	protected final BitSetOn2Long cmds;
	protected final byte[] cmd2img;
	protected final BitSetOn2Long imgs;
	protected final byte[] img2cmd;
	
	public static final CStringLike PLAIN_C;
	public static final CStringLike UNICODE_C;
	public static final CStringLike JAVA;
	public static final CStringLike JAVASCRIPT;
	static {
		Builder builder = builder();
		
		// common commands
		builder.quote('"')
			.preferCommands(true)
			.command('b', '\b')// backspace
			.command('f', '\f')// formfeed
			.command('n', '\n')// new line
			.command('r', '\r')// Carriage return
			.command('t', '\t')// tab
			.command('\\', '\\')// backslash
			.command('\'', '\'');// single quote
		
		// JAVA
		JAVA = builder
			.strict(true)
			.octal(true)
			.hex(false)
			.unicode(true)
			.build();
		
		// JAVASCRIPT
		JAVASCRIPT = builder.strict(false)
			.octal(true)
			.hex(true)
			.unicode(true)
			.build();
		
		// PLAIN_C need also bell and vt
		builder.command('a', '\u0007')
			.command('v', '\u000b');
		
		// PLAIN_C octal and hex, but no unicode
		PLAIN_C = builder.strict(false)
			.octal(true)
			.hex(true)
			.unicode(false)
			.build();
		
		// UNICODE_C quite similar to PLAIN_C but with unicode allowed
		UNICODE_C = builder.strict(false)
			.octal(true)
			.hex(true)
			.unicode(true)
			.build();
	}
	
	// the quote is always registered as a command escaping itself
	public CStringLike(final char quote, final boolean strict, final boolean preferCommands, final boolean octalEnabled, final boolean hexEnabled, final boolean unicodeEnabled, final char[] ximg2cmd) {
		BitSetOn2Long cmds = new BitSetOn2Long();
		BitSetOn2Long imgs = new BitSetOn2Long();
		int n=0;
		for (int img=0; img < ximg2cmd.length; img++) {
			int cmd = ximg2cmd[img];
			if (cmd != NO_CHAR) {
				n++;
				cmds.add(cmd);
				imgs.add(img);
			}
		}
		
		if (!imgs.contains(quote)) {
			n++;
			cmds.add(quote);
			imgs.add(quote);
		}
		
		byte[] img2cmd = new byte[n];
		byte[] cmd2img = new byte[n];
		for (int img=0; img < ximg2cmd.length; img++) {
			int cmd = ximg2cmd[img];
			if (cmd != NO_CHAR) {
				img2cmd[imgs.rank(img)] = (byte) cmd;
				cmd2img[cmds.rank(cmd)] = (byte) img;
			}
		}
		img2cmd[imgs.rank(quote)] = cmd2img[cmds.rank(quote)] = (byte) quote;
		
		this.quote = quote;
		this.strict = strict;
		this.preferCmds = preferCommands;
		this.octalEnabled = octalEnabled;
		this.hexEnabled = hexEnabled;
		this.unicodeEnabled = unicodeEnabled;
		this.cmds = cmds;
		this.cmd2img = cmd2img;
		this.imgs = imgs;
		this.img2cmd = img2cmd;
	}//new
	
	@Override public String name() {
		return "CStringLike";
	}//name
	
	@Override public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("CStringLike[")
			.append("quote: ").append(this.quote)
			.append(", octal: ").append(this.octalEnabled)
			.append(", hex: ").append(this.hexEnabled)
			.append(", unicode: ").append(this.unicodeEnabled)
			.append(", prefer commands: ").append(preferCmds)
			.append(", command chars: ");
		for (int i=0; i < img2cmd.length; i++) {
			if (0 < i) sb.append(',');
			int cmd = img2cmd[i];
			sb.append((char)cmd).append('=').append(cmd2img[cmds.rank(cmd)]);
		}
		return sb.append(']').toString();
	}//toString
	
	@Override public int escapedLength(final String str) {
		final int n = str.length();
		int esclen = n;
		for (int i=0; ; i++) {
			while (i < n && !needsEscaping(str.charAt(i))) {
				i++;
			}
			if (n <= i) {
				break;
			}//else
			esclen += escapedLength(str.charAt(i)) - 1;
		}//rof
		return esclen;
	}//escLen
	
	@Override public String escaped(final String str) {
		int n = str.length();
		int i = 0;
		while (i < n && !needsEscaping(str.charAt(i))) {
			i++;
		}
		return i==n? str : escapedFrom(str,i);
	}//esc
	
	@Override public void escape(final StringBuilder sb, final String str) {
		escapeFrom(sb,str,0);
	}//xxEsc
	
	protected String escapedFrom(final String str, final int keepPrefix) {
		final StringBuilder sb = new StringBuilder();
		if (0 < keepPrefix) {
			sb.append(str,0,keepPrefix);
		}
		escapeFrom(sb,str,keepPrefix);
		return sb.toString();
	}//escFrom
	
	protected void escapeFrom(final StringBuilder sb, final String str, final int from) {
		final int n = str.length();
		int init = from;
		for (int i=from; ; i++) {
			init = i;
			while (i < n && !needsEscaping(str.charAt(i))) {
				i++;
			}
			sb.append(str,init,i);
			if (n <= i) {
				break;
			}
			escape(sb, str.charAt(i));
		}
	}//xxEscFrom
	
	protected boolean needsEscaping(final char c) {
		return c == LF
			|| c == CR
			|| c == ESC
			|| c == this.quote
		;
	}//needsEscaping
	
	public int escapedLength(final char c) {
		if (this.preferCmds) {
			char ctr = commandOf(c);
			if (ctr != NO_CHAR) {
				return CTRLEN;
			}
		}
		return (
			'\u0100' <= c ? UNILEN : (
			this.octalEnabled ? OCTLEN : (
			this.hexEnabled ? HEXLEN : UNILEN))
		);
	}//escLen
	
	
	public void escape(final StringBuilder sb, final char c) {
		if (this.preferCmds) {
			char ctr = commandOf(c);
			if (ctr != NO_CHAR) {
				sb.append(ESC).append(ctr);
				return;
			}
		}
		if ((1<<8) <= c) {
			if (!this.unicodeEnabled) {
				cannotEncode(c);
			}
			unicodeEncoded(sb,c);
		}
		else if (this.octalEnabled) {
			octalEncoded(sb,c);
		}
		else if (this.hexEnabled) {
			hexEncoded(sb,c);
		}
		else if (this.unicodeEnabled) {
			unicodeEncoded(sb,c);
		}
		else {
			cannotEncode(c);
		}
	}//xxEsc
	
	protected char commandOf(char img) {
		return !imgs.contains(img) ? NO_CHAR : (char) img2cmd[imgs.rank(img)];
	}//cmdOf
	
	public static void octalEncoded(StringBuilder sb, char c) {
		sb
			.append(OCTESC)
			.append(octal(c>>>6 & 7))
			.append(octal(c>>>3 & 7))
			.append(octal(c & 7));
	}//octalEsc
	
	public static void hexEncoded(StringBuilder sb, char c) {
		sb.append(HEXESC)
			.append(hex(c>>>4 & 0xf))
			.append(hex(c & 0xf));
	}//hexEsc
	
	public static void unicodeEncoded(StringBuilder sb, char c) {
		sb
			.append(UNIESC)
			.append(hex(c>>>12 & 0xf))
			.append(hex(c>>>8 & 0xf))
			.append(hex(c>>>4 & 0xf))
			.append(hex(c & 0xf));
	}//unicodeEsc
	
	protected void cannotEncode(final char c) {
		throw new IllegalArgumentException("Cannot encode char `"+c+"' ("+this+")");
	}//cannotEnc
	
	// unescaping:
	
	@Override public int unescapedLength(String str) {
		int n = str.length();
		int usclen = 0;
		for (int i=0; ; ) {
			while (i < n && str.charAt(i) != ESC) {
				i++;
			}
			if (n <= i) {
				return n-usclen;
			}//else
			if (n <= i+1) {// prematurelly ended escape:
				prematurellyEndedEscape(str,i);
			}
			char c = str.charAt(i+1);
			if (isCommand(c)) {
				i+=2;
				usclen+=1;
			}
			else if (c == 'x') {
				if (!hexEnabled) {
					illegalEscapeCommand(str,i);
				}
				
				if (n <= i+3) {
					prematurellyEndedHex(str,i);
				}
				else if (isHex2(str,i+2)) {
					i+=4;
					usclen+=3;
				}
				else {
					illegalHex(str,i);
				}
			}
			else if (c == 'u') {
				if (!unicodeEnabled) {
					illegalEscapeCommand(str,i);
				}
				
				if (n <= i+5) {
					prematurellyEndedUnicode(str,i);
				}
				else if (isHex4(str,i+2)) {
					i+=6;
					usclen+=5;
				}
				else {
					illegalUnicode(str,i);
				}
			}
			else if (isOctal(c)) {
				if (!octalEnabled) {
					illegalEscapeCommand(str,i);
				}
				
				int ol = octalCount(str,i+1);
				usclen+=ol;
				i+=1+ol; // consider also initial escape char
			}
			else {
				illegalEscapeCommand(str,i);
			}
		}//rof
	}//uscLen
	
	@Override public String unescaped(String str) {
		int n = str.length();
		int i = 0;
		while (i < n && str.charAt(i) != ESC) {
			i++;
		}
		return i==n? str : unescapedFrom(str,i);
	}//usc
	
	@Override public void unescape(StringBuilder sb, String str) {
		unescapeFrom(sb, str, 0);
	}//xxUsc
	
	protected String unescapedFrom(String str, int keepPrefix) {
		final StringBuilder sb = new StringBuilder();
		if (0 < keepPrefix) {
			sb.append(str,0,keepPrefix);
		}
		unescapeFrom(sb,str,keepPrefix);
		return sb.toString();
	}//uscFrom
	
	protected void unescapeFrom(final StringBuilder sb, final String str, final int from) {
		final int n = str.length();
		for (int i=from; ; ) {
			int init = i;
			while (i < n && str.charAt(i) != ESC) {
				i++;
			}
			sb.append(str,init,i);
			if (n <= i) {
				break;
			}
			if (n <= i+1) {
				prematurellyEndedEscape(str,i);
			}
			char c = str.charAt(i+1);
			if (isCommand(c)) {
				sb.append((char) cmd2img[cmds.rank(c)]);
				i+=2;
			}
			else if (c == 'x') {
				if (!hexEnabled) {
					illegalEscapeCommand(str,i);
				}
				
				if (n <= i+3) {
					prematurellyEndedHex(str,i);
				}
				int x2 = hex2(str,i+2);
				if (x2 < 0) {
					illegalHex(str,i);
				}
				sb.append((char)x2);
				i+=4;
			}
			else if (c == 'u') {
				if (!unicodeEnabled) {
					illegalEscapeCommand(str,i);
				}
				
				if (n <= i+5) {
					prematurellyEndedUnicode(str,i);
				}
				int x4 = hex4(str,i+2);
				if (x4 < 0) {
					illegalUnicode(str,i);
				}
				sb.append((char)x4);
				i+=6;
			}
			else if (isOctal(c)) {
				if (!octalEnabled) {
					illegalEscapeCommand(str,i);
				}
				
				int oct = octal(str,i+1);
				sb.append((char)oct);
				int ol = octalCount(str,i+1);
				i+=1+ol; // consider also initial escape char
			}
			else {
				illegalEscapeCommand(str,i);
			}
		}//rof
	}//xxUscFrom
	
	protected boolean isCommand(final char c) {
		return cmds.contains(c);
	}//isCommand
	
	// octals:
	
	protected static char octal(int v) {
		return (char)('0' + v);
	}
	
	protected static boolean isOctal(char c) {
		return '0' <= c && c <= '7';
	}
	
	protected static int octalCount(String str, int i) {
		int n = Math.min(i+3,str.length());
		for (int j=i; ; j++) {
			if (!(j < n && isOctal(str.charAt(j)))) {
				return j-i;
			}
		}
	}//octCount
	
	protected static int octal(String str, int i) {
		int n = Math.min(i+3,str.length());
		int v = 0;
		char c;
		for (int j=i; j < n && isOctal(c=str.charAt(j)); j++) {
			v = v*8 + (c-'0');
		}
		return v;
	}//octal
	
	// hex:
	
	protected static char hex(int v) {
		return (char)galtavo.lang.Hex.digit(v);
	}
	
	protected static boolean isHex2(String str, int i) {
		return galtavo.lang.Hex.isDigit(str.charAt(i))
			&& galtavo.lang.Hex.isDigit(str.charAt(i+1));
	}//isHex2
	
	protected static boolean isHex4(String str, int i) {
		return galtavo.lang.Hex.isDigit(str.charAt(i))
			&& galtavo.lang.Hex.isDigit(str.charAt(i+1))
			&& galtavo.lang.Hex.isDigit(str.charAt(i+2))
			&& galtavo.lang.Hex.isDigit(str.charAt(i+3));
	}//isHex4
	
	protected static int hex2(String str, int i) {
		return galtavo.lang.Hex.value(str.charAt(i), str.charAt(i+1));
	}//hex2
	
	protected static int hex4(String str, int i) {
		return (galtavo.lang.Hex.value(str.charAt(i)) << (3*4))
			| (galtavo.lang.Hex.value(str.charAt(i+1)) << (2*4))
			| (galtavo.lang.Hex.value(str.charAt(i+2)) << 4)
			| (galtavo.lang.Hex.value(str.charAt(i+3)))
		;
	}//hex4
	
	// throwing:
	
	protected void prematurellyEndedEscape(String str, int i) {
		illegalEscape(str,i,"prematurelly ended");
	}//prEndedEsc
	protected void prematurellyEndedHex(String str, int i) {
		illegalEscape(str,i,"prematurelly ended hex");
	}//prEndedHex
	protected void illegalHex(String str, int i) {
		illegalEscape(str,i,"bad hex value");
	}//illHex
	protected void prematurellyEndedUnicode(String str, int i) {
		illegalEscape(str,i,"prematurelly ended unicode");
	}
	protected void illegalUnicode(String str, int i) {
		illegalEscape(str,i,"bad unicode hex value");
	}
	protected void illegalEscapeCommand(String str, int i) {
		illegalEscape(str,i,"unknown command");
	}//illegalEscapeCommand
	
	protected void illegalEscape(String str, int i, String why) {
		throw new IllegalArgumentException("Illegal escape sequence ("+why+") at offset "+i+" ("+str.substring(i,Math.min(i+6,str.length()))+")");
	}
	
	// builder
	
	public static Builder builder() {
		return new Builder();
	}//builder
	
	public static class Builder {
		protected char quote = NO_CHAR;
		protected boolean strict = false;
		protected boolean preferCmds = false;
		protected boolean octalEnabled = false;
		protected boolean hexEnabled = false;
		protected boolean unicodeEnabled = false;
		protected char[] img2cmd = new char[32];
		
		public Builder() {
			java.util.Arrays.fill(img2cmd, NO_CHAR);
		}
		
		public CStringLike build() {
			return new CStringLike(this.quote,this.strict,this.preferCmds, this.octalEnabled, this.hexEnabled, this.unicodeEnabled, this.img2cmd);
		}// build
		
		public Builder quote(final char quote) {
			this.quote = quote;
			return this;
		}//quote
		
		public Builder strict(final boolean enabled) {
			this.strict = enabled;
			return this;
		}//strict
		
		public Builder preferCommands(final boolean enabled) {
			this.preferCmds = enabled;
			return this;
		}
		
		public Builder octal(final boolean enabled) {
			this.octalEnabled = enabled;
			return this;
		}//octal
		
		public Builder hex(final boolean enabled) {
			this.hexEnabled = enabled;
			return this;
		}//hex
		
		public Builder unicode(final boolean enabled) {
			this.unicodeEnabled = enabled;
			return this;
		}
		
		public Builder command(final char cmd, final char image) {
			if (COMMAND_LIMIT <= cmd) {
				unsupportedCommand(cmd);
			}
			if (IMAGE_LIMIT <= image) {
				unsupportedImage(image);
			}
			ensureImage(image);
			this.img2cmd[image] = cmd;
			return this;
		}// command
		
		public Builder and(final Consumer<Builder> action) {
			action.accept(this);
			return this;
		}
		
		protected void ensureImage(final int image) {
			if (this.img2cmd.length <= image) {
				growImage(image);
			}
		}//ensureImage
		
		protected void growImage(final int image) {
			int n = Math.min(IMAGE_LIMIT, Math.max(2*img2cmd.length, image+1));
			char[] newimg2cmd = new char[n];
			System.arraycopy(img2cmd, 0, newimg2cmd, 0, img2cmd.length);
			java.util.Arrays.fill(newimg2cmd, img2cmd.length, n, NO_CHAR);
			img2cmd = newimg2cmd;
		}//growImg
		
		protected void unsupportedCommand(int cmd) {
			unsupported("command",COMMAND_LIMIT,cmd);
		}
		
		protected void unsupportedImage(int img) {
			unsupported("image",IMAGE_LIMIT,img);
		}
		
		protected void unsupported(String what, int limit, int v) {
			throw new IllegalArgumentException("Illegal "+what+" "+v+": should be in [0,"+limit+")");
		}//unsupported
	}//Builder
	
}//CStringLike
