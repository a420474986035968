package galtavo.lang;

import galtavo.io.Charsets;
import galtavo.misc.Unshave;
import galtavo.util.ArrayTrait;
import galtavo.util.CollectionTrait;

/**
 * A CharSequence based on a slice of a byte[] buffer, decoding UTF-8 and supporting code points
 * with width from 1 to 4 bytes (aka Unicode chars beyond 0xFFFF made of 2 chars).
 * 
 */
public class UTF8CharSequence
  implements CharSequence {

  /**
   * In UTF-8 all code points have a width from 1 to 4 bytes (1-4 octets). The width is encoded into
   * the leading byte with a leading sequence of bits 1 ended by a 0. This array give the width depending
   * on the 4 leading bits.
   */
  protected static final byte[] WIDTH = new byte[] {
    1, 1, 1, 1, 1, 1, 1, 1,  /* 0xxx: a 1 byte cp. */
    0, 0, 0, 0,              /* 10xx: invalid (a top leading byte cannot start by 10) */
    2, 2,                    /* 110x: a 2 bytes cp. */
    3,                       /* 1110: a 3 bytes cp. */
    4                        /* 1111: a 4 bytes cp. */
  };

  /** The encapsuled byte buffer. */
  protected final byte[] bs;

  /** Initial offset of the CharSequence in the buffer. */
  protected final int init;

  /** End offset of the CharSequence in the buffer. */
  protected final int end;

  /* ----------------------------------------------------------------
   * The following fields cache the decoding state of the code point
   * holding the char at index cci, so that sequential accesses do not
   * have to rescan the buffer from the beginning.
   * ---------------------------------------------------------------- */

  /** Cache for the length of the CharSequence. */
  protected int len;

  /** Cache for the current code point. */
  protected int cc;

  /**
   * Index of the last character read as a CharSequence.
   * Used for caching reasons to avoid to recompute several times the offset of a codePoint.
   */
  protected int cci;

  /** Offset in bytes of the start of the code point of the character at char index cci. */
  protected int off;

  /** Width in bytes of the currently cached code point. */
  protected int ccs;

  /* ----------------------------------------------------------------
   * Constructors
   * ---------------------------------------------------------------- */

  public UTF8CharSequence(byte[] bs, int init, int end) {
    this.bs   = bs;
    this.init = init;
    this.end  = end;
    len       = -1;
    cc        = -1;
    cci       = -1;
    // The start state acts as a one-byte char just before init (cci -1, off init-1, ccs 1), so the
    // first forward move lands exactly on init.
    off       = init-1;
    ccs       = 1;
  }

  public UTF8CharSequence(byte[] bs) {
    this(bs, 0, bs.length);
  }

  public UTF8CharSequence(String str) {
    this(Charsets.utf8(str));
  }

  /* ----------------------------------------------------------------
   * CharSequence
   * ---------------------------------------------------------------- */

  @Override
  public int length() {
    if(len == -1) {
      // Computed on the first call only; -1 marks it as not yet known.
      len = countChars(bs, init, end);
    }
    return len;
  }

  @Override
  public char charAt(int i) {
    // Cached value:
    if(cci == i) {
      return normalOrHighChar();
    }
    
    // The required character is after the cached one:
    if(cci < i) {
      // The char right after a cached 4-byte code point is its low surrogate, already decoded, so
      // no move is needed.
      if(cci+1 == i && isBig()) {
        return lowChar();
      }
      else {
        forward(i-cci);
      }
    }
    
    // Going back to the first character:
    else if(i == 0) {
      // Index 0 restarts from init instead of scanning backward over all earlier bytes.
      off = init;
      cci = 0;
    }
    
    // Scanning backward from the cached character:
    else {
      backward(cci - i);
    }
    
    // Decoding after every move keeps cc and ccs in step with off.
    loadCP();
    return currentChar(i);
  }

  @Override
  public UTF8CharSequence subSequence(int init,
                                      int end) {
    // Range checks follow CharSequence: 0 <= init <= end <= length.
    if(init < 0 || length() < end || end < init) {
      illegalRange(init, end, length());
    }
    int initOff = offset(init, bs, this.init, this.end);
    if(initOff < 0) {
      splittingCodePoint("init", init);
    }
    // Counted from initOff, so this is end-init chars after the start rather than end chars from
    // the beginning.
    int endOff = offset(end-init, bs, initOff, this.end);
    if(endOff < 0) {
      splittingCodePoint("end", end);
    }
    // The new sequence shares bs without copying and starts with a fresh cache.
    return new UTF8CharSequence(bs, initOff, endOff);
  }

  /** Char index of the last char of the current code point. */
  protected int cpCharOffsetEnd() {
    return isBig() ? (cci + 1) : cci;
  }

  /** Returns the high char or the normal char of the current cc. */
  protected char normalOrHighChar() {
    return isBig() ? Character.highSurrogate(cc) : (char) cc;
  }

  /** Returns the low part of a cc cached in 2 chars. */
  protected char lowChar() {
    return Character.lowSurrogate(cc);
  }

  /**
   * This method returns a char to comply with the CharSequence charAt() method.
   * It thus returns either the only char of the code point or the high or low part of
   * this char if it had to be split.
   */
  protected char currentChar(int i) {
    return !isBig() ? (char)cc :
           cci == i ? Character.highSurrogate(cc) :
           Character.lowSurrogate(cc);
  }

  /* ----------------------------------------------------------------
   * Internal helpers
   * ---------------------------------------------------------------- */

  /** @return true if the currently loaded code point is a code point with id > 2^16. */
  protected boolean isBig() {
    // Only 4-byte encodings hold code points from 0x10000 up, and those need a surrogate pair of
    // two chars.
    return ccs > 3;
  }

  /** Decodes the code point starting at <b>off</b> into <b>cc</b>, and its width into <b>ccs</b>. */
  protected void loadCP() {
    // The masks below treat the byte at off as the lowest byte of cp and each following byte as
    // the next higher one.
    int cp = Unshave.getInt(bs, off);
    // CP 0xxx xxxx
    if(isAscii(cp)) {
      ccs = 1;
      cc = cp & 0xFF;
    }
    // 110xxxxx 10xxxxxx
    else if((cp & 0xC0E0) == 0x80C0) {
      ccs = 2;
      // For 'é' (bytes C3 A9), cp ends in 0xA9C3: 3<<6 | 0x29 gives 0xE9.
      cc = ((cp & 0x001F) << 6) | ((cp & 0x3F00) >> 8);
    }
    // 1110xxxx 10xxxxxx 10xxxxxx
    else if((cp & 0xC0C0F0) == 0x8080E0) {
      ccs = 3;
      // For '€' (bytes E2 82 AC), cp ends in 0xAC82E2: 0x2000 | 0x80 | 0x2C gives 0x20AC.
      cc = ((cp & 0x000F) << 12) | ((cp & 0x3F00) >> 2) | ((cp & 0x3F0000) >> 16);
    }
    // 11110xxx 10xxxxxx 10xxxxxx 10xxxxxx
    else {
      ccs = 4;
      cc = ((cp & 0x07  ) << 18) | ((cp & 0x3F00) << 4) | ((cp & 0x3F0000) >>> 10) | ((cp & 0x3F000000) >>> 24);
    }
  }

  /** Skip the n next chars. */
  protected void forward(int n) {
    int k = n;
    int skip = 0;
    
    // The current code point counts for one char, or two if it is a big one:
    if(ccs <= 3) {
      k--;
    }
    else {
      k -= 2;
    }
    
    // Move to the code point after the current one.
    off += ccs;
    while(k > 0) {
      // Indexed by the high nibble of the leading byte; bytes are sign-extended, so the mask keeps
      // the index in 0-15. The input must be UTF-8 with off on a leading byte.
      skip = WIDTH[(bs[off] >>> 4) & 0x0F];
      off += skip;
      if(skip <= 3) {
        k--;
      }
      else {
        k -= 2;
      }
    }
    
    // The target is the low char of a big code point: step back onto that code point.
    if(k < 0) {
      // A k of -1 means the last code point was a pair whose low char is the target; off steps
      // back onto that pair and k returns to 1.
      off -= skip;
      k += 2;
    }
    // cci moves by the chars actually passed: n, or n-1 when it stops on the high char of a pair.
    cci += n - k;
  }

  /** Skip the n previous chars. */
  protected void backward(int n) {
    int k = n;
    int skip = 0;
    while(k > 0) {
      off--;
      if(isCont(bs[off])) {
        skip++;
      }
      else {
        // skip counts the continuation bytes passed before this leading byte; three of them mean a
        // 4-byte code point, worth two chars.
        if(skip <= 2) {
          k--;
        }
        else {
          k -= 2;
        }
        skip = 0;
      }
    }
    // An overshoot by one leaves cci on the high char of a pair whose low char was asked for;
    // currentChar then returns the low char.
    cci -= n - k;
  }

  protected static boolean isAscii(int cp) {
    // Tests only the high bit of the lowest byte.
    return (byte) cp >= 0;
  }

  protected static boolean isCont(int cp) {
    return (cp & 0xC0) == 0x80;
  }

  protected static int countChars(byte[] bs, int init, int end) {
    int off = init;
    int k   = 0;
    while(off < end) {
      int skip = WIDTH[(bs[off] >>> 4) & 0x0F];
      off += skip;
      if(skip <= 3) {
        k++;
      }
      else {
        k += 2;
      }
    }
    return k;
  }

  /**
   * Returns the byte offset of the n-th char from init, or a negative value if that char
   * would split a surrogate pair.
   */
  protected static int offset(int n, byte[] bs, int init, int end) {
    int k = n;
    int off = init;
    while(k > 0) {
      int skip = WIDTH[(bs[off] >>> 4) & 0x0F];
      off += skip;
      if(skip <= 3) {
        k--;
      }
      else {
        k -= 2;
      }
    }
    // Using -off-1 keeps the result negative even when off is 0, marking a stop inside a surrogate
    // pair.
    return k >= 0 ? off : -off-1;
  }

  /* ----------------------------------------------------------------
   * Other
   * ---------------------------------------------------------------- */

  @Override
  public String toString() {
    return Charsets.utf8(bs, init, end-init);
  }

  /** Returns a copy of the encoded bytes of this sequence. */
  public byte[] toByteArray() {
    return ArrayTrait.copyOf(bs, init, end-init);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof CharSequence && equals((CharSequence) other);
  }

  @Override
  public int hashCode() {
    int h = 0;
    int l = length();
    for(int i=0; i<l; i++) {
      h = 31*h + charAt(i);
    }
    return h;
  }

  /**
   * This equality implementation avoid to have to create a Java String before comparing,
   * preventing to lose its caching work.
   */
  public boolean equals(CharSequence other) {
    // Compares char by char through charAt, which reuses the sequential cache, instead of building
    // a String.
    int l = length();
    if(l != other.length()) {
      return false;
    }
    else {
      for(int i=0; i<l; i++) {
        char tc = charAt(i);
        char oc = other.charAt(i);
        if(tc != oc) {
          return false;
        }
      }
      return true;
    }
  }

  public String state() {
    StringBuilder sb = new StringBuilder();
    sb.append("UTF8CharSequence[");
    sb.append("bytes: ").append(end-init);
    // len may still be -1 here if length() was never called.
    sb.append(", len: ").append(len);
    sb.append(", cc: ").append(cc);
    sb.append(", cci: ").append(cci);
    sb.append(", off: ").append(off);
    sb.append(", ccs: ").append(ccs);
    sb.append(", bytes: ").append(CollectionTrait.toString(bs, init, end-init));
    sb.append(", chars:");
    String str = toString();
    for(int i=0; i<str.length(); i++) {
      sb.append(' ').append((int) str.charAt(i));
    }
    sb.append("]");
    return sb.toString();
  }

  /* ----------------------------------------------------------------
   * Helper methods
   * ---------------------------------------------------------------- */

  protected static void illegalRange(int init, int end, int len) {
    throw new IndexOutOfBoundsException("Illegal range [" + init + ","+ end + ") for a CharSequence of length " + len);
  }

  protected static void splittingCodePoint(String what, int index) {
    throw new IllegalArgumentException("Illegal index " + index + " for the " + what + " of a range: it will split a surrogate pair");
  }

}
