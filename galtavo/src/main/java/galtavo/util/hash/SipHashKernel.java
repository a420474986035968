package galtavo.util.hash;

/**
 * Core of the SipHash hash function.
 */
public class SipHashKernel implements Cloneable {
	/*[group: Kernel]*/

	public SipHashKernel(long key0, long key1) {
		k0= key0; k1= key1;
	}

	/**
	 * Copies the state as well, so a clone can finish a hash without touching this one.
	 */
	public SipHashKernel(SipHashKernel from) {
		k0= from.k0; k1= from.k1;
		v0= from.v0; v1= from.v1; v2= from.v2; v3= from.v3;
	}

	public long k0() {return k0;}
	public long k1() {return k1;}

	/**
	 * Same key with a fresh state; init() must be called before use.
	 */
	public SipHashKernel newInstance() {return new SipHashKernel(k0, k1);}
	public SipHashKernel clone() {return new SipHashKernel(this);}

	/*[group: Using the kernel]*/

	/**
	 * This method must be called before the back-to-back calls to `fullWord`,
	 * `tailWord` then, once, `end`.
	 */
	public void init() {
		v0= k0 ^ SipHash.INIT0;
		v1= k1 ^ SipHash.INIT1;
		v2= k0 ^ SipHash.INIT2;
		v3= k1 ^ SipHash.INIT3;
	}

	/**
	 * `data` is the little-endian encoding of eight input bytes.
	 */
	public void fullWord(long data) {
		v3^= data;
		// Two rounds per word, four in end().
		round(); round();
		v0^= data;
	}

	/**
	 * Processes the last word: `data` holds the remaining input bytes and the
	 * low byte of `bytesInData` is put in its most significant byte.
	 */
	public void tailWord(long data, long bytesInData) {
		// Only the low byte of the length is kept: 300 bytes gives 44. data must have its top byte
		// clear, which holds because a tail has at most 7 bytes.
		fullWord(data | (bytesInData&255)<<56);
	}

	/**
	 * This method must be called before a call to hash64 (and only once).
	 */
	public void end() {
		// Marks finalization; skipping it changes every hash.
		v2^= 255;
		round(); round(); round(); round();
	}

	/*[group: Reading the output]*/

	/**
	 * This method must be called after a call to end.
	 */
	public long hash64() {
		return (  (v0^v1)
				^ (v2^v3)
			   );
	}

	/**
	 * One SipRound. SipHasherD1.round must stay identical.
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

	/*
	 * Fields
	 */

	protected final long k0, k1;
	/**
	 * Meaningful only after init().
	 */
	protected long v0, v1, v2, v3;
}
