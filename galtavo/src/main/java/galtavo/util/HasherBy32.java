/*
 * sends each primitive, and each ranged array or string, through HasherTrait's 32-bit add helpers.
 * int and float values and arrays go to add32, and every other type goes to an add32LE variant.
 * Subclasses still supply add(int x, int size) and the result methods.
 */
package galtavo.util;

public abstract class HasherBy32
extends HasherSkeleton {
	
	public abstract Hasher add(int x, int size);
	
	@Override public Hasher add(boolean x) { return HasherTrait.add32LE(this,x); }
	/**
	 * the byte is cast to short, so add((byte)5) and add((short)5) make the same HasherTrait call
	 * and feed the hash identically; a negative byte is sign-extended by the cast.
	 */
	@Override public Hasher add(byte x) { return HasherTrait.add32LE(this,(short)x); }
	@Override public Hasher add(short x) { return HasherTrait.add32LE(this,x); }
	@Override public Hasher add(char x) { return HasherTrait.add32LE(this,x); }
	@Override public Hasher add(int x) { return HasherTrait.add32(this,x); }
	@Override public Hasher add(long x) { return HasherTrait.add32LE(this,x); }
	@Override public Hasher add(float x) { return HasherTrait.add32(this,x); }
	@Override public Hasher add(double x) { return HasherTrait.add32LE(this,x); }
	@Override public Hasher addNull() { return HasherTrait.add32Null(this); }
	
	@Override public Hasher add(CharSequence x, int off, int len) { return HasherTrait.add32LE(this,x,off,len); }
	@Override public Hasher add(String x, int off, int len) { return HasherTrait.add32LE(this,x,off,len); }
	
	@Override public Hasher add(boolean[] x, int off, int len) { return HasherTrait.add32LE(this,x,off,len); }
	@Override public Hasher add(byte[] x, int off, int len) { return HasherTrait.add32LE(this,x,off,len); }
	@Override public Hasher add(short[] x, int off, int len) { return HasherTrait.add32LE(this,x,off,len); }
	@Override public Hasher add(char[] x, int off, int len) { return HasherTrait.add32LE(this,x,off,len); }
	@Override public Hasher add(int[] x, int off, int len) { return HasherTrait.add32(this,x,off,len); }
	@Override public Hasher add(long[] x, int off, int len) { return HasherTrait.add32LE(this,x,off,len); }
	@Override public Hasher add(float[] x, int off, int len) { return HasherTrait.add32(this,x,off,len); }
	@Override public Hasher add(double[] x, int off, int len) { return HasherTrait.add32LE(this,x,off,len); }
	
}
