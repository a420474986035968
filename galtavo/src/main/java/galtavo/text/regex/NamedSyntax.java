package galtavo.text.regex;

/**
 * Defines which named syntaxes are going to be supported.
 */
public class NamedSyntax {

  /** Support for Java syntax. */
  public static final int JAVA_SYNTAX = 1 << 24;

  /** Support for Python syntax. */
  public static final int PYTHON_SYNTAX = 2 << 24;

  /** Support for these supported syntaxes. */
  public static final int ALL_SYNTAXES = 3 << 24;

  /** These syntaxes supported by default. */
  public static final int DEFAULT_SYNTAXES = 3 << 24;

  /** Checks if the given flags enable the syntax of the given mask, all syntaxes being enabled when none is set. */
  public static boolean has(int flags, int mask) {
    // With no syntax bit set, every syntax is enabled. For example, Pattern.CASE_INSENSITIVE alone
    // enables both Java and Python forms.
    return (flags & ALL_SYNTAXES) == 0 || (flags & mask) != 0;
  }

  /** Removes the named syntax flags from the given flags. */
  public static int without(int flags) {
    // Clears bits 24 and 25 so that the rest can be passed to Pattern.compile.
    return flags & (~ALL_SYNTAXES);
  }
}
