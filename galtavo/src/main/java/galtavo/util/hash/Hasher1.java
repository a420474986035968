package galtavo.util.hash;

import galtavo.util.HashValue;

/**
 * Trait for hash functions to provide a one-shot API (process(…)).
 */
public interface Hasher1 extends HashValue {
	/**
	 * Initializes the kernel with k0 & k1, processes the byte-array `buff`, and
	 * returns this object, with the computed hash.
	 */
	Hasher1 process(byte[] buff);

	/**
	 * Initializes the kernel with k0 & k1, processes the bytes in the range
	 * `off`..`off+len` (`off+len` is exclusive) of the byte-array `buff`.
	 * @see   Hasher1#process(byte[])
	 */
	Hasher1 process(byte[] buff, int off, int len);
}
