/*
 * Each width has a plain get/put pair that hands the array and index straight to Unshave, plus le
 * and be variants built on that pair. The le and be variants differ only in the flag they give
 * Bits.reverseBytes: le passes !Bits.ISLE and be passes Bits.ISLE. Readers apply the flag to the
 * value get returns, and writers apply it to v before put stores it.
 */
package galtavo.lang;

import galtavo.misc.Unshave;

/** Unchecked byte-order reads and writes on byte arrays.
 * Indices are not bounds-checked. */
public class UnsafeBits {
	
	// byte //
	
	public static byte at(byte[] bs, int off) {
		return Unshave.getByte(bs, off);
	}
	
	public static void at(byte[] bs, int off, byte v) {
		Unshave.putByte(bs, off, v);
	}
	
	// short //
	
	public static int le16(byte[] bs, int i) {
		// Unlike the 32- and 64-bit readers, which return the reordered value as is, the 16-bit
		// readers pass it through Bits.ushort and return an int, while the 16-bit writers take a
		// short.
		return Bits.ushort(Bits.reverseBytes(!Bits.ISLE, get16(bs, i)));
	}
	public static int be16(byte[] bs, int i) {
		return Bits.ushort(Bits.reverseBytes(Bits.ISLE, get16(bs, i)));
	}
	public static void le16(byte[] bs, int i, short v) {
		put16(bs, i, Bits.reverseBytes(!Bits.ISLE, v));
	}
	public static void be16(byte[] bs, int i, short v) {
		put16(bs, i, Bits.reverseBytes(Bits.ISLE, v));
	}
	/**
	 * Every other short method goes through get16 or put16, so a change to the access path here
	 * reaches all of them; the same holds for get32/put32 and get64/put64.
	 */
	public static short get16(byte[] bs, int i) {
		return Unshave.getShort(bs, i);
	}
	public static void put16(byte[] bs, int i, short v) {
		Unshave.putShort(bs, i, v);
	}
	
	// int //
	
	public static int le32(byte[] bs, int i) {
		return Bits.reverseBytes(!Bits.ISLE, get32(bs, i));
	}
	public static int be32(byte[] bs, int i) {
		return Bits.reverseBytes(Bits.ISLE, get32(bs, i));
	}
	public static void le32(byte[] bs, int i, int v) {
		put32(bs, i, Bits.reverseBytes(!Bits.ISLE, v));
	}
	public static void be32(byte[] bs, int i, int v) {
		put32(bs, i, Bits.reverseBytes(Bits.ISLE, v));
	}
	public static int get32(byte[] bs, int i) {
		return Unshave.getInt(bs, i);
	}
	public static void put32(byte[] bs, int i, int v) {
		Unshave.putInt(bs, i, v);
	}
	
	// long //
	
	public static long le64(byte[] bs, int i) {
		return Bits.reverseBytes(!Bits.ISLE, get64(bs, i));
	}
	public static long be64(byte[] bs, int i) {
		return Bits.reverseBytes(Bits.ISLE, get64(bs, i));
	}
	public static void le64(byte[] bs, int i, long v) {
		put64(bs, i, Bits.reverseBytes(!Bits.ISLE, v));
	}
	public static void be64(byte[] bs, int i, long v) {
		put64(bs, i, Bits.reverseBytes(Bits.ISLE, v));
	}
	public static long get64(byte[] bs, int i) {
		return Unshave.getLong(bs, i);
	}
	public static void put64(byte[] bs, int i, long v) {
		Unshave.putLong(bs, i, v);
	}
}
