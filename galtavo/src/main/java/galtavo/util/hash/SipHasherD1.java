package galtavo.util.hash;

import galtavo.util.HashValue;

/** 
 * One-shot SipHash hasher holding its own copy of the kernel state.
 */
public abstract class SipHasherD1 extends HashValue.With64 implements Hasher1 {
	/**
	 * The state stays zero until process() runs.
	 */
	public SipHasherD1(long key0, long key1) {
		k0= key0;
		k1= key1;
	}

	/*[group: Hasher protocol]*/

	@Override public long hash64() {
		// Valid only after process(); the same fold as SipHashKernel.hash64.
		return v0 ^ v1 ^ v2 ^ v3;
	}

	/*[group: Hasher1 protocol]*/

	@Override public Hasher1 process(byte[] buff) {
		return process(buff, 0, buff.length);
	}

	@Override public Hasher1 process(byte[] buff, int offset, int len) {
		init();
		words(buff, offset, len);
		end();
		return this;
	}

	/*[group: Using the kernel, overridden by process]*/

	protected abstract void words(byte[] buff, int offset, int len);

	/**
	 * Sets the state from the key; called first by `process`.
	 */
	protected void init() {
		// The same values as SipHash.INIT0 to INIT3.
		v0= k0 ^ SipHash.INIT0;
		v1= k1 ^ SipHash.INIT1;
		v2= k0 ^ SipHash.INIT2;
		v3= k1 ^ SipHash.INIT3;
	}

	/**
	 * `m` is the little-endian encoding of eight input bytes.
	 */
	protected void fullWord(long m) {
		v3^= m;
		round(); round();
		v0^= m;
	}

	/**
	 * As `fullWord`, for the last word: the low byte of `bytesInWord` is put
	 * in the most significant byte of `m`.
	 */
	protected void tailWord(long m, int bytesInWord) {
		// The cast comes before the shift: an int shifted by 56 moves only 24 bits. For example, a
		// length of 300 puts 44 in the top byte.
		fullWord(m | (long)(bytesInWord & 255) << 56);
	}

	/**
	 * Finalization rounds, to be done before reading `hash64`.
	 */
	protected void end() {
		// Marks finalization; it must follow the last tailWord.
		v2^= 255L;
		round(); round(); round(); round();
	}

	/**
	 * The same SipRound as SipHashKernel.round; both must stay identical.
	 */
	protected void round() {
		v0+= v1; v2+= v3;
		v1= Long.rotateLeft(v1, 13);
		v3= Long.rotateLeft(v3, 16);
		v1^= v0; v3^= v2;
		v0= Long.rotateLeft(v0, 32);
		v2+= v1; v0+= v3;
		v1= Long.rotateLeft(v1, 17);
		v3= Long.rotateLeft(v3, 21);
		v1^= v2; v3^= v0;
		v2= Long.rotateLeft(v2, 32);
	}

	public String toString() {
		return (getClass().getSimpleName()
				+ "[key" + hex(k0) + "|" + hex(k1)
				+ ", state: "  + hex(v0) + "|" + hex(v1)
				+ "|" + hex(v2) + "|" + hex(v3) + "]"
				);
	}

	static protected String hex(long x) {return Long.toString(x, 16);}

	/*[group: Fields]*/

	protected final long k0, k1;
	protected long v0, v1, v2, v3;
}
