/*
 * incremental hasher: primitives, strings, arrays, objects and iterables are added one call at a
 * time, and each add returns a Hasher so calls can chain. The accumulated hash is read through the
 * inherited HashValue methods or captured with hashValue.
 */
package galtavo.util;

public interface Hasher
extends HashValue {

	/**
	 * def turns UNDEF32 (-1) into DEF32 (-2) and passes every other int unchanged, so its result
	 * never equals UNDEF32.
	 */
	public int UNDEF32 = -1;
	public int DEF32 = -2;

	public String name();

	public Hasher reset();
	public Hasher newInstance();
	public HashValue hashValue();

	public Hasher add(boolean x);
	public Hasher add(byte x);
	public Hasher add(short x);
	public Hasher add(char x);
	public Hasher add(int x);
	public Hasher add(long x);
	public Hasher add(float x);
	public Hasher add(double x);
	public Hasher addNull();

	public Hasher add(Hashable h);
	public Hasher add(Object obj);
	public Hasher addStruct(Object obj);
	public Hasher addCode(Object obj);

	public Hasher add(CharSequence x);
	public Hasher add(String x);

	public Hasher add(boolean[] x);
	public Hasher add(byte[] x);
	public Hasher add(short[] x);
	public Hasher add(char[] x);
	public Hasher add(int[] x);
	public Hasher add(long[] x);
	public Hasher add(float[] x);
	public Hasher add(double[] x);
	public Hasher add(Hashable[] x);
	public Hasher add(Object[] x);
	public Hasher addStruct(Object[] x);
	public Hasher addCode(Object[] x);

	public Hasher add(CharSequence x, int off, int len);
	public Hasher add(String x, int off, int len);

	public Hasher add(boolean[] x, int off, int len);
	public Hasher add(byte[] x, int off, int len);
	public Hasher add(short[] x, int off, int len);
	public Hasher add(char[] x, int off, int len);
	public Hasher add(int[] x, int off, int len);
	public Hasher add(long[] x, int off, int len);
	public Hasher add(float[] x, int off, int len);
	public Hasher add(double[] x, int off, int len);
	public Hasher add(Hashable[] x, int off, int len);
	public Hasher add(Object[] x, int off, int len);
	public Hasher addStruct(Object[] x, int off, int len);
	public Hasher addCode(Object[] x, int off, int len);

	public Hasher add(Iterable<Hashable> xs);
	public Hasher addStruct(Iterable<?> xs);
	public Hasher addCode(Iterable<?> xs);

	public Hasher addInner(HashValue aval);


	public static class Do {

		/**
		 * the helpers below get their hasher here, so changing this changes every def32 and
		 * hashCode result.
		 */
		public static Hasher newInstance() { return MurmurHasher32.processRandom(); }

		public static int def(int hc) { return hc != UNDEF32? hc : DEF32; }
		public static int def32(Hasher her) { return def(her.hash32()); }
		/**
		 * a hash32 of -1 comes back as -2 and 7 stays 7, while hashCode(Hashable) returns the raw
		 * hash32, which can be -1.
		 */
		public static int def32(Hashable h) { return def32(h.hashTo(newInstance())); }
		public static int hashCode(Hashable h) { return h.hashTo(newInstance()).hash32(); }

	}

}
