/*
 * Raises the scan errors of IPv4 parsing, one static method per failure, in two mirrored sets:
 * byte arrays produce ByteScanException and character sequences produce CharScanException.
 */
package galtavo.net;

import galtavo.lang.ByteScanException;
import galtavo.lang.CharScanException;

/**
 * Each method is void yet always throws, so the compiler cannot see that control ends at the call;
 * a caller that must not fall through needs its own throw or return after it.
 */
public class IP4Parsing {

	// ////////////////////////////////////////////////////////////////////////

	public static void illegalCharacter(boolean cfg, byte[] defn, int pos, int at, int max) {
		// The at argument fills both position slots after pos; defn, max and cfg go to the
		// exception unchanged.
		throw new ByteScanException("Malformed IP4: illegal character", defn, pos, at, at, max, cfg);
	}

	public static void empty(boolean cfg, byte[] defn, int pos, int max) {
		// Methods without an at argument, such as this one, fill all three position slots with
		// pos.
		throw new ByteScanException("Malformed IP4: empty", defn, pos, pos, pos, max, cfg);
	}

	public static void emptyPart(boolean cfg, byte[] defn, int pos, int at, int max) {
		throw new ByteScanException("Malformed IP4: empty part", defn, pos, at, at, max, cfg);
	}

	public static void paddedWithZeros(boolean cfg, byte[] defn, int pos, int at, int max) {
		throw new ByteScanException("Malformed IP4: part padded with zeros", defn, pos, at, at, max, cfg);
	}

	public static void outOfRange(boolean cfg, byte[] defn, int pos, int at, int max) {
		// Differs from partOutOfRange only in its message, which speaks of the full ip range
		// rather than of a single part.
		throw new ByteScanException("Malformed IP4: part out of full ip range", defn, pos, at, at, max, cfg);
	}

	public static void partOutOfRange(boolean cfg, byte[] defn, int pos, int at, int max) {
		throw new ByteScanException("Malformed IP4: part out of range", defn, pos, at, at, max, cfg);
	}

	public static void tooFewParts(boolean cfg, byte[] defn, int pos, int max) {
		throw new ByteScanException("Malformed IP4: too few parts", defn, pos, pos, pos, max, cfg);
	}

	public static void tooManyParts(boolean cfg, byte[] defn, int pos, int max) {
		throw new ByteScanException("Malformed IP4: too many parts", defn, pos, pos, pos, max, cfg);
	}

	// ////////////////////////////////////////////////////////////////////////

	public static void illegalCharacter(boolean cfg, CharSequence defn, int pos, int at, int max) {
		// Same argument layout as the byte overload above, for text held as a CharSequence.
		throw new CharScanException("Malformed IP4: illegal character", defn, pos, at, at, max, cfg);
	}

	public static void empty(boolean cfg, CharSequence defn, int pos, int max) {
		throw new CharScanException("Malformed IP4: empty", defn, pos, pos, pos, max, cfg);
	}

	public static void emptyPart(boolean cfg, CharSequence defn, int pos, int at, int max) {
		throw new CharScanException("Malformed IP4: empty part", defn, pos, at, at, max, cfg);
	}

	public static void paddedWithZeros(boolean cfg, CharSequence defn, int pos, int at, int max) {
		throw new CharScanException("Malformed IP4: part padded with zeros", defn, pos, at, at, max, cfg);
	}

	public static void outOfRange(boolean cfg, CharSequence defn, int pos, int at, int max) {
		throw new CharScanException("Malformed IP4: part out of full ip range", defn, pos, at, at, max, cfg);
	}

	public static void partOutOfRange(boolean cfg, CharSequence defn, int pos, int at, int max) {
		throw new CharScanException("Malformed IP4: part out of range", defn, pos, at, at, max, cfg);
	}

	public static void tooFewParts(boolean cfg, CharSequence defn, int pos, int max) {
		throw new CharScanException("Malformed IP4: too few parts", defn, pos, pos, pos, max, cfg);
	}

	public static void tooManyParts(boolean cfg, CharSequence defn, int pos, int max) {
		// Like tooFewParts, this reports at pos only, with no separate at position.
		throw new CharScanException("Malformed IP4: too many parts", defn, pos, pos, pos, max, cfg);
	}

}
