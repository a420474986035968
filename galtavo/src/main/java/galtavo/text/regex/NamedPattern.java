package galtavo.text.regex;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Defines a map of names to capture groups.
 */
public class NamedPattern implements GroupInfo {

  /** Support for Java syntax. */
  public static final int JAVA_SYNTAX = 0x1_00_00_00;

  /** Support for Python syntax. */
  public static final int PYTHON_SYNTAX = 0x2_00_00_00;

  /** Support for these supported syntaxes. */
  public static final  int ALL_SYNTAXES = 0x3_00_00_00;

  /** These syntaxes supported by default. */
  public static final  int DEFAULT_SYNTAXES = 0x3_00_00_00;

  /** The internal regular expression. */
  protected final Pattern pattern;

  /** The named regular expression this internal regular expression denames. */
  protected final String nregex;

  /** The numeric naming of this regular expression captures. */
  protected final Naming names;

  /** How many captures this regular expression has. */
  protected final int groups;

  /**
   * Constructs a regex defining names for its captures, the internal regular occurrences and how many groups it has.
   */
  protected NamedPattern(String nregex, Pattern pattern, Naming names, int groups) {
    this.pattern = pattern;
    this.nregex = nregex;
    this.names = names;
    // Counts every capturing group, not only the named ones.
    this.groups = groups;
  }

  /**
   * Parses the given regular expression assuming all the named syntaxes it supports.
   *
   * @see NamedPattern
   */
  public static NamedPattern compile(String nregex) throws PatternSyntaxException {
    // Uses the shared parser with DEFAULT_SYNTAXES.
    return SimpleNamedPatternParser.THE.parse(nregex);
  }

  /**
   * Parses the given regular expression assuming the given named syntaxes it supports.
   *
   * @see NamedPattern
   */
  public static NamedPattern compile(String nregex, int flags) throws PatternSyntaxException {
    // flags may mix Pattern flags and syntax bits. The syntax bits are stripped before compiling,
    // and setting no syntax bit enables both syntaxes.
    return SimpleNamedPatternParser.THE.parse(nregex, flags);
  }

  @Override
  public int groupCount() {
    return groups;
  }

  @Override
  public String groupName(int i) {
    return names.get(i);
  }

  @Override
  public int groupPosition(String name) {
    // Returns -1 for an unknown name.
    return names.get(name);
  }

  /** The pattern derived by this parser. */
  public Pattern pattern() {
    return pattern;
  }

  /** The regular expression parsed by this regex. */
  public String regularExpression() {
    return nregex;
  }

  /**
   * Tells what groups does a given char sequence match with.
   */
  public NamedMatcher matcher(CharSequence input) {
    // Each call wraps a new Matcher over input, so matchers never share state.
    return new NamedMatcher(this, names, pattern.matcher(input));
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof NamedPattern && equals((NamedPattern)other);
  }

  public boolean equals(NamedPattern other) {
    // Only the named source is compared, so patterns from the same text with different flags are
    // equal.
    return other != null && regularExpression().equals(other.regularExpression());
  }

  @Override
  public int hashCode() {
    // Consistent with equals, because both use only the named source.
    return regularExpression().hashCode();
  }

  @Override
  public String toString() {
    return "NamedPattern[named regex: " + nregex + ", pattern: " + pattern + ", groups: " + groups + ", naming: " + names + "]";
  }

  /**
   * An object parsing strings to {@link NamedPattern}.
   */
  public static interface Parser {

    /**
     * Parses the given regular expression assuming all the named syntaxes it supports.
     *
     * @see NamedPattern
     */
    NamedPattern parse(String nregex) throws PatternSyntaxException;

    /**
     * Parses the given regular expression assuming the given named syntaxes it supports.
     *
     * @see NamedPattern
     */
    NamedPattern parse(String nregex, int flags) throws PatternSyntaxException;
  }
}
