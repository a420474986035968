package galtavo.text.regex;

import java.util.regex.PatternSyntaxException;

/**
 * An object capable of elimninating names from regexes.
 */
public interface RegexDenamer {

  /**
   * Sets the flags telling which named syntaxes are supported.
   *
   * @see DenamedRegex
   */
  RegexDenamer flags(int flags);

  /**
   * Indicates if when finding illegal named syntax occurrences an exception is thrown, or they are kept as standard regular expression syntax literals.
   *
   * @see DenamedRegex
   */
  RegexDenamer throwOnIllegal(boolean enable);

  /**
   * Removes the names from the regex defined by the given regular expression taking into account the specific groups of its named syntax.
   */
  DenamedRegex denamed(String nregex) throws PatternSyntaxException;
}
