package galtavo.text.regex;

import java.util.regex.MatchResult;

/**
 * {@link MatchResult} with named groups.
 */
public interface NamedMatchResult extends MatchResult, GroupInfo {

  /** Gets the named capture by the regex passing by the given group. */
  NamedCapture capture(int group);

  /** Gets the bound of the given group, i.e. the start index of this group. */
  int start(String groupName);

  /** Gets the bound of the given group, i.e. the end index of this group. */
  int end(String groupName);

  /** Gets the captured group by the regex group with the given name. */
  String group(String groupName);

  /** Gets the named capture by the regex passing by the given group name. */
  NamedCapture capture(String groupName);

  /**
   * A class for {@link MatchResult}s with their captures named numerically.
   */
  abstract static class Bridge implements NamedMatchResult {

    /**
     * Used only for names. Positions and texts always come from matchResult().
     */
    protected final Naming names;

    /**
     * Constructs a match result associated to the given naming.
     */
    public Bridge(Naming names) { this.names = names; }

    /** Obtains the match undergoing naming. */
    protected abstract MatchResult matchResult();

    @Override
    public int groupCount() {
      // Taken from the underlying match rather than the naming, so unnamed groups are included.
      return matchResult().groupCount();
    }

    @Override
    public String groupName(int i) {
      // Null for an unnamed group. A negative index throws IllegalArgumentException from Naming.
      return names.get(i);
    }

    @Override
    public int groupPosition(String name) {
      // An unknown name gives -1, the same value as NOGROUP.
      return names.get(name);
    }

    @Override
    public int start() {
      return matchResult().start();
    }

    @Override
    public int start(int group) {
      return matchResult().start(group);
    }

    @Override
    public int start(String groupName) {
      // An unknown name becomes group -1, which MatchResult.start(int) rejects with
      // IndexOutOfBoundsException.
      return start(names.get(groupName));
    }

    @Override
    public int end() {
      return matchResult().end();
    }

    @Override
    public int end(int group) {
      return matchResult().end(group);
    }

    @Override
    public int end(String groupName) {
      return end(names.get(groupName));
    }

    @Override
    public String group() {
      return matchResult().group();
    }

    @Override
    public String group(int group) {
      return matchResult().group(group);
    }

    @Override
    public String group(String groupName) {
      // An unknown name maps to -1, so MatchResult.group(int) throws as well.
      return group(names.get(groupName));
    }

    @Override
    public NamedCapture capture(int group) {
      // The bounds stay absolute, but group() starts at start(), so the cut is shifted by it.
      final int off = start();
      return new NamedCapture.Bundle(group, names.get(group), group(), start(group), end(group)) {
        @Override public String group() { return cs.subSequence(start - off, end - off).toString(); }
      };
    }

    @Override
    public NamedCapture capture(String groupName) {
      return capture(names.get(groupName));
    }
  }

  /**
   * A class for {@link MatchResult}s with their captures named numerically.
   */
  static class BridgeBundle extends Bridge {

    /**
     * Used as given. Passing a Matcher means later finds on it change what this returns.
     */
    protected final MatchResult matchResult;

    /**
     * Constructs a match result associated to the given naming.
     */
    public BridgeBundle(Naming names, MatchResult matchResult) { super(names); this.matchResult = matchResult; }

    @Override
    protected MatchResult matchResult() {
      return matchResult;
    }
  }
}
