package galtavo.text.regex;

/**
 * Provides a regular expression and the naming of its groups.
 */
public class DenamedRegex {

  /** The internal regular expression. */
  public final String pattern;

  /** The numeric naming of this regular expression captures. */
  public final Naming naming;

  /** How many captures this regular expression has. */
  public final int groupCount;

  /**
   * Constructs a mere group formed by values all of them directly accessible.
   */
  public DenamedRegex(String pattern, Naming naming, int groupCount) {
    this.pattern = pattern;
    this.naming = naming;
    // Counts every capturing group, named or unnamed.
    this.groupCount = groupCount;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof DenamedRegex && equals((DenamedRegex)other);
  }

  public boolean equals(DenamedRegex other) {
    // Two values are equal only if the pattern text, the naming and the group count all agree.
    return other != null && pattern.equals(other.pattern) && naming.equals(other.naming) && groupCount == other.groupCount;
  }

  @Override
  public int hashCode() {
    return 31 * pattern.hashCode() + groupCount;
  }

  @Override
  public String toString() {
    return "DenamedRegex[pattern: " + pattern + ", naming: " + naming + ", groups: " + groupCount + "]";
  }
}
