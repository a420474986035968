/*
 * Presents the from..to window of a char array as a CharSequence without copying. of checks the
 * bounds, clipped clamps them into the array, and uff takes them unchecked.
 */
package galtavo.lang;

/**
 * `CharSequence` view of an array, with some "boudary control".
 */
public class CharArraySequence
 implements CharSequence {

	protected final char[] cs;
	protected final int from;
	protected final int to;

	protected CharArraySequence(char[] cs, int from, int to) {
		this.cs = cs;
		this.from = from;
		this.to = to;
	}

	public static CharArraySequence of(char[] cs) {
		return uff(cs, 0, cs.length);
	}
  
	public static CharArraySequence of(char[] cs, int init, int end) {
		Bounds.checkRange(0, init, end, cs.length);
		return uff(cs, init, end);
	}

	public static CharArraySequence clipped(char[] cs, int init, int end) {
		int effinit = Bounds.clip(0, init, cs.length);
		int effend = Bounds.clip(effinit, end, cs.length);
		return uff(cs, effinit, effend);
	}

	public static CharArraySequence uff(char[] cs, int init, int end) {
		return new CharArraySequence(cs, init, end);
	}

	public char[] backingArray() {
		return cs;
	}

	public int offset() {
		return from;
	}

	@Override
	public int length() {
		return to - from;
	}

	@Override
	public char charAt(int i) {
		Bounds.checkIndex(0, i, to-from);
		return cs[from+i];
	}

	/**
	 * Sub-sequences share the same array. Their offsets are made absolute by adding from, so
	 * nested views never copy.
	 */
	@Override
	public CharSequence subSequence(int init, int end) {
		Bounds.checkRange(0, init, end, to-from);
		return uff(cs, from+init, from+end);
	}

	@Override
	public String toString() {
		// Copies only the window, not the whole backing array.
		return new String(cs, from, to-from);
	}

}
