package galtavo.text.regex;

/**
 * A captured regex group.
 */
public interface NamedCapture {

  /** Gets the group position. */
  int position();

  /** Gets the group name. */
  String name();

  /** Gets the bound of this group, i.e. the start index of this group. */
  int start();

  /** Gets the bound of this group, i.e. the end index of this group. */
  int end();

  /** Gets the captured group by this regex group. */
  String group();

  /**
   * A {@link NamedCapture} specifying every single group property.
   */
  public static class Bundle implements NamedCapture {

    protected final int position;
    protected final String name;
    /**
     * The source sequence is kept and the text is cut from it on demand. start is inclusive and
     * end is exclusive.
     */
    protected final CharSequence cs;
    protected final int start;
    protected final int end;

    /**
     * Constructs a mere group formed by values all of them directly accessible.
     */
    public Bundle(int position, String name, CharSequence cs, int start, int end) {
      this.position = position;
      this.name = name;
      this.cs = cs;
      this.start = start;
      this.end = end;
    }

    @Override
    public int position() {
      return position;
    }

    @Override
    public String name() {
      return name;
    }

    @Override
    public int start() {
      return start;
    }

    @Override
    public int end() {
      return end;
    }

    @Override
    public String group() {
      // start and end index into cs, so a bound of -1 or one past cs makes subSequence throw
      // IndexOutOfBoundsException.
      return cs.subSequence(start, end).toString();
    }

    @Override
    public String toString() {
      // Calls group(), so it can throw in the same cases.
      return "NamedCapture[position: " + position + ", name: " + name + ", range: [" + start + "," + end
          + "), capture: " + group() + "]";
    }
  }
}
