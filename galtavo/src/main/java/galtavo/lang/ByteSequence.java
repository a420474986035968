package galtavo.lang;

import java.nio.charset.Charset;

/**
 * Quite like `CharSequence` but for `byte`s, used for binary data.
 */
public interface ByteSequence {

	/**
	 * Like `CharSequence#length`.
	 */
	public int length();

	/**
	 * Like `CharSequence#charAt`.
	 */
	public byte at(int i);

	/**
	 * Like `CharSequence#subSequence`.
	 */
	public ByteSequence subseq(int init, int end);

	/**
	 * `True` if `this` is "tight", i.e. there is no dead space under it.
	 * 
	 * Makes sense for arry backed byte sequences.
	 */
	public boolean isTight();

	/**
	 * Gets a "tight" version according to [[isTight]].
	 */
	public ByteSequence tight();

	/**
	 * Extracts as decoded [[String]].
	 * 
	 * @see [[asString]]`(charset, 0, length)`.
	 */
	public String asString(Charset cs);

	/**
	 * Extracts a section as decoded [[String]].
	 * NB: throws if incorrect bounds are given, i.e. it does __not__ do clipping.
	 */
	public String asString(Charset cs, int init, int end);

}
