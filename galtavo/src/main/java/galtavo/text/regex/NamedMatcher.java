package galtavo.text.regex;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

/**
 * A {@link Matcher} whose groups can also be reached by name. It is itself the result of its
 * current match.
 */
public class NamedMatcher extends NamedMatchResult.Bridge {

  /** The pattern this matcher comes from. */
  protected final NamedPattern pattern;

  /** The matcher on the denamed pattern. */
  protected final Matcher matcher;

  /**
   * Constructs a matcher of the given pattern, naming its groups with the given naming.
   */
  public NamedMatcher(NamedPattern pattern, Naming names, Matcher matcher) {
    super(names);
    this.pattern = pattern;
    this.matcher = matcher;
  }

  @Override
  protected MatchResult matchResult() {
    return matcher;
  }

  /** Looks for the next match, as {@link Matcher#find()}. */
  public boolean find() {
    return matcher.find();
  }
}
