/*
 * Abstract source of SipHash hashers. Subclasses build a one-shot Hasher1 and a streaming Hasher
 * from two key longs. The shared methods derive both from a 16-byte array or from two Random
 * draws. The default instance is loaded once, at class initialization, from PROPERTY, with "Safe"
 * as the fallback name.
 */
package galtavo.util.hash;

import java.security.SecureRandom;
import java.util.Random;

import galtavo.lang.Bits;
import galtavo.lang.ClassTrait;
import galtavo.util.Hasher;

public abstract class SipHasherFactory {
	/*[group: Provides]*/

	static public SipHasherFactory getInstance() {return fact;}

	public abstract Hasher1 hasher1(long k0, long k1);

	public Hasher1 hasher1(final byte[] k) {
		checkKey(k);
		// Key bytes 0–7 and 8–15 become k0 and k1 as little-endian longs. Any bytes past the
		// sixteenth are ignored.
		return hasher1(Bits.le64(k, 0), Bits.le64(k, 8));
	}

	/**
	 * Equivalent to random1(rnd), with the Random of this factory.
	 */
	public Hasher1 random1() {return random1(rnd);}
	public Hasher1 random1(Random rnd) {
		return hasher1(rnd.nextLong(), rnd.nextLong());
	}

	public abstract Hasher hasher(long k0, long k1);

	public Hasher hasher(final byte[] k) {
		checkKey(k);
		return hasher(Bits.le64(k, 0), Bits.le64(k, 8));
	}

	public Hasher random() {return random(rnd);}
	public Hasher random(Random rnd) {
		return hasher(rnd.nextLong(), rnd.nextLong());
	}

	/*[group: Utilities for subclasses]*/

	static protected void checkKey(final byte[] k) {
		// 128/8 is 16 bytes. Longer arrays pass, and shorter ones get an IllegalArgumentException.
		if (k.length < 128/8)
			illegalKeySize(k);
	}

	static protected void illegalKeySize(final byte[] k) {
		throw new IllegalArgumentException("SipHash needs 16 bytes for its key");
	}

	/*[group: Loading default implementation]*/

	static protected final SipHasherFactory fact = ClassTrait.loadFactoryFromSystemProperty(SipHasherFactory.class,
		SipHasherFactory.PROPERTY, "Safe",
			"galtavo.util.hash.{0}",
			"galtavo.util.hash.{0}SipHasherFactory"
		);

	/**
	 * This is a compile-time constant, so fact's initializer above already sees its value.
	 */
	static public final String PROPERTY= "galtavo.util.hash.siphash";

	/**
	 * Each factory has its own SecureRandom, used by random1() and random().
	 */
	protected final Random rnd= new SecureRandom();
}
