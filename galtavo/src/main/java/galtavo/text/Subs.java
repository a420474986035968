package galtavo.text;

import galtavo.text.regex.NamedMatcher;
import galtavo.text.regex.NamedPattern;

/**
 * Utility class that performs the main substitution ops
 *
 */
public class Subs
{

  /**
   * Replaces the first occurrence of the {@code pattern} in {@code text} with an expansion of the
   * {@code temp}.  After {@link galtavo.text.NamedTemplate.Part#expand(StringBuilder,
   * galtavo.text.regex.NamedMatcher, java.lang.String) expansion of the template}, the remaining
   * text is left intact.  See {@link galtavo.text.NamedTemplate#expand(StringBuilder,
   * galtavo.text.regex.NamedMatcher, java.lang.String) NamedTemplate.expand} for details on the
   * expansion process and on {@code def}.
   *
   * @param text The text to replace.
   * @param pattern The user-provided pattern that matches the text.
   * @param temp The template for replacement.
   * @param def The default value to use when a named replacement is not found.
   * @return The replaced text, or null if the pattern is not found.
   */
  public static String subs(String text, NamedPattern pattern, NamedTemplate temp, String def)
  {
    NamedMatcher matcher = pattern.matcher(text);
    // Returns null rather than text when nothing matches, unlike subsAll.
    return (matcher.find() ? subsFound(text, matcher, temp, def) : null);
  }


  /**
   * Replaces the found match by {@code matcher} in {@code text} with an expansion of the
   * {@code temp}.  After {@link galtavo.text.NamedTemplate.Part#expand(StringBuilder,
   * galtavo.text.regex.NamedMatcher, java.lang.String) expansion of the template}, the remaining
   * text is left intact.  See {@link galtavo.text.NamedTemplate#expand(StringBuilder,
   * galtavo.text.regex.NamedMatcher, java.lang.String) NamedTemplate.expand} for details on the
   * expansion process and on {@code def}.
   *
   * @param text The text to replace.
   * @param matcher A matcher against the text that needs replacement.  It is assumed that the
   *     matcher has already had {@code find()} invoked successfully.
   * @param temp The template for replacement.
   * @param def The default value to use when a named replacement is not found.
   */
  public static String subsFound(String text, NamedMatcher matcher, NamedTemplate temp, String def)
  {
    StringBuilder sb = new StringBuilder();
    // Relies on the matcher's current match, so find() must have succeeded first.
    sb.append(text.substring(0, matcher.start()));
    temp.expand(sb, matcher, def);
    sb.append(text.substring(matcher.end()));
    return sb.toString();
  }


  /**
   * Replaces  all the occurrences of {@code pattern} in {@code text} with an expansion of the
   * {@code temp}.  Replacement of the template is performed by sequentially looking for a match of
   * the pattern in the text.  The text after the last match is appended unchanged.  If there is no
   * match, {@code text} itself is returned.
   *
   * @param text The text to replace.
   * @param pattern The user-provided pattern that matches the text.
   * @param temp The template for replacement.
   * @param def The default value to use when a named replacement is not found.
   */
  public static String subsAll(String text, NamedPattern pattern, NamedTemplate temp, String def)
  {
    NamedMatcher matcher = pattern.matcher(text);
    StringBuilder sb = null;
    int last = 0;
    while (matcher.find()) {
      // Built only on the first match, so with no match the same text instance is returned.
      if (null == sb)
        sb = new StringBuilder();
      // Copies the text between the previous match and this one unchanged.
      sb.append(text.substring(last, matcher.start()));
      temp.expand(sb, matcher, def);
      // The next copy starts where this match ended.
      last = matcher.end();
    }
    return (null == sb) ? text : sb.append(text.substring(last)).toString();
  }


  /**
   * Replaces  all the matches of {@code matcher} in {@code text} with an expansion of the
   * {@code temp}.  Replacement of the template is performed by sequentially looking for a match of
   * the matcher in the text.  The text after the last match is appended unchanged.  As the
   * expansion is always performed, a StringBuilder is always created.
   *
   * @param text The text to replace.
   * @param matcher A matcher against the text that needs replacement.  It is assumed that the
   *     matcher has already had {@code find()} invoked successfully.
   * @param temp The template for replacement.
   * @param def The default value to use when a named replacement is not found.
   */
  public static String subsAllFound(String text, NamedMatcher matcher, NamedTemplate temp, String def)
  {
    StringBuilder sb = new StringBuilder();
    int last = 0;
    // A do-while because the caller's find() already located the first match; testing find() first
    // would skip it.
    do {
      sb.append(text.substring(last, matcher.start()));
      temp.expand(sb, matcher, def);
      last = matcher.end();
    } while (matcher.find());
    // Appends the tail after the last match.
    return sb.append(text.substring(last)).toString();
  }
}
