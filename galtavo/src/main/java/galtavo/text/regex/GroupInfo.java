package galtavo.text.regex;

import java.util.HashMap;
import java.util.Map;

import galtavo.util.CollectionTrait;

/**
 * States any regex group holding information.
 */
public interface GroupInfo {

  /**
   * Returned by groupPosition when no group has the given name.
   */
  public static final int NOGROUP = -1;

  /** Obtains how many groups the regex to which this group info refers to has. */
  int groupCount();

  /** Obtains the name of the group identified by the given id. */
  String groupName(int k);

  /** Obtains the position of the capture group identified by the given name. */
  int groupPosition(String name);

  /**
   * A {@link GroupInfo} mapping group identifiers and names in both directions.
   */
  public static class Mapped implements GroupInfo {

    protected final String[] i2n;
    protected final Map<String, Integer> n2i;

    /**
     * Constructs a mapping from the names within the given array.
     */
    public Mapped(String[] i2n) { this(i2n, inverse(i2n)); }

    /**
     * Constructs a mapping to the positions within the given map.
     */
    public Mapped(Map<String, Integer> n2i) { this(inverse(n2i), n2i); }

    /**
     * Constructs a mapping from the names within the given array to the given positions.<br>
     * Notice the given map should agree with the given array.
     */
    public Mapped(String[] i2n, Map<String, Integer> n2i) {
      this.i2n = i2n;
      this.n2i = n2i;
    }

    @Override
    public int groupCount() {
      // The array length, so unnamed slots count too. For example, the map {a=1, b=3} gives 4.
      return i2n.length;
    }

    @Override
    public String groupName(int i) {
      // An index outside the array gives null instead of throwing.
      return 0 <= i && i < i2n.length ? i2n[i] : null;
    }

    @Override
    public int groupPosition(String name) {
      Integer idx = n2i.get(name);
      return idx == null ? NOGROUP : idx;
    }

    @Override
    public String toString() {
      return "GroupInfo[" + n2i + "]";
    }

    /** Creates the inverse map this array defines. */
    protected static Map<String, Integer> inverse(String[] i2n) {
      HashMap<String, Integer> n2i = new HashMap<>();
      // Null slots are skipped. A name that appears twice keeps its last index.
      for (int i = 0; i < i2n.length; i++) if (i2n[i] != null) n2i.put(i2n[i], i);
      return n2i;
    }

    /** Creates the inverse array this map defines. */
    protected static String[] inverse(Map<String, Integer> n2i) {
      Integer max = CollectionTrait.max(n2i.values());
      // A null maximum yields an empty array. Otherwise the array is sized to the highest index
      // plus one.
      String[] i2n = new String[max == null ? 0 : max + 1];
      // Indices must not be negative, or the array store throws ArrayIndexOutOfBoundsException.
      for (Map.Entry<String, Integer> entry : n2i.entrySet()) i2n[entry.getValue()] = entry.getKey();
      return i2n;
    }
  }
}
