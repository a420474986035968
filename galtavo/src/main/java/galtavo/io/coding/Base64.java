/*
 * Encodes bytes as Base64 text and decodes it back, with alphabet, padding, line width, separator
 * and tolerance of foreign characters set per instance. Generator builds a 64-entry digit table
 * and a 256-entry value table, where non-alphabet bytes map to negative marks, and then configures
 * a Base64 through its chained setters. Encoding writes whole 3-byte blocks line by line, then the
 * last one or two bytes. Decoding alternates a fast path over clean 4-character blocks with a slow
 * path that walks one block character by character.
 */
package galtavo.io.coding;

import java.util.Arrays;

import galtavo.io.Charsets;
import galtavo.lang.Bits;
import galtavo.lang.MathTrait;

public class Base64 extends Coding.Skeleton {
	
	/**
	 * Acts as the no-limit width: hasSeparator is false while maxWidth equals it, and it caps any
	 * requested width.
	 */
	public static final int MAX_DECODED = 0x5FFFFFFD;
	
	
	protected static final byte[] CRLF = { '\r', '\n' };
	
	protected static final byte[] COMMON_DIGITS = Charsets.ascii("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789");
	
	/**
	 * As bytes these marks are negative while alphabet values run from 0 to 63, so a sign test
	 * tells a mark from a digit.
	 */
	protected static final byte MARK_ILLEGAL = (byte) 0x80;
	protected static final byte MARK_PAD     = (byte) 0x81;
	protected static final byte MARK_SEP     = (byte) 0x82;
	
	
	protected final byte[] digits;
	protected final byte[] values;
	
	/**
	 * padchar below 0 means no padding; maxWidth counts source bytes per line, not output
	 * characters.
	 */
	protected int padchar;
	protected int maxWidth;
	protected byte[] separator;
	protected boolean allowOutsiders;
	
	public Base64(byte[] digits, byte[] values) {
		this.digits = digits;
		this.values = values;
		padchar = -1;
		maxWidth = MAX_DECODED;
		separator = CRLF;
		allowOutsiders = false;
	}
	
	public Base64 padchar(int padchar) {
		this.padchar = padchar;
		return this;
	}
	
	/**
	 * Turns a width in output characters into whole 3-byte source blocks: 64 becomes 3*16 = 48
	 * bytes per line. Zero or less removes the limit, and positive values stay between 3 and
	 * MAX_DECODED.
	 */
	public Base64 maxWidth(int maxWidth) {
		this.maxWidth = (maxWidth <= 0) ? MAX_DECODED : // rounded maxWidth, up 4x, up 3x
			Math.max(3, Math.min((3 * MathTrait.cdiv(maxWidth, 4)), MAX_DECODED));
		return this;
	}
	
	public Base64 separator(byte[] separator) {
		this.separator = separator;
		return this;
	}
	
	public Base64 allowOutsiders(boolean enabled) {
		allowOutsiders = enabled;
		return this;
	}
	
	/**
	 * Without padding, a short tail takes one more character than its byte count: n=5 gives 4*1 +
	 * 3 = 7, while with padding it rounds up to 8.
	 */
	public int toSize(int n) {
		int s;
		if (hasPadding()) {
			s = 4 * MathTrait.cdiv(n, 3);
		} else {
			s = 4 * (n / 3);
			int r = n % 3;
			if (r > 0) s += r + 1;
		}
		if (hasSeparator()) s += (s / maxWidth) * separator.length;
		return s;
	}
	
	/**
	 * Each 4 characters give 3 bytes, and r leftover characters give r-1 more: n=7 gives 3 + 2 =
	 * 5. A single leftover character yields nothing.
	 */
	public int fromSize(int n) {
		int s = 3 * (n / 4);
		int r = n & 3;
		if (r > 1) s += r - 1;
		return s;
	}
	
	public int to(byte[] src, int soff, int slen, byte[] trg, int toff) {
		return to(src, soff, slen, new EncodingBuilder.ByteArray(trg, toff));
	}
	
	public int to(byte[] src, int soff, int slen, StringBuilder trg) {
		return to(src, soff, slen, new EncodingBuilder.ToString(trg));
	}
	
	public int to(byte[] src, int soff, int slen, EncodingBuilder trg) {
		int init = soff, end = soff + slen;
		init = encodeBody(src, init, end, trg);
		if (init < end) encodeTail(src, init, end, trg);
		return trg.length();
	}
	
	/**
	 * Each pass of the outer loop emits up to maxWidth source bytes as one line. A separator
	 * follows only a full line with input still left, checked against end rather than bodyEnd, so
	 * a tail after the last full line also gets one. With 48-byte lines, 96 bytes give two lines
	 * and one separator; 97 bytes give two separators before the tail.
	 */
	protected int encodeBody(byte[] src, int init, int end, EncodingBuilder trg) {
		int off = init, bodyEnd = off + MathTrait.floor(end - off, 3);
		boolean sep = hasSeparator();
		while (off < bodyEnd) {
			int run = bodyEnd - off;
			int runEnd = off + Math.min(run, maxWidth);
			for (; off < runEnd; off += 3) textBlock(trg, binBlock(src, off));
			if (sep && run >= maxWidth && off < end) emitSeparator(trg);
		}
		return bodyEnd;
	}
	
	/**
	 * Packs the one or two leftover bytes big-endian and pads them with zero bits to a multiple of
	 * 6. One byte becomes 8+4 = 12 bits, two digits; two bytes become 16+2 = 18 bits, three
	 * digits. Padding then fills the block to four characters.
	 */
	protected int encodeTail(byte[] src, int init, int end, EncodingBuilder trg) {
		int off = init, block = 0;
		while (off < end) block = (block << 8) | Bits.ubyte(src[off++]);
		int bits = (end - init) * 8;
		int zeros = 6 - (bits % 6);
		block <<= zeros;
		bits += zeros;
		while (bits > 0) digit(trg, block >>> (bits -= 6));
		if (hasPadding()) emitPadding(trg, 3 - (end - init));
		return end;
	}
	
	/**
	 * Trailing pad characters are cut before sizing so fromSize counts only real digits: "xy==" is
	 * sized as 2 characters, 1 byte.
	 */
	public byte[] from(byte[] src, int soff, int slen) {
		int slen2 = dropPadding(src, soff, slen);
		return super.from(src, soff, slen2);
	}
	
	public byte[] from(String src, int soff, int slen) {
		int slen2 = dropPadding(src, soff, slen);
		return super.from(src, soff, slen2);
	}
	
	public int from(byte[] src, int soff, int slen, byte[] trg, int toff) {
		return from(new EncodingFromBytes(src, soff, slen), new BinBuilder(trg, toff));
	}
	
	public int from(String src, int soff, int slen, byte[] trg, int toff) {
		return from(new EncodingFromString(src, soff, slen), new BinBuilder(trg, toff));
	}
	
	/**
	 * The fast path stops at the first block holding a mark or when fewer than 4 characters
	 * remain. The slow path then reads at least one character, so every turn advances and the loop
	 * ends once the input is used up.
	 */
	public int from(EncodingReader src, BinBuilder trg) {
		while (src.hasPending()) {
			decodeFastN(src, trg);
			decodeSlow1(src, trg);
		}
		return trg.length();
	}
	
	/**
	 * off moves only after the illegal check, so a block holding a mark is left for decodeSlow1 to
	 * start at.
	 */
	protected void decodeFastN(EncodingReader src, BinBuilder trg) {
		while (src.hasBlock()) {
			int v = src.fastBlock();
			if (src.wasIllegal()) break;
			src.advance();
			trg.be24(v);
		}
	}
	
	/**
	 * w digits carry 6*w bits, and shifting out the padding bits leaves w-1 whole bytes. Two
	 * digits are 12 bits, 8 after the shift, one byte; three digits are 18 bits, 16 after the
	 * shift. One digit cannot form a byte and throws, and 0 means only marks were read.
	 */
	protected void decodeSlow1(EncodingReader src, BinBuilder trg) {
		int v = src.slowBlock();
		int w = src.lastBlockBytes();
		switch (w) {
		case 0: return; // no-op
		case 1: src.tailTooShort(); return;
		case 2: v >>>= 4; break;
		case 3: v >>>= 2; break;
		default: break; // just in case
		}
		trg.be(v, w - 1);
	}
	
	protected boolean hasPadding() {
		return padchar >= 0;
	}
	
	protected boolean hasSeparator() {
		return maxWidth != MAX_DECODED && separator != null;
	}
	
	protected int binBlock(byte[] src, int off) {
		return Bits.be24(src, off);
	}
	
	protected void textBlock(EncodingBuilder trg, int v) {
		digit(trg, v >>> 18);
		digit(trg, v >>> 12);
		digit(trg, v >>> 6);
		digit(trg, v);
	}
	
	protected void digit(EncodingBuilder trg, int v) {
		trg.add(digits[base64(v)]);
	}
	
	protected void emitSeparator(EncodingBuilder trg) {
		trg.add(separator, 0, separator.length);
	}
	
	protected void emitPadding(EncodingBuilder trg, int n) {
		for (int i = 0; i < n; ++i) trg.add((byte) padchar);
	}
	
	protected int base64(int v) {
		return v & 63;
	}
	
	/**
	 * Counts back over trailing pad characters. With no padding padchar is -1, which no unsigned
	 * byte or char equals, so nothing is cut.
	 */
	protected int dropPadding(byte[] src, int off, int len) {
		int l = len;
		while (l > 0 && Bits.ubyte(src[off + l - 1]) == padchar) --l;
		return l;
	}
	
	protected int dropPadding(String src, int off, int len) {
		int l = len;
		while (l > 0 && src.charAt(off + l - 1) == padchar) --l;
		return l;
	}
	
	
	
	/**
	 * Inner class, so it reads the enclosing instance's values table and allowOutsiders.
	 * lastIllegal and lastWidth describe the most recent fastBlock and slowBlock calls
	 * respectively.
	 */
	public abstract class EncodingReader {
		protected final int init;
		protected final int end;
		protected int off;
		protected boolean lastIllegal;
		protected int lastWidth;
		
		public EncodingReader(int off, int len) {
			this.off = off;
			this.init = off;
			this.end = off + len;
			lastIllegal = false;
			lastWidth = 0;
		}
		
		public boolean hasPending() { return off < end; }
		
		public boolean hasBlock() {
			return off + 4 <= end;
		}
		
		public boolean wasIllegal() {
			return lastIllegal;
		}
		
		public int lastBlockBytes() {
			return lastWidth;
		}
		
		public void advance() {
			off += 4;
		}
		
		/**
		 * Builds the 24 bits even from marks, so callers must test wasIllegal before using the
		 * result; the OR of the sign-extended values is negative exactly when one is a mark.
		 */
		public int fastBlock() {
			byte v0 = value(off    );
			byte v1 = value(off + 1);
			byte v2 = value(off + 2);
			byte v3 = value(off + 3);
			lastIllegal = (v0 | v1 | v2 | v3) < 0;
			return (v0 << 18) | (v1 << 12) | (v2 << 6) | v3;
		}
		
		/**
		 * Reads until four digits are collected or the input ends. Separator marks match no case
		 * and are skipped, and foreign characters are skipped only with allowOutsiders. Padding
		 * may start after 2 or 3 digits, and p counts the pad characters still expected after the
		 * current one, so "xy==" returns at its second '=' and "xyz=" at its only one. A digit
		 * inside padding throws, while input that ends mid-padding is accepted.
		 */
		public int slowBlock() {
			int b = 0, p = 0;
			boolean onPadding = false;
			lastWidth = 0;
			while (off < end) {
				int v = value(off++);
				if (v >= 0) {
					if (onPadding) alphabetInPadding();
					++lastWidth;
					b = (b << 6) | v;
					if (lastWidth == 4) break;
					continue;
				}
				switch (v) {
				case MARK_PAD:
					if (onPadding) p -= 1;
					else if (lastWidth < 2) paddingToSoon();
					else { p = 3 - lastWidth; onPadding = true; }
					if (p == 0) return b; // ok, ok, no more
					break; // we are in padding with p missing padding bytes
				case MARK_ILLEGAL:
					if (!allowOutsiders) illegalDigit();
					break;
				}
			}
			return b;
		}
		
		protected abstract char digit(int i);
		protected abstract byte value(int i);
		
		/**
		 * Positions are reported as off - 1 because value(off++) has already moved past the
		 * offending character.
		 */
		protected void alphabetInPadding() {
			throw new IllegalArgumentException("Illegal padding at " + (off - 1)
					+ ": there is a alphabet character (" + digit(off - 1) + " in a padding");
		}
		
		protected void illegalDigit() {
			throw new IllegalArgumentException("Unknown character `" + digit(off - 1)
					+ "' at " + (off - 1));
		}
		
		protected void paddingToSoon() {
			throw new IllegalArgumentException("Padding started too soon at " + (off - 1));
		}
		
		protected void tailTooShort() {
			throw new IllegalArgumentException("Encoding last block is too short: "
					+ "it has only " + lastWidth + " characters");
		}
	}
	
	public class EncodingFromBytes extends EncodingReader {
		protected final byte[] src;
		
		public EncodingFromBytes(byte[] src, int off, int len) {
			super(off, len);
			this.src = src;
		}
		
		protected char digit(int i) {
			return (char) Bits.ubyte(src[i]);
		}
		
		protected byte value(int i) {
			return values[Bits.ubyte(src[i])];
		}
		
	}
	
	public class EncodingFromString extends EncodingReader {
		protected final String src;
		
		public EncodingFromString(String src, int off, int len) {
			super(off, len);
			this.src = src;
		}
		
		protected char digit(int i) {
			return src.charAt(i);
		}
		
		protected byte value(int i) {
			char c = src.charAt(i);
			return (c > 0xff) ? MARK_ILLEGAL /* always illegal */ : values[c];
		}
		
	}

	
	
	/**
	 * Collects settings until freeze builds the tables; after that every setter throws, which
	 * keeps the frozen presets unchanged. Every Base64 and Dialect made from one Generator shares
	 * its tables. Its own default accepts foreign characters; the presets do not.
	 */
	public static class Generator {
		
		protected byte[] mydigits = { '+', '/' };
		protected int padchar = -1;
		protected int maxWidth = 0;
		protected byte[] separator = null;
		protected boolean allowOutsiders = true;
		
		protected byte[] digits = null;
		protected byte[] values = null;
		
		public static final Generator MINIMAL = new Generator()
				.noPadding().noMaxWidth().noSeparator().noOutsiders().freeze();
		
		public static final Generator PADDING = new Generator()
				.equalPadding().noMaxWidth().noSeparator().noOutsiders().freeze();
		
		public static final Generator STD = new Generator()
				.equalPadding().maxWidth(64).crlfSeparator().noOutsiders().freeze();
		
		public Generator lastDigits(byte d62, byte d63) {
			modificable();
			mydigits[0] = d62; mydigits[1] = d63;
			return this;
		}
		
		public Generator lastDigits(String dd) {
			assert 2 == dd.length();
			return lastDigits((byte) dd.charAt(0), (byte) dd.charAt(1));
		}
		
		public Generator padding(int c) {
			modificable();
			padchar = c;
			return this;
		}
		
		public Generator noPadding() {
			return padding(-1);
		}
		
		public Generator equalPadding() {
			return padding('=');
		}
		
		public Generator maxWidth(int w) {
			modificable();
			maxWidth = w;
			return this;
		}
		
		public Generator noMaxWidth() {
			return maxWidth(0);
		}
		
		public Generator separator(byte[] s) {
			modificable();
			separator = s;
			return this;
		}
		
		public Generator separator(String s) {
			return separator((s == null) ? null : Charsets.ascii(s));
		}
		
		public Generator noSeparator() {
			return separator((byte[]) null);
		}
		
		public Generator crlfSeparator() {
			return separator("\r\n");
		}
		
		public Generator outsiders(boolean enabled) {
			modificable();
			allowOutsiders = enabled;
			return this;
		}
		
		public Generator noOutsiders() {
			return outsiders(false);
		}
		
		protected void modificable() {
			if (digits != null) alreadyFrozen();
		}
		
		protected void alreadyFrozen() {
			throw new IllegalStateException("Cannot change after generating digit mapping");
		}
		
		public Generator freeze() {
			if (digits == null) generate();
			return this;
		}
		
		/**
		 * Unassigned bytes stay MARK_ILLEGAL. The 62 common characters take values 0 to 61 and the
		 * two chosen last digits take 62 and 63. The pad character is marked after the digits, so
		 * it replaces any digit value it shares. Separator bytes become MARK_SEP only when a
		 * positive width is set; otherwise they stay illegal when decoding.
		 */
		protected void generate() {
			digits = new byte[64];
			values = new byte[256];
			Arrays.fill(values, MARK_ILLEGAL);
			for (int i = 0; i < COMMON_DIGITS.length; ++i)
				digit(i, COMMON_DIGITS[i]);
			for (int i = 0; i < 2; ++i)
				digit(62 + i, Bits.ubyte(mydigits[i]));
			if (padchar >= 0) values[padchar] = MARK_PAD;
			if (maxWidth > 0 && separator != null)
				for (int i = 0; i < separator.length; ++i)
					values[Bits.ubyte(separator[i])] = MARK_SEP;
		}
		
		protected void digit(int v, int d) {
			digits[v] = (byte) d;
			values[d] = (byte) v;
		}
		
		public Dialect dialect() {
			freeze();
			return new Dialect(digits, values);
		}
		
		public Base64 coding() {
			freeze();
			return new Base64(digits, values)
					.padchar(padchar)
					.maxWidth(maxWidth)
					.separator(separator)
					.allowOutsiders(allowOutsiders);
		}
		
	}
	
	
	
	public static class Dialect {
		protected final byte[] digits;
		protected final byte[] values;
		
		public Dialect(byte[] digits, byte[] values) {
			this.digits = digits;
			this.values = values;
		}
		
		public byte digit(int i) {
			return digits[i];
		}
		
		public byte value(int i) {
			return values[i];
		}
		
	}
	

}
