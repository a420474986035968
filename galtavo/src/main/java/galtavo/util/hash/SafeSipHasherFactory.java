/*
 * SipHasherFactory that returns SafeSipHasher1 one-shot hashers and streaming SipHasher instances,
 * both keyed by two longs.
 */
package galtavo.util.hash;

import galtavo.util.Hasher;

public class SafeSipHasherFactory extends SipHasherFactory {
	@Override public Hasher1 hasher1(long k0, long k1) {
		return new SafeSipHasher1(k0, k1);
	}

	@Override public Hasher  hasher(long k0, long k1) {
		return new SipHasher(k0, k1);
	}

	@Override public String toString() {return getClass().getName();}
}
