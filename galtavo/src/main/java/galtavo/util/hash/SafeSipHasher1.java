/*
 * One-shot SipHash over a byte range. Full 8-byte blocks go to fullWord through Bits.le64, and the
 * len&7 leftover bytes go to tailWord with len.
 */
package galtavo.util.hash;

import galtavo.lang.Bits;

public class SafeSipHasher1 extends SipHasher1 {
	public SafeSipHasher1(long k0, long k1) {super(k0, k1);}

	@Override
	protected void words(byte[] buff, int off, int len) {
		final var last = off + (len&~7);
		for (var i = off; i<last; i += 8)
			fullWord(Bits.le64(buff, i));
		tailWord(Bits.le64t(buff, last, len&7), len);
	}
}
