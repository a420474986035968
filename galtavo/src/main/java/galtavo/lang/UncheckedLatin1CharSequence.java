/*
 * Presents the slice [from, to) of a byte array as a CharSequence, one char per byte, without
 * copying: the constructor keeps the array reference, so later writes to the array show through.
 * The factories differ only in how they treat the requested range: of passes it to
 * Bounds.checkRange, clipped clamps it with Bounds.clip, and uff takes it as given.
 */
package galtavo.lang;

import galtavo.io.Charsets;

public class UncheckedLatin1CharSequence implements CharSequence {
	protected final byte[] bs;
	protected final int from;
	protected final int to;
	
	protected UncheckedLatin1CharSequence(byte[] bs, int from, int to) {
		this.bs = bs;
		this.from = from;
		this.to = to;
	}
	public static UncheckedLatin1CharSequence of(byte[] bs) {
		return uff(bs, 0, bs.length);	
	}
	public static UncheckedLatin1CharSequence of(byte[] bs, int init, int end) {
		Bounds.checkRange(0, init, end, bs.length);
		return uff(bs, init, end);
	}
	public static UncheckedLatin1CharSequence clipped(byte[] bs, int init, int end) {
		int effinit = Bounds.clip(0, init, bs.length);
		int effend  = Bounds.clip(effinit, end, bs.length);
		return uff(bs, effinit, effend);
	}
	public static UncheckedLatin1CharSequence uff(byte[] bs, int init, int end) {
		return new UncheckedLatin1CharSequence(bs, init, end);
	}
	@Override
	public int length() {
		return to - from;
	}
	@Override
	public char charAt(int i) {
		return (char) Bits.ubyte(bs[from + i]);
	}
	@Override
	public CharSequence subSequence(int init, int end) {
		// Offsets are relative to this slice, so with from 4, subSequence(1, 3) covers array
		// indices 5 up to 7.
		return uff(bs, from + init, from + end);
	}
	public byte[] backingArray() {
		return bs;
	}
	public int offset() {
		return from;
	}
	@Override
	public String toString() {
		return Charsets.latin1(bs, from, to - from);
	}
}
