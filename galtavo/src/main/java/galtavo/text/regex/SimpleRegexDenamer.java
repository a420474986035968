/*
 * Rewrites a regex with named groups into plain numbered java.util.regex syntax in one
 * left-to-right pass. denamed copies characters into a builder, turning each named capture into a
 * bare '(' and each named back reference into a numeric one through namedCapture and
 * namedReference, both of which read the name with locateName. Text inside \Q...\E and inside
 * bracket classes is copied as is. The field pos, reset at each denamed call, counts capture
 * groups across those calls, so one instance cannot serve two calls at once.
 */
package galtavo.text.regex;

import java.util.regex.PatternSyntaxException;

/**
 * A default {@link RegexDenamer} to transform any regular expression as per the specified syntaxes.
 */
public class SimpleRegexDenamer implements RegexDenamer {

  protected int flags;
  protected boolean throwOnIllegal;
  protected int pos;

  public SimpleRegexDenamer() {
    this.flags = 0;
    this.throwOnIllegal = false;
    this.pos = 0;
  }

  @Override
  public SimpleRegexDenamer flags(int flags) {
    this.flags = flags;
    return this;
  }

  @Override
  public SimpleRegexDenamer throwOnIllegal(boolean enable) {
    throwOnIllegal = enable;
    return this;
  }

  @Override
  public DenamedRegex denamed(String nregex) throws PatternSyntaxException {
    boolean jasyn = NamedSyntax.has(flags, NamedSyntax.JAVA_SYNTAX);
    boolean pysyn = NamedSyntax.has(flags, NamedSyntax.PYTHON_SYNTAX);
    StringBuilder regex = new StringBuilder();
    int l = nregex.length();
    Naming names = new Naming();
    pos = 0;
    boolean quoting = false;
    // Nesting depth of bracket character classes. Inside them '(' is a literal character.
    int depth = 0;
    for (int i = 0; i < l;) {
      char c = nregex.charAt(i++);
      if (quoting) {
        if (c == '\\' && i < l && nregex.charAt(i) == 'E') {
          regex.append("\\E");
          quoting = false;
          i++;
        } else regex.append(c);
      } else if (c == '\\' && i < l) {
        c = nregex.charAt(i++);
        if (jasyn && c == 'k' && i < l) {
          c = nregex.charAt(i++);
          // i - 3 points at the backslash, so a badly formed or unclosed name is copied back as
          // written.
          if (c == '<') i = namedReference(nregex, i - 3, i, '>', regex, names);
          else regex.append("\\k").append(c);
        } else {
          if (c == 'Q') quoting = true;
          regex.append('\\').append(c);
        }
      } else if (c == '[') {
        regex.append(c);
        depth++;
        // A ']' right after "[" or "[^" is a literal member of the class.
        if (i < l && nregex.charAt(i) == '^') regex.append(nregex.charAt(i++));
        if (i < l && nregex.charAt(i) == ']') regex.append(nregex.charAt(i++));
      } else if (c == ']' && depth > 0) {
        regex.append(c);
        depth--;
      } else if (c == '(' && i < l && depth == 0) {
        c = nregex.charAt(i++);
        if (c == '?' && i != l) {
          c = nregex.charAt(i++);
          // Lookbehinds such as (?<= or (?<! also reach namedCapture; their name check fails, so
          // they are copied unchanged and not counted.
          if (jasyn && c == '<') i = namedCapture(nregex, i - 3, i, regex, names);
          else if (pysyn && c == 'P' && i < l) {
            // Python syntax: (?P<name> is a capture and (?P=name) a reference; anything else after
            // (?P throws only when throwOnIllegal is set and is otherwise copied as written.
            c = nregex.charAt(i++);
            if (c == '<') i = namedCapture(nregex, i - 4, i, regex, names);
            else if (c == '=') i = namedReference(nregex, i - 4, i, ')', regex, names);
            else if (throwOnIllegal) throw new PatternSyntaxException("`(?P' must be followed by `<' o `='", nregex, i - 4);
            else regex.append(nregex, i - 4, i);
          } else regex.append("(?").append(c);
        } else {
          regex.append('(');
          // The character after '(' is scanned again, as it may open a group or an escape.
          i--;
          // Only a '(' not followed by '?' captures, so non-capturing and lookaround groups leave
          // pos unchanged.
          if (c != '?') pos++;
        }
      } else regex.append(c);
    }
    // Example: (a)(?<n>b)\k<n> yields (a)(b)\2, with n named 2 and a group count of 2.
    return new DenamedRegex(regex.toString(), names.freeze(), pos);
  }

  /**
   * Gives the name the next group number; a repeated name throws at the group's '(' index. Without
   * a valid name closed by '>', the opener is copied and scanning resumes at the name start.
   */
  protected int namedCapture(String nregex, int cinit, int ninit, StringBuilder regex, Naming names) {
    int end = locateName(nregex, ninit, '>');
    if (end == -1) {
      regex.append(nregex, cinit, ninit);
      return ninit;
    }
    String name = nregex.substring(ninit, end - 1);
    if (names.contains(name)) throw new PatternSyntaxException("Repeated name `" + name + "' for a capture", nregex, cinit);
    regex.append('(');
    names.put(++pos, name);
    return end;
  }

  /**
   * Emits a numeric back reference for a name defined further left; a name defined only later, or
   * never, throws. The closer, '>' or ')', is consumed.
   */
  protected int namedReference(String nregex, int cinit, int ninit, char close, StringBuilder regex, Naming names) {
    int end = locateName(nregex, ninit, close);
    if (end == -1) {
      regex.append(nregex, cinit, ninit);
      return ninit;
    }
    String name = nregex.substring(ninit, end - 1);
    if (!names.contains(name)) throw new PatternSyntaxException("Name back reference to a unknown name `" + name + "'", nregex, cinit);
    regex.append('\\').append(names.get(name));
    return end;
  }

  /** Returns the index right after the closer ending the name starting at {@code init}, or -1 if there is none. */
  protected int locateName(String nregex, int init, char closer) {
    // Example: for (?<ab1>x) with init 3, the name ab1 ends at '>' at index 6 and 7 is returned; a
    // leading digit or a missing closer gives -1.
    int end = nregex.length();
    int i = init;
    if (end > i && isNameInit(nregex.charAt(i))) {
      i++;
      for (; i < end && isNameBody(nregex.charAt(i)); i++);
      return i < end && nregex.charAt(i) == closer ? i + 1 : -1;
    }
    return -1;
  }

  protected boolean isNameInit(char c) {
    return 'a' <= c && c <= 'z' || 'A' <= c && c <= 'Z' || c == '_';
  }

  protected boolean isNameBody(char c) {
    return isNameInit(c) || '0' <= c && c <= '9';
  }
}
