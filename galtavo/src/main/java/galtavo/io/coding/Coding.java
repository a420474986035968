/*
 * Defines a two-way coding between bytes (to) and text (from), with sizing, array and String
 * forms. Skeleton turns each allocating call into three steps: a sizing call, a write into a fresh
 * array through the five-argument method, and a trim to the returned length. toSize and fromSize
 * must therefore never be smaller than what is written. UnoptimizedString also routes the
 * StringBuilder and String forms through byte arrays, leaving implementers only the sizes and the
 * two array-to-array methods.
 */
package galtavo.io.coding;

import galtavo.io.Charsets;
import galtavo.lang.Bits;
import galtavo.util.ArrayTrait;

public interface Coding {
	
	/* length related stuff first */
	
	int toSize(int n);
	
	int fromSize(int n);
	
	/**
	 * The default sizes look only at the length; a coding whose size depends on content can
	 * override them.
	 */
	default int toSize(byte[] src, int soff, int slen) { return toSize(slen); }
	
	default int toSize(byte[] src) { return toSize(src, 0, src.length); }
	
	default int fromSize(byte[] src, int soff, int slen) { return fromSize(slen); }
	
	default int fromSize(byte[] src) { return fromSize(src, 0, src.length); }
	
	default int fromSize(String src, int soff, int slen) { return fromSize(slen); }
	
	default int fromSize(String src) { return fromSize(src, 0, src.length()); }
	
	/* ToCodingStuff */
	
	byte[] to(byte[] src);
	
	byte[] to(byte[] src, int soff, int slen);
	
	int to(byte[] src, int soff, int slen, byte[] trg, int toff);
	
	
	String toString(byte[] src);
	
	String toString(byte[] src, int soff, int slen);
	
	int to(byte[] src, StringBuilder trg);
	
	int to(byte[] src, int soff, int slen, StringBuilder trg);
	
	
	byte[] from(byte[] src);
	
	byte[] from(byte[] src, int soff, int slen);
	
	int from(byte[] src, int soff, int slen, byte[] trg, int toff);
	
	
	byte[] from(String src);
	
	byte[] from(String src, int soff, int slen);
	
	int from(String src, byte[] trg, int toff);
	
	int from(String src, int soff, int slen, byte[] trg, int toff);
	
	
	abstract class Skeleton implements Coding {
		/* ToCodingStuff */
		
		@Override
		public byte[] to(byte[] src) {
			return to(src, 0, src.length);
		}
		
		@Override
		public byte[] to(byte[] src, int soff, int slen) {
			// The write may return fewer than exptlen, so the array is adjusted to the count it
			// returns.
			int exptlen = toSize(src, soff, slen);
			byte[] trg = new byte[exptlen];
			int realtlen = to(src, soff, slen, trg, 0);
			return ArrayTrait.adjust(trg, realtlen);
		}
		
		@Override
		public String toString(byte[] src) {
			return toString(src, 0, src.length);
		}
		
		@Override
		public String toString(byte[] src, int soff, int slen) {
			int exptlen = toSize(src, soff, slen);
			// toSize only sets the initial capacity, and the builder grows if more is appended.
			StringBuilder trg = new StringBuilder(exptlen);
			to(src, soff, slen, trg);
			return trg.toString();
		}
		
		@Override
		public int to(byte[] src, StringBuilder trg) {
			return to(src, 0, src.length, trg);
		}

		@Override
		public byte[] from(byte[] src) {
			return from(src, 0, src.length);
		}
		
		@Override
		public byte[] from(byte[] src, int soff, int slen) {
			int exptlen = fromSize(src, soff, slen);
			byte[] trg = new byte[exptlen];
			int realtlen = from(src, soff, slen, trg, 0);
			return ArrayTrait.adjust(trg, realtlen);
		}
		
		@Override
		public byte[] from(String src) {
			return from(src, 0, src.length());
		}
		
		@Override
		public byte[] from(String src, int soff, int slen) {
			int exptlen = fromSize(src, soff, slen);
			byte[] trg = new byte[exptlen];
			int realtlen = from(src, soff, slen, trg, 0);
			return ArrayTrait.adjust(trg, realtlen);
		}
		
		@Override
		public int from(String src, byte[] trg, int toff) {
			return from(src, 0, src.length(), trg, toff);
		}
		
		
	}
	
	
	abstract class UnoptimizedString extends Skeleton {
		
		@Override
		public int to(byte[] src, int soff, int slen, StringBuilder trg) {
			// Encodes into a temporary array, then appends each byte as a char from 0 to 255; the
			// count returned is the number of chars appended.
			byte[] trg2 = new byte[toSize(src, soff, slen)];
			int tlen = to(src, soff, slen, trg2, 0);
			for (int i = 0; i < tlen; ++i) trg.append((char) Bits.ubyte(trg2[i]));
			return tlen;
		}
		
		@Override
		public int from(String src, int soff, int slen, byte[] trg, int toff) {
			// Skips the substring and the conversion when the length is empty or negative.
			if (slen <= 0) return 0; // no-op
			// Each char up to 0xff becomes the byte of the same value, mirroring the to path.
			byte[] src2 = src.substring(soff, soff + slen).getBytes(Charsets.LATIN1);
			return from(src2, 0, src2.length, trg, toff);
		}
		
	}
	
}
