package galtavo.lang;

import java.util.Collection;

import galtavo.util.CollectionFactory;

/**
 * A singleton providing methods on java.lang.String.
 * 
 */
public class StringTrait {

  /* ----------------------------------------------------------------
   * is empty
   * ---------------------------------------------------------------- */

  /** @return true if the string is null or has a length = 0. */
  public static boolean isEmpty(String str) {
    return str == null || str.isEmpty();
  }

  /** CharSequence version of <b>isEmpty</b>. */
  public static boolean isEmpty(CharSequence str) {
    return str == null || str.length() == 0;
  }

  /* ----------------------------------------------------------------
   * Length
   * ---------------------------------------------------------------- */

  /** @return 0 if null, else the result of String.length(). */
  public static int length(String str) {
    return str == null ? 0 : str.length();
  }

  /** CharSequence version of <b>length</b>. */
  public static int length(CharSequence str) {
    return str == null ? 0 : str.length();
  }

  /* ----------------------------------------------------------------
   * Substring
   * ---------------------------------------------------------------- */

  /** @return the `n` characters from the string beginning. */
  public static String prefix(String str, int n) {
    // A null str throws NullPointerException; an n beyond the length gives the whole string, and a
    // negative n throws.
    return str.substring(0, Math.min(str.length(), n));
  }

  /** @return the `n` characters from the string end tail. */
  public static String suffix(String str, int n) {
    int l = str.length();
    int m = Math.min(l, n);
    // For "hello" and n=3, m is 3 and the result is "llo"; an n beyond the length gives the whole
    // string.
    return str.substring(l-m, l);
  }

  /** @return the string without its `n` first characters. */
  public static String dropPrefix(String str, int n) {
    int l = str.length();
    int m = Math.min(l, n);
    // For "hello" and n=2 the result is "llo"; an n beyond the length gives "".
    return str.substring(m, l);
  }

  /** @return the string without its `n` last characters. */
  public static String dropSuffix(String str, int n) {
    // Clamped at 0, so an n beyond the length gives ""; for "hello" and n=2 the result is "hel".
    int m = Math.max(0, str.length()-n);
    return str.substring(0, m);
  }

  /* ----------------------------------------------------------------
   * Trim
   * ---------------------------------------------------------------- */

  /** @return the trimmed input if non null, null otherwise. */
  public static String trim(String str) {
    return str == null ? null : str.trim();
  }

  /* ----------------------------------------------------------------
   * Padding
   * ---------------------------------------------------------------- */

  /** Add spaces before the string until the given total length. */
  public static String fillLeft(String str,
                                int len) {
    return fillLeft(str, len, " ");
  }

  /** Add pad before the string until the given total length. */
  public static String fillLeft(String str,
                                int len,
                                String pad) {
    // Only whole copies of pad are added, so the result can fall short of len: "ab", 7, "xy" gives
    // "xyxyab" (6 chars). A str already len long or more comes back unchanged; an empty pad
    // divides by zero.
    return repeat(pad, (len-str.length())/pad.length()) + str;
  }
  
  /** Add spaces after the string until the given total length. */
  public static String fillRight(String str,
                                 int len) {
    return fillRight(str, len, " ");
  }

  /** Add pad after the string until the given total length. */
  public static String fillRight(String str,
                                 int len,
                                 String pad) {
    // Same rule as fillLeft: only whole copies of pad, and nothing is added when str is already
    // long enough.
    return str + repeat(pad, (len-str.length())/pad.length());
  }

  /* ----------------------------------------------------------------
   * Repeat
   * ---------------------------------------------------------------- */

  /** Repeat the same string in itself `n` times. */
  public static String repeat(String str, int n) {
    // A zero or negative count gives "" rather than an exception.
    if(n<=0) {
      return "";
    }
    StringBuilder sb = new StringBuilder(str.length()*n);
    for(int i=0; i<n; i++) {
      sb.append(str);
    }
    return sb.toString();
  }

  /* ----------------------------------------------------------------
   * Join
   * ---------------------------------------------------------------- */

  /** @see StringTrait#join(String, Iterable). */
  public static String join(Iterable<?> xs) {
    StringBuilder sb = new StringBuilder();
    for(Object x : xs) {
      // StringBuilder.append writes null elements as "null".
      sb.append(x);
    }
    return sb.toString();
  }

  /**
   * Append values contained in an Iterable<?> to a String, by separating them with the given
   * separator.
   */
  public static String join(String sep,
                            Iterable<?> xs) {
    StringBuilder sb = new StringBuilder();
    String s = "";
    for(Object x : xs) {
      // The separator goes before every element but the first, so one element gives no separator
      // and none gives "".
      sb.append(s).append(x);
      s = sep;
    }
    return sb.toString();
  }

  /** @see StringTrait#join(String, Object[]). */
  public static String join(Object[] xs) {
    StringBuilder sb = new StringBuilder();
    for(Object x : xs) {
      sb.append(x);
    }
    return sb.toString();
  }

  /**
   * Append values contained in an Object[] to a String, by separating them with the given
   * separator.
   */
  public static String join(String sep,
                            Object[] xs) {
    StringBuilder sb = new StringBuilder();
    String s = "";
    for(Object x : xs) {
      sb.append(s).append(x);
      s = sep;
    }
    return sb.toString();
  }

  /** @return The String corresponding to a given object. null if the object is null. */
  public static String knof(Object x) {
    return x == null ? null : String.valueOf(x);
  }
  
  /** @return an array of String corresponding to an array of other objects. */
  public static String[] of(Object[] xs) {
    if(xs == null) {
      return null;
    }
    else {
      String[] ss = new String[xs.length];
      for(int i=0; i<xs.length; i++) {
        // String.valueOf turns null elements into "null", unlike knof, which keeps them null.
        ss[i] = String.valueOf(xs[i]);
      }
      return ss;
    }
  }
  
  /** @return an array of String corresponding to an array of other objects. Handles null. */
  public static String[] knof(Object[] xs) {
    if(xs == null) {
      return null;
    }
    else {
      String[] ss = new String[xs.length];
      for(int i=0; i<xs.length; i++) {
        ss[i] = knof(xs[i]);
      }
      return ss;
    }
  }
  
  /** @see StringTrait#knof(CollectionFactory, Collection). */
  public static Collection<String> knof(Collection<?> xs) {
    return knof(CollectionFactory.ARRAY_LIST, xs);
  }
  
  /** @return a collection of String corresponding to a collection of other objects. */
  public static Collection<String> knof(CollectionFactory fact, Collection<?> xs) {
    if(xs == null) {
      return null;
    }
    else {
      // The target collection comes from fact, given the input size, so its kind decides order and
      // duplicate handling.
      Collection<String> ss = fact.empty(xs.size());
      for(Object x : xs) {
        ss.add(knof(x));
      }
      return ss;
    }
  }

}
