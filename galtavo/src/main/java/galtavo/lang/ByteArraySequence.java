/*
 * Presents the from..to window of a byte array as a ByteSequence without copying. The factories
 * differ only in how they treat bounds: of checks them, clipped clamps them into the array, and
 * uff takes them unchecked. Indexing, sub-sequences and string extraction take positions relative
 * to from and add it before touching the shared array. tight is the one path that copies.
 */
package galtavo.lang;

import java.nio.charset.Charset;
import java.util.Arrays;

import galtavo.io.coding.Base16;

/**
 * `ByteSequence` view of an array, with some "boudary control".
 */
public class ByteArraySequence
 implements ByteSequence {

	protected final byte[] bs;
	protected final int from;
	protected final int to;

	protected ByteArraySequence(byte[] bs, int init, int end) {
		this.bs = bs;
		this.from = init;
		this.to = end;
	}

	public static ByteArraySequence of(byte[] bs) {
		return uff(bs, 0, bs.length);
	}
  
	public static ByteArraySequence of(byte[] bs, int init, int end) {
		Bounds.checkRange(0, init, end, bs.length);
		return uff(bs, init, end);
	}

	public static ByteArraySequence clipped(byte[] bs, int init, int end) {
		int effinit = Bounds.clip(0, init, bs.length);
		// The end is clipped with effinit as its lower limit, so that the window cannot start
		// after it ends.
		int effend = Bounds.clip(effinit, end, bs.length);
		return uff(bs, effinit, effend);
	}

	/**
	 * Performs no bounds check, so the caller must ensure 0 <= init <= end <= bs.length.
	 */
	public static ByteArraySequence uff(byte[] bs, int init, int end) {
		return new ByteArraySequence(bs, init, end);
	}

	@Override
	public int length() {
		return to - from;
	}

	@Override
	public byte at(int i) {
		Bounds.checkIndex(0, i, to-from);
		return bs[from+i];
	}

	@Override
	public ByteSequence subseq(int init, int end) {
		Bounds.checkRange(0, init, end, to-from);
		return uff(bs, from+init, from+end);
	}

	@Override
	public boolean isTight() {
		return (from == 0) && (to == bs.length);
	}

	@Override
	public ByteSequence tight() {
		// Returns this when the window already spans the whole array. Otherwise it copies just the
		// window into a fresh array that starts at 0.
		return isTight() ? this : uff(Arrays.copyOfRange(bs, from, to), 0, to-from);
	}

	@Override
	public String asString(Charset cs) {
		return buildString(cs, from, to);
	}

	@Override
	public String asString(Charset cs, int init, int end) {
		Bounds.checkRange(0, init, end, to-from);
		return buildString(cs, from+init, from+end);
	}

	protected String buildString(Charset cs, int from, int to) {
		return new String(bs, from, to-from, cs);
	}

	public byte[] backingArray() {
		return bs;
	}

	public int offset() {
		return from;
	}

	public String toString() {
		return "ByteArraySequence[" + Base16.encodeStr(bs, from, to-from) + "]";
	}

}
