/*
 * fills in the derived hash widths of a HasherBy32 from hash32 through HasherTrait. hashValue
 * captures the current hash32 in an On32, whose final field keeps that value fixed while this
 * hasher goes on adding.
 */
package galtavo.util;

public abstract class Hasher32By32
extends HasherBy32 {

	@Override public int hash31() { return HasherTrait.hash31(this.hash32()); }
	@Override public long hash63() { return HasherTrait.hash63(this.hash32()); }
	@Override public long hash64() { return HasherTrait.hash64(this.hash32()); }

	@Override public int hash31(int m) { return HasherTrait.hash31(this.hash32(),m); }
	@Override public long hash63(long m) { return HasherTrait.hash63(this.hash32(),m); }

	@Override public HashValue hashValue() { return new HashValue.On32(this.hash32()); }

}
