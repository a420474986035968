package galtavo.text;

import java.util.ArrayList;
import java.util.List;

/**
 * A basic parser for the templates
 *
 */
public class SimpleNamedTemplateParser implements NamedTemplate.Parser
{

  /**
   * Java-like template parser.  This parser will handle anonymous and named holes like {@code
   *     \$%d} and {@code \${name}} respectively.
   */
  public static final SimpleNamedTemplateParser JAVA =
      new SimpleNamedTemplateParser('\\', '$', '{', '}', false, 0);


  /**
   * Backreference parser.  This parser implements the typical use of backreferences like {@code
   * \\d} and {@code \\<name>}.
   */
  public static final SimpleNamedTemplateParser BACKREF =
      new SimpleNamedTemplateParser('\\', '\\', '<', '>', true, 0);


  protected final char esc;
  protected final char hole;
  protected final int open;
  protected final int close;
  protected final boolean nameCanBeIndex;
  protected final int maxGroups;


  /**
   * Constructor.  This constructor is equivalent to {@link
   * #SimpleNamedTemplateParser(char, char, int, int, boolean, int)
   * SimpleNamedTemplateParser(esc, hole, -1, -1, false, 0)}.
   *
   * @param esc The escaping character.
   * @param hole The hole character (i.e. the character that dentates the hole).
   */
  public SimpleNamedTemplateParser(char esc, char hole)
  {
    // An open and close of -1 never equal a char, so this parser reads only indexed holes; a hole
    // followed by anything but a digit is an illegal reference.
    this(esc, hole, -1, -1, false, 0);
  }


  /**
   * Constructor.
   *
   * @param esc The escaping character.
   * @param hole The hole character (i.e. the character that dentates the hole).
   * @param open The name-opening character.
   * @param close The name-closing character.
   * @param nameCanBeIndex Whether or not a name for a hole can be described by
   *     a digit.
   *     @param maxGroups Maximum number of groups in a regex pattern.
   */
  public SimpleNamedTemplateParser(
      char esc,
      char hole,
      int open,
      int close,
      boolean nameCanBeIndex,
      int maxGroups)
  {
    this.esc = esc;
    this.hole = hole;
    this.open = open;
    this.close = close;
    this.nameCanBeIndex = nameCanBeIndex;
    this.maxGroups = maxGroups;
  }


  @Override
  public void literal(StringBuilder sb, String literal)
  {
    int l = literal.length();
    for (int i = 0; i < l; i++) {
      char c = literal.charAt(i);
      // Escapes esc and hole characters so parse reads them back as literal text; with JAVA, "$5"
      // is written as "\$5".
      if (c == esc || c == hole)
        sb.append(esc);
      sb.append(c);
    }
  }


  @Override
  public void hole(StringBuilder sb, int index)
  {
    sb.append(hole);
    // When names can be indexes the index is wrapped, so BACKREF writes index 3 as "\<3>", which
    // parseNamedHole reads back as an indexed hole.
    if (nameCanBeIndex)
      sb.append((char) open);
    sb.append(index);
    if (nameCanBeIndex)
      sb.append((char) close);
  }


  @Override
  public void hole(StringBuilder sb, String name)
  {
    sb.append(hole).append((char) open).append(name).append((char) close);
  }


  @Override
  public NamedTemplate parse(String temp)
  {
    int len = temp.length();
    ArrayList<NamedTemplate.Part> parts = new ArrayList<>();

    StringBuilder lit = new StringBuilder();

    for (int i = 0; i < len; ) {
      char c = temp.charAt(i++);
      if (c == esc) {
        if (i >= len) {
          throw new IllegalArgumentException("Template ends with a widow escape (" + esc + ")");
        } else {
          char c1 = temp.charAt(i++);
          // When esc and hole are the same character, as in BACKREF, an escape before a digit or
          // open starts a hole rather than literal text.
          if (c == hole && Character.isDigit(c1)) {
            // i - 1 points back at the digit so parseIndexedHole reads it as the first digit.
            i = parseIndexedHole(parts, lit, temp, i - 1, len);
          } else if (c == hole && c1 == open) {
            i = parseNamedHole(parts, lit, temp, i, len);
          } else {
            // Any other escaped character, including a second escape, is kept as literal text.
            lit.append(c1);
          }
        }
      } else if (c == hole) {
        if (i >= len) {
          throw new IllegalArgumentException("Template ends with a widow reference (" + hole + ")");
        } else {
          char c1 = temp.charAt(i++);
          if (Character.isDigit(c1)) {
            i = parseIndexedHole(parts, lit, temp, i - 1, len);
          } else if (c1 == open) {
            i = parseNamedHole(parts, lit, temp, i, len);
          } else {
            throw new IllegalArgumentException("Illegal reference (" + c + c1 + ")");
          }
        }
      } else {
        lit.append(c);
      }
    }

    // Flushes literal text after the last hole; an empty template yields no parts.
    literal(parts, lit);
    return new NamedTemplate(this, temp, parts);
  }


  protected static void literal(List<NamedTemplate.Part> parts, StringBuilder lit)
  {
    // Pending literal text is flushed before each hole so parts keep template order, and an empty
    // run adds no part.
    if (lit.length() > 0) {
      parts.add(new NamedTemplate.Literal(lit.toString()));
      lit.setLength(0);
    }
  }


  protected int parseIndexedHole(
      List<NamedTemplate.Part> parts,
      StringBuilder lit,
      String temp,
      int i0,
      int len)
  {
    literal(parts, lit);

    // Zero or negative maxGroups means no limit beyond int range.
    int limit = (maxGroups > 0) ? (maxGroups) : Integer.MAX_VALUE;

    int end = i0;
    int v, pos = 0;
    // Digits are taken only while pos * 10 + v stays within limit, which also keeps pos from
    // overflowing: with maxGroups 12 the text "123" gives hole 12 and leaves "3" as literal text.
    while (end < len && (v = Character.digit(temp.charAt(end), 10)) != -1 && v <= limit && pos <= (limit - v) / 10) {
      pos = pos * 10 + v;
      end++;
    }

    if (i0 == end)
      throw new IllegalArgumentException("Bad reference " + temp.charAt(i0));

    parts.add(new NamedTemplate.Hole(pos));

    return end;
  }


  protected int parseNamedHole(
      List<NamedTemplate.Part> parts,
      StringBuilder lit,
      String temp,
      int i0,
      int len)
  {
    literal(parts, lit);

    // The first close after i0 ends the name, so a name cannot contain the close character.
    int end = temp.indexOf((char) close, i0);

    if (end < 0)
      throw new IllegalArgumentException("Template ends within a named reference");

    if (i0 == end)
      throw new IllegalArgumentException("Empty named reference");

    String name = temp.substring(i0, end);

    NamedTemplate.Hole hole = null;
    // A numeric name too large for int or above maxGroups falls back to a named hole with those
    // digits.
    if (nameCanBeIndex && isAllDigits(name)) {
      try {
        int pos = Integer.parseInt(name);
        if (maxGroups <= 0 || pos <= maxGroups)
          hole = new NamedTemplate.Hole(pos);
      } catch (NumberFormatException ignore) {
      }
    }

    if (hole == null)
      hole = new NamedTemplate.Hole(name);

    parts.add(hole);

    // Resumes just after the close character.
    return end + 1;
  }


  protected static boolean isAllDigits(String name)
  {
    int l = name.length();
    for (int i = 0; i < l; i++) {
      if (!Character.isDigit(name.charAt(i)))
        return false;
    }
    return true;
  }
}
