/*
 * turns the convenience forms into a few core calls. Whole strings and arrays become ranged calls
 * from offset 0, with the length taken from StringTrait or ArrayTrait. Plain Object forms fall to
 * their addStruct variants, and the Hashable, struct, code and iterable forms hand this hasher to
 * HasherTrait. Subclasses implement the ranged primitive forms, single primitives, null and the
 * result methods.
 */
package galtavo.util;

import galtavo.lang.StringTrait;

public abstract class HasherSkeleton
implements Hasher {

	@Override public Hasher add(Hashable aval) { return HasherTrait.add(this,aval); }
	/**
	 * here add(Object) and add(Object[]) both choose addStruct, not addCode, so code-based hashing
	 * has to be asked for through addCode.
	 */
	@Override public Hasher add(Object obj) { return this.addStruct(obj); }
	@Override public Hasher addStruct(Object obj) { return HasherTrait.addStruct(this,obj); }
	@Override public Hasher addCode(Object obj) { return HasherTrait.addCode(this,obj); }

	/**
	 * the length comes from StringTrait.length rather than x.length(), and the ranged overload
	 * decides how that range is hashed.
	 */
	@Override public Hasher add(CharSequence x) { return this.add(x,0,StringTrait.length(x)); }
	@Override public Hasher add(String x) { return this.add(x,0,StringTrait.length(x)); }

	@Override public Hasher add(boolean[] x) { return this.add(x,0,ArrayTrait.length(x)); }
	@Override public Hasher add(byte[] x) { return this.add(x,0,ArrayTrait.length(x)); }
	@Override public Hasher add(short[] x) { return this.add(x,0,ArrayTrait.length(x)); }
	@Override public Hasher add(char[] x) { return this.add(x,0,ArrayTrait.length(x)); }
	@Override public Hasher add(int[] x) { return this.add(x,0,ArrayTrait.length(x)); }
	@Override public Hasher add(long[] x) { return this.add(x,0,ArrayTrait.length(x)); }
	@Override public Hasher add(float[] x) { return this.add(x,0,ArrayTrait.length(x)); }
	@Override public Hasher add(double[] x) { return this.add(x,0,ArrayTrait.length(x)); }
	@Override public Hasher add(Hashable[] x) { return this.add(x,0,ArrayTrait.length(x)); }
	@Override public Hasher add(Object[] x) { return this.add(x,0,ArrayTrait.length(x)); }
	@Override public Hasher addStruct(Object[] x) { return this.addStruct(x,0,ArrayTrait.length(x)); }
	@Override public Hasher addCode(Object[] x) { return this.addCode(x,0,ArrayTrait.length(x)); }

	@Override public Hasher add(Hashable[] x, int off, int len) { return HasherTrait.add(this,x,off,len); }

	@Override public Hasher add(Object[] x, int off, int len) { return this.addStruct(x,off,len); }
	@Override public Hasher addStruct(Object[] x, int off, int len) { return HasherTrait.addStruct(this,x,off,len); }
	@Override public Hasher addCode(Object[] x, int off, int len) { return HasherTrait.addCode(this,x,off,len); }

	@Override public Hasher add(Iterable<Hashable> xs) { return HasherTrait.add(this,xs); }
	@Override public Hasher addStruct(Iterable<?> xs) { return HasherTrait.addStruct(this,xs); }
	@Override public Hasher addCode(Iterable<?> xs) { return HasherTrait.addCode(this,xs); }

	/**
	 * only the 32-bit hash of the inner value is added, through add(int), so two inner values with
	 * equal hash32 contribute the same even when their hash64 differ.
	 */
	@Override public Hasher addInner(HashValue aval) { return this.add(aval.hash32()); }

	/**
	 * name() is supplied by the implementing class.
	 */
	@Override public String toString() { return "Hasher["+this.name()+"]"; }

}
