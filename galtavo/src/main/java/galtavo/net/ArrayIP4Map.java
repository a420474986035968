package galtavo.net;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import galtavo.lang.ObjectTrait;
import galtavo.util.function.IntIntFunction;

/**
 * An immutable {@link IP4Map} implementation backed by an array. It can be
 * built from any other implementation.
 *
 * @see {@link #from(IP4Map)}
 */
public class ArrayIP4Map<V> extends IP4MapSkeleton<V> {
  /**
   * Total number of addresses covered, summed from the range sizes by from; the constructor stores
   * whatever it is given.
   */
  protected final long size;
  /**
   * Pairs of inclusive bounds: piece k spans xs[2k] to xs[2k+1]. All bounds must be in ascending
   * signed order with no overlaps, because indexOf binary-searches the whole array.
   */
  protected final int[] xs;
  /**
   * vs[k] belongs to the piece starting at xs[2k], so vs.length is half of xs.length.
   */
  protected final V[] vs;

  /**
   * Creates a new instance by directly using a prepared array. Proper handling
   * of extremal values requires some care if you do not use
   * {@link #from(IP4Map)}.
   */
  public ArrayIP4Map(long size, int[] xs, V[] vs) {
    this.size = size;
    this.xs = xs;
    this.vs = vs;
  }

  /**
   * Builds a new instance using an existing map.
   */
  public static <V> ArrayIP4Map<V> from(IP4Map<V> map) {
    // Starts from the source's range count and adds one if a range must be split.
    int n = map.rangeSize();
    int pos = 0;
    // Counts the ranges with a non-negative start, which come first if the source iterates in
    // ascending unsigned order; ranges() and entries() must use the same order.
    for (Range4 rng: map.ranges()) {
      if (rng.firstIP() < 0) break;
      pos++;
      // This range starts non-negative but ends negative, so it crosses from MAX_VALUE to
      // MIN_VALUE and is stored as two pieces.
      if (rng.lastIP() < 0) { n++; break; }
    }
    int xs[] = new int[2*n];
    V[] vs = (V[]) new Object[n];
    int i = n - pos;
    int first=0, last=0;
    Map.Entry<Range4,V> entry = null;
    long count = 0;
    Iterator<Map.Entry<Range4,V>> it = map.entries().iterator();
    while (it.hasNext()) {
      entry = it.next();
      Range4 rng = entry.getKey();
      first = rng.firstIP();
      last = rng.lastIP();
      // Leaves entry holding the first negative-start range so that the final loop stores it.
      if (first < 0) break;
      count += rng.size();
      vs[i] = entry.getValue();
      xs[2*i] = first;
      ++i;
      if (last < 0) {
        // i has already been advanced, so 2*i-1 is this piece's upper slot. The break keeps entry
        // set for the lower half.
        xs[2*i-1] = Integer.MAX_VALUE;
        break;
      }
      xs[2*i-1] = last;
      entry = null;
    }
    i = 0;
    // The other half of the split range, [MIN_VALUE, last], takes slot 0 with the same value; its
    // size was counted only once.
    if (entry != null && first >= 0 && last < 0) {
      vs[i] = entry.getValue();
      xs[2*i] = Integer.MIN_VALUE;
      xs[2*i+1] = last;
      ++i;
      entry = null;
    }
    // Stores the negative-start ranges in order from slot i; entry may already hold the first of
    // them.
    if (entry != null || it.hasNext()) {
      if (entry == null) entry = it.next();
      while (true) {
        Range4 rng = entry.getKey();
        count += rng.size();
        vs[i] = entry.getValue();
        xs[2*i] = rng.firstIP();
        xs[2*i+1] = rng.lastIP();
        ++i;
        if (!it.hasNext()) break;
        entry = it.next();
      }
    }
    return new ArrayIP4Map<>(count, xs, vs);
  }

  /**
   * Counts stored pieces, so a split range counts twice.
   */
  @Override public int rangeSize() { return vs.length; }
  @Override public long ipSize() { return size; }
  @Override public void clear() { immutable("clear"); }

  @Override public V get(int ip) {
    int i = indexOf(ip);
    return i < 0 ? null : vs[i];
  }

  @Override public boolean contains(int ip) {
    return indexOf(ip) >= 0;
  }

  /**
   * Finds the pieces that hold the net's two ends, then walks from one to the other, requiring
   * each next piece to start one past the previous end. The % lets the walk wrap from the last
   * slot to slot 0, where MAX_VALUE+1 overflows to MIN_VALUE, so the two halves of a split range
   * join.
   */
  @Override public boolean containsAll(IP4Range net) {
    int f = indexOf(net.firstIP());
    if (f < 0) return false;
    int l = indexOf(net.lastIP());
    if (l < 0) return false;
    f <<= 1;
    l <<= 1;
    while (f != l) {
      int i = (f+2)%xs.length;
      if (xs[f+1]+1 != xs[i]) return false;
      f = i;
    }
    return true;
  }

  /**
   * Same walk as above, but every piece on it, including the last one, must also hold a value that
   * ObjectTrait.equals matches with value.
   */
  public boolean containsAll(Range4 net, Object value) {
    int f = indexOf(net.firstIP());
    if (f < 0) return false;
    int l = indexOf(net.lastIP());
    if (l < 0) return false;
    f <<= 1;
    l <<= 1;
    while (f != l) {
      if (!ObjectTrait.equals(vs[f>>>1], value)) return false;
      int i = (f+2)%xs.length;
      if (xs[f+1]+1 != xs[i]) return false;
      f = i;
    }
    return ObjectTrait.equals(vs[f>>>1], value);
  }

  /**
   * A hit on either bound gives that piece. Otherwise an odd insertion point lies between a
   * piece's bounds and an even one lies in a gap. For example, with xs {10,20,30,40}, ip 15 gives
   * point 1 and so piece 0, while ip 25 gives point 2 and so -1.
   */
  protected int indexOf(int ip) {
    int i = Arrays.binarySearch(xs, ip);
    if (i < 0) {
      i = -(i+1);
      if ((i & 1) == 0) return -1;
    }
    return i >> 1;
  }

  @Override public V put(IP4Range rng, V value) { immutable("put"); return null; }
  @Override public boolean def(IP4Range rng, V value) { immutable("def"); return false; }
  @Override public V remove(IP4Range rng) { immutable("remove"); return null; }
  @Override public Set<Range4> ranges() { throw new UnsupportedOperationException("TODO"); }
  /**
   * Values in storage order, which is the signed order of the pieces.
   */
  @Override public Collection<V> values() { return Arrays.asList(vs); }
  /**
   * Keys come from each stored pair through IP4Range.of, so a split range shows up as two entries.
   */
  @Override public Set<Map.Entry<Range4,V>> entries() { return entries(IP4Range::of); }

  /**
   * ranger receives each piece's first and last address and builds the key, which lets callers
   * choose the key type.
   */
  public <R> Set<Map.Entry<R,V>> entries(IntIntFunction<? extends R> ranger) {
    return new EntrySet<>(ranger);
  }

  @Override public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("ArrayIP4Map[");
    for (int i=0; i<vs.length; ++i) {
      if (i > 0) sb.append(", ");
      IP4.toString(sb, xs[2*i]);
      sb.append('-');
      IP4.toString(sb, xs[2*i+1]);
      sb.append("->");
      sb.append(vs[i]);
    }
    return sb.append(']').toString();
  }

  protected static void immutable(String method) {
    throw new UnsupportedOperationException(
        "Cannot perform "+method+": "+ArrayIP4Map.class.getName()+
            " instances are immutable");
  }

  public class EntrySet<R> extends AbstractSet<Map.Entry<R,V>>
                        implements Set<Map.Entry<R,V>> {
    protected final IntIntFunction<? extends R> ranger;

    public EntrySet(IntIntFunction<? extends R> ranger) {
      this.ranger = ranger;
    }

    @Override public int size() { return ArrayIP4Map.this.rangeSize(); }

    /**
     * Matches only a Range4 key whose whole span is covered by contiguous pieces that all map to
     * the entry's value.
     */
    @Override public boolean contains(Object o) {
      if (!(o instanceof Map.Entry)) return false;
      Map.Entry e = (Map.Entry) o;
      Object key = e.getKey();
      if (!(key instanceof Range4)) return false;
      Range4 rng = (Range4) key;
      return ArrayIP4Map.this.containsAll(rng, e.getValue());
    }

    @Override public Iterator<Map.Entry<R,V>> iterator() {
      return new EntryIterator<>(ranger);
    }

    @Override public boolean add(Map.Entry<R,V> e) {
      immutable("EntrySet.add");
      return false;
    }

    @Override public boolean remove(Object o) {
      immutable("EntrySet.remove");
      return false;
    }

    @Override public void clear() { immutable("EntrySet.clear"); }
  }

  public class EntryIterator<R> implements Iterator<Map.Entry<R,V>> {
    protected final IntIntFunction<? extends R> ranger;
    protected int i;

    public EntryIterator(IntIntFunction<? extends R> ranger) {
      this.ranger = ranger;
      i = 0;
    }

    @Override public boolean hasNext() { return i < ArrayIP4Map.this.vs.length; }

    /**
     * Each call advances i and builds a new entry from piece j.
     */
    @Override public Map.Entry<R,V> next() {
      int j = i++;
      return new AbstractMap.SimpleEntry<>(
          ranger.apply(ArrayIP4Map.this.xs[2*j], ArrayIP4Map.this.xs[2*j+1]),
          ArrayIP4Map.this.vs[j]);
    }

    @Override public void remove() {
      immutable("EntryIterator.remove");
    }
  }

}
