/*
 * One-shot SipHash, picked when Bits.ISLE is false. Each full 8-byte block read by Unshave.getLong
 * is byte-reversed before fullWord.
 */
package galtavo.util.hash;

import galtavo.lang.Bits;
import galtavo.misc.Unshave;

public class BEUnsafeSipHasher1 extends SipHasher1 {
	public BEUnsafeSipHasher1(long k0, long k1) {
		super(k0, k1);
	}

	@Override
	protected void words(byte[] buff, int off, int len) {
		// len&~7 rounds len down to a multiple of 8; for len 13, that gives one full word and a
		// 5-byte tail.
		final var last = off + (len&~7);
		for (var i = off; i<last; i += 8)
			fullWord(Bits.reverseBytes(Unshave.getLong(buff, i)));
		tailWord(Bits.le64t(buff, last, len&7), len);
	}
}
