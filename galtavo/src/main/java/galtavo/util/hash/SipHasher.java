package galtavo.util.hash;

import galtavo.lang.Bits;
import galtavo.util.HashValue;
import galtavo.util.Hasher;
import galtavo.util.HasherByPrimitive;
import galtavo.util.HasherTrait;

/**
 * Siphash implemented as a Hasher. 
 *
 * Added values are packed, little-endian, into 8-byte words fed to the
 * kernel; the pending bytes are hashed as the tail word in `hash64`.
 */
public class SipHasher extends HasherByPrimitive {
	/*
	 * Kernel
	 */

	protected SipHasher(SipHashKernel kernel) {
		// reset() sets the state from the key, so a new hasher is ready for add().
		this.kernel= kernel;
		reset();
	}

	public String name() {return "SipHasher";}

	public long k0() {return kernel.k0();}
	public long k1() {return kernel.k1();}

	public Hasher newInstance() {return new SipHasher(kernel.newInstance());}

	/**
	 * Creates a Hasher without any input data. 
	 */
	public SipHasher(long key0, long key1) {
		this(new SipHashKernel(key0, key1));
	}

	/*
	 * Hasher
	 */

	public int    hash31   ()         {return HasherTrait.hash31(hash64());}
	public int    hash32   ()         {return HasherTrait.hash32(hash64());}
	public long   hash63   ()         {return HasherTrait.hash63(hash64());}
	public int    hash31(int m)       {return HasherTrait.hash31(hash64(), m);}
	public long   hash63(long m)      {return HasherTrait.hash63(hash64(), m);}
	public HashValue hashValue()      {return new HashValue.On64(hash64());}
	public long   hash64   () {
		// Finishes on a copy, so hash64 can be read repeatedly and more values added afterwards.
		var tmp= kernel.clone();
		// pend counts bits. For example, 20 bytes added give len 16 and pend 32, so the length is
		// 20.
		tmp.tailWord(buff, len+(pend>>>3)/* total number of bytes added */);
		tmp.end();
		return tmp.hash64();
	}

	public Hasher reset() {
		kernel.init();
		len= 0L; pend= 0; buff= 0L;
		return this;
	}

	public Hasher add(int  x, int B) {return         add(Bits.uint(x), B);}
	public Hasher add(long x, int B) {
		// B is the number of bytes of x to add, from 1 to 8; x must be zero above them.
		final var sz = B << 3;
		var p = sz + pend;
		var b = (x << pend) | buff;
		if (64 <= p) {
			kernel.fullWord(b);
			// The bits of x that did not fit are kept. For example, with pend 48 and B 4, p
			// becomes 16 and b = x>>>16. p == 0 is special-cased because x>>>64 would return x.
			b= (p-= 64) == 0 ? 0L : x >>> (sz - p);
			len+= 8L;
		}
		pend= p; buff= b;
		return this;
	}

	/*
	 * Fields
	 */

	protected final SipHashKernel kernel;
	/**
	 * len counts the bytes already fed as full words.
	 */
	protected long len, /* hash `buff` too, in `hash64` */buff;
	protected int  pend;
}
