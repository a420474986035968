/*
 * Same word loop as SafeSipHasher1, but on SipHasherD1's own state. Blocks are read with
 * Bits.le64, and the leftover len&7 bytes with Bits.le64t.
 */
package galtavo.util.hash;

import galtavo.lang.Bits;

public class SafeSipHasherD1 extends SipHasherD1 {
	public SafeSipHasherD1(long k0, long k1) {
		super(k0, k1);
	}

	@Override
	protected void words(byte[] buff, int off, int len) {
		final var last = off + (len&~7);
		for (var i = off; i<last; i += 8)
			fullWord(Bits.le64(buff, i));
		tailWord(Bits.le64t(buff, last, len&7), len);
	}
}
