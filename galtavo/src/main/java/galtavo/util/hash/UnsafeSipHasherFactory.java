/*
 * SipHasherFactory whose one-shot hashers read input words through Unshave. Its streaming hashers
 * are plain SipHasher instances.
 */
package galtavo.util.hash;

import galtavo.lang.Bits;
import galtavo.util.Hasher;

public class UnsafeSipHasherFactory extends SipHasherFactory {
	@Override public Hasher1 hasher1(long k0, long k1) {
		// When Bits.ISLE is true, Unshave's longs are used unchanged; otherwise BEUnsafeSipHasher1
		// byte-reverses them.
		return Bits.ISLE? new LEUnsafeSipHasher1(k0, k1) : new BEUnsafeSipHasher1(k0, k1);
	}

	@Override public Hasher  hasher(long k0, long k1) {
		return new SipHasher(k0, k1);
	}

	@Override public String toString() {return getClass().getName();}
}
