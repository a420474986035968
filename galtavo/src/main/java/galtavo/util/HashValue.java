/*
 * gives views of one hash at several widths. With32 derives the 31-, 63- and 64-bit forms and the
 * m-taking forms from hash32; With64 derives the 31-, 32- and 63-bit forms and the m-taking forms
 * from hash64; both go through HasherTrait. On32 and On64 wrap a fixed value so a computed hash
 * can be kept and passed around.
 */
package galtavo.util;

public interface HashValue {

	public int hash31();
	public int hash32();
	public long hash63();
	public long hash64();

	public int hash31(int m);
	public long hash63(long m);

	public abstract static class With32
	implements HashValue {

		@Override public int hash31() { return HasherTrait.hash31(this.hash32()); }
		@Override public long hash63() { return HasherTrait.hash63(this.hash32()); }
		@Override public long hash64() { return HasherTrait.hash64(this.hash32()); }

		@Override public int hash31(int m) { return HasherTrait.hash31(this.hash32(),m); }
		@Override public long hash63(long m) { return HasherTrait.hash63(this.hash32(),m); }

	}
	public static class On32
	extends HashValue.With32 {

		protected final int h;

		public On32(int h) { this.h = h; }

		@Override public int hash32() { return h; }

		/**
		 * prints the value in base 16 with a minus sign for negatives, so 255 prints as ff and -1
		 * as -1.
		 */
		@Override public String toString() { return "HashValue.On32["+Integer.toString(h,16)+"]"; }

	}
	public abstract static class With64
	implements HashValue {

		@Override public int hash31() { return HasherTrait.hash31(this.hash64()); }
		@Override public int hash32() { return HasherTrait.hash32(this.hash64()); }
		@Override public long hash63() { return HasherTrait.hash63(this.hash64()); }

		@Override public int hash31(int m) { return HasherTrait.hash31(this.hash64(),m); }
		@Override public long hash63(long m) { return HasherTrait.hash63(this.hash64(),m); }

	}
	public static class On64
	extends HashValue.With64 {

		protected final long h;

		public On64(long h) { this.h = h; }

		@Override public long hash64() { return h; }

		@Override public String toString() { return "HashValue.On64["+Long.toString(h,16)+"]"; }

	}

}
