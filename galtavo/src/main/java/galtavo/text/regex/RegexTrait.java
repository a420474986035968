package galtavo.text.regex;

/**
 * Regular expression helpers.
 */
public class RegexTrait {

  /**
   * References of several common regex conditions.
   */
  public static class Of {

    /** Zero or more digits. */
    public static final String DS0 = "\\d*";

    /** One or more digits. */
    public static final String DS1 = "\\d+";

    /** Unsigned integer. */
    public static final String UINT = DS1;

    /** Optionally signed integer. */
    public static final String INT = "[+-]?" + DS1;

    /** Exponent part. */
    public static final String EXP = "(?:[eE]" + INT + ")";

    /** Positive decimal type. */
    public static final String UPUREFLOAT = "\\d+(?:\\.\\d*(?:[eE][+-]?\\d+)?|(?:[eE][+-]?\\d+))|\\.\\d+(?:[eE][+-]?\\d+)?";

    /** Signed decimal type. */
    public static final String PUREFLOAT = "[+-]?(?:" + UPUREFLOAT + ")";

    /** Positive decimal type. */
    public static final String UFLOAT = "\\d+(?:\\.\\d*)?(?:[eE][+-]?\\d+)?|\\.\\d+(?:[eE][+-]?\\d+)?";

    /** Signed decimal type. */
    public static final String FLOAT = "[+-]?(?:" + UFLOAT + ")";

  }

  /**
   * The regex formed by one or more occurrences of the given string.
   */
  public static String suffix1OrMore(String suf) {
    StringBuilder sb = new StringBuilder();
    suffix1OrMore(sb, suf);
    return sb.toString();
  }

  /** The regex formed by one or more occurrences of {@code suf} will be appended to a builder. */
  public static void suffix1OrMore(StringBuilder sb, String suf) {
    // An empty suf makes charAt(0) throw StringIndexOutOfBoundsException.
    int l = suf.length();
    sb.append(suf.charAt(0));
    // Characters are appended unescaped, so regex metacharacters keep their meaning. For example,
    // "abc" gives "a(?:b(?:c)?)?".
    for (int i = 1; i < l; i++) sb.append("(?:").append(suf.charAt(i));
    for (int i = 1; i < l; i++) sb.append(")?");
  }
}
