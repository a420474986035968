/*
 * adds each integral primitive as a value together with its byte width, through the two abstract
 * add(x, size) methods that a subclass implements. booleans, floats, doubles, nulls and the ranged
 * array and string forms go through HasherTrait helpers instead.
 */
package galtavo.util;

import galtavo.lang.Bits;

public abstract class HasherByPrimitive
extends HasherSkeleton {
	
	public abstract Hasher add(int x, int size);
	public abstract Hasher add(long x, int size);
	
	@Override public Hasher add(boolean x) { return HasherTrait.addByte(this,x); }
	/**
	 * byte and short pass through Bits.ubyte and Bits.ushort before widening, while char needs no
	 * such step because Java widens char to int without sign extension; the sizes are 1, 2 and 2
	 * bytes.
	 */
	@Override public Hasher add(byte x) { return this.add(Bits.ubyte(x),1); }
	@Override public Hasher add(short x) { return this.add(Bits.ushort(x),2); }
	@Override public Hasher add(char x) { return this.add((int)x,2); }
	@Override public Hasher add(int x) { return this.add(x,4); }
	/**
	 * long uses the long overload with size 8, unlike int's 4, so an int and a long of equal value
	 * are not fed as the same call.
	 */
	@Override public Hasher add(long x) { return this.add(x,8); }
	@Override public Hasher add(float x) { return HasherTrait.addInt(this,x); }
	@Override public Hasher add(double x) { return HasherTrait.addLong(this,x); }
	@Override public Hasher addNull() { return HasherTrait.addNull(this); }
	
	@Override public Hasher add(CharSequence x, int off, int len) { return HasherTrait.add(this,x,off,len); }
	@Override public Hasher add(String x, int off, int len) { return HasherTrait.add(this,x,off,len); }
	
	@Override public Hasher add(boolean[] x, int off, int len) { return HasherTrait.add(this,x,off,len); }
	@Override public Hasher add(byte[] x, int off, int len) { return HasherTrait.add(this,x,off,len); }
	@Override public Hasher add(short[] x, int off, int len) { return HasherTrait.add(this,x,off,len); }
	@Override public Hasher add(char[] x, int off, int len) { return HasherTrait.add(this,x,off,len); }
	@Override public Hasher add(int[] x, int off, int len) { return HasherTrait.add(this,x,off,len); }
	@Override public Hasher add(long[] x, int off, int len) { return HasherTrait.add(this,x,off,len); }
	@Override public Hasher add(float[] x, int off, int len) { return HasherTrait.add(this,x,off,len); }
	@Override public Hasher add(double[] x, int off, int len) { return HasherTrait.add(this,x,off,len); }
	
}
