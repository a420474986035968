package galtavo.util.hash;

import galtavo.util.HasherTrait;

/**
 * The kernel itself is the hasher: each process call restarts from the key and overwrites the
 * previous result.
 */
public abstract class SipHasher1 extends SipHashKernel implements Hasher1 {
	public SipHasher1(long key0, long key1) {super(key0, key1);}

	public int hash31() {return HasherTrait.hash31(hash64());}
	public int hash32() {return HasherTrait.hash32(hash64());}
	public long hash63() {return HasherTrait.hash63(hash64());}
	public int hash31(int  r) {return HasherTrait.hash31(hash64(), r);}
	public long hash63(long r) {return HasherTrait.hash63(hash64(), r);}

	@Override public Hasher1 process(byte[] buff) {
		return process(buff, 0, buff.length);
	}

	/**
	 * init, words, end must run in this order; hash64 is valid only afterwards.
	 */
	@Override public Hasher1 process(byte[] buff, int offset, int len) {
		init();
		words(buff, offset, len);
		end();
		return this;
	}

	/**
	 * Processes the `len` bytes of `buff` from `off` as a sequence of
	 * little-endian 8-byte words passed to `fullWord`, then passes the
	 * remaining bytes and `len` to `tailWord`.
	 */
	protected abstract void words(byte[] buff, int off, int len);
}
