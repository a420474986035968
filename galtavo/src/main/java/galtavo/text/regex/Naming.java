/*
 * Keeps a two-way link between capture group numbers and names: an array indexed by number and a
 * hash map from name to number, both filled by put until freeze makes any later put throw
 * IllegalStateException. Lookups give null or -1 when nothing is stored, and a negative number
 * throws.
 */
package galtavo.text.regex;

import java.util.HashMap;

/**
 * Informs of the names of regex groups.
 */
public class Naming {

  protected boolean frozen = false;
  protected String[] id2name;
  protected final HashMap<String, Integer> name2id;

  public Naming() {
    id2name = new String[2];
    name2id = new HashMap<>();
  }

  public boolean contains(String name) {
    return name2id.containsKey(name);
  }

  public String get(int i) {
    if (i < 0) throw new IllegalArgumentException("Negative index " + i);
    return i < id2name.length ? id2name[i] : null;
  }

  public int get(String name) {
    Integer idx = name2id.get(name);
    return idx == null ? -1 : idx;
  }

  public Naming put(int n, String name) {
    checkMutable();
    if (name != null) {
      ensure(n);
      id2name[n] = name;
      name2id.put(name, n);
    }
    return this;
  }

  public Naming freeze() {
    frozen = true;
    return this;
  }

  protected void checkMutable() {
    if (frozen) throw new IllegalStateException("This naming has been frozen: no more modifications allowed");
  }

  protected void ensure(int n) {
    if (id2name.length <= n) growTo(n + 1);
  }

  /**
   * Doubles the array, or grows it to exactly n when doubling falls short; for example length 2
   * and n 9 give 9, while n 3 gives 4.
   */
  protected void growTo(int n) {
    int m = Math.max(n, 2 * id2name.length);
    String[] i2n = new String[m];
    System.arraycopy(id2name, 0, i2n, 0, id2name.length);
    id2name = i2n;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Naming && equals((Naming)other);
  }

  /**
   * Equality and hashing look only at the name-to-number map, not at the array.
   */
  public boolean equals(Naming other) {
    return other != null && name2id.equals(other.name2id);
  }

  @Override
  public int hashCode() {
    return name2id.hashCode();
  }

  @Override
  public String toString() {
    return "Naming[" + name2id + "]";
  }
}
