/*
 * Presents a CharSequence back to front without copying it: charAt maps index i to base index
 * len-1-i, and subSequence mirrors the range before slicing the base and wrapping that slice.
 */
package galtavo.lang;

/**
 * A reversed view on a CharSequence.
 * 
 */
public class ReversedCharSequence
  implements CharSequence {

  /** The base char sequence. */
  protected final CharSequence base;
  
  /** Cache of base's length. */
  protected final int len;

  public ReversedCharSequence(CharSequence base) {
    this.base = base;
    len = base.length();
  }

  @Override
  public int length() {
    return len;
  }

  @Override
  public char charAt(int i) {
    return base.charAt(len - 1 - i);
  }

  @Override
  public CharSequence subSequence(int start, int end) {
    // For len 5, range [1,3) covers base indices 3 and 2, so the base slice is [2,5-1), that is
    // [2,4).
    return new ReversedCharSequence(base.subSequence(len-end, len-start));
  }

  @Override
  public String toString() {
    char[] cs = new char[len];
    for(int i=0; i<len; i++) {
      cs[i] = charAt(i);
    }
    return new String(cs);
  }

}
