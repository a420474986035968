/*
 * Turns a named regex into a NamedPattern: a denamer rewrites names into numbered groups, then
 * Pattern compiles the rewritten text.
 */
package galtavo.text.regex;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A default {@link NamedPattern.Parser} to transform any regular expression as per the specified syntaxes.
 */
public class SimpleNamedPatternParser implements NamedPattern.Parser {
  public static final SimpleNamedPatternParser THE = new SimpleNamedPatternParser();

  @Override
  public NamedPattern parse(String nregex) throws PatternSyntaxException {
    return parse(nregex, NamedSyntax.DEFAULT_SYNTAXES);
  }

  @Override
  public NamedPattern parse(String nregex, int flags) throws PatternSyntaxException {
    // A new denamer per call, since it keeps its group counter in a field.
    DenamedRegex dregex = new SimpleRegexDenamer().flags(flags).denamed(nregex);
    // Pattern.compile rejects unknown flag bits, so the syntax bits are removed first.
    Pattern pat = Pattern.compile(dregex.pattern, NamedSyntax.without(flags));
    return new NamedPattern(nregex, pat, dregex.naming, dregex.groupCount);
  }
}
