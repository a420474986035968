/*
 * Set of primitive ints stored by open addressing in a single int array, where an empty slot i is
 * marked by holding i+1. The array carries one extra last slot that is never filled and keeps its
 * marker, so linear probing wraps to 0 instead of running past the end. add grows the store when
 * size reaches maxSize, resizeTo rebuilds the array and reinserts the values, and minimize shrinks
 * it to fit.
 */
package galtavo.util;

import java.util.Iterator;

import galtavo.lang.MemUsage;

public class ModIntSet
  implements Iterable<Integer>
{

  public static final double DEFAULT_LOAD_FACTOR = 0.75;

  /**
   * Invariant:
   *   values.length >= 1
   *   values[values.length-1] = values.length
   */
  protected final double loadFactor;
  protected final int initialCapacity;
  protected final int maxCapacity;
  protected int size;
  protected int maxSize;
  protected int[] values;

  public ModIntSet(int capacityAt){
    this(capacityAt,DEFAULT_LOAD_FACTOR);
  }

  public ModIntSet(int capacityAt,double loadFactor){
    if(loadFactor <= 0.0 || 1.0 <= loadFactor){
      illegalLoadFactor(loadFactor);
    }
    // Upper bound for maxSize, about (Integer.MAX_VALUE-1)*loadFactor, so that maxcap/loadFactor,
    // the store length before the extra slot, stays within int range.
    int maxcap = (int)((double)(Integer.MAX_VALUE-1) * loadFactor);
    if(capacityAt <= 0 || maxcap < capacityAt){
      illegalInitialCapacity(capacityAt,maxcap);
    }
    this.loadFactor = loadFactor;
    this.initialCapacity = capacityAt;
    this.maxCapacity = maxcap;
    this.size = 0;
    this.maxSize = capacityAt;
    this.values = newStore(capacityAt);
  }

  protected static void illegalInitialCapacity(int n,int maxcap){
    throw new IllegalArgumentException(
      "Illegal initial capacity `"+n+"'"
      +": it should be an integer in the range (0,"+maxcap+"]");
  }

  protected static void illegalLoadFactor(double n){
    throw new IllegalArgumentException(
      "Illegal load factor `"+n+"'"
      +": it should be a real in the range (0,1)");
  }

  protected void overflow(){
    throw new IllegalStateException(
      "Cannot add more elements"
      +"; current size "+size+" is at the maximum capacity "+maxCapacity
      +" for the current load factor "+loadFactor
    );
  }

  /**
   * One double, four ints and one reference, matching the declared fields, plus the array.
   */
  public MemUsage memUsage(){
    return MemUsage.object()
      .incDouble(1)
      .incInt(4)
      .incRef(1)
      .inc(values);
  }

  public boolean isEmpty(){
    return size == 0;
  }

  public int size(){
    return size;
  }

  public boolean contains(int e){
    int i = locate(e);
    return values[i] == e;
  }

  public boolean add(int e){
    int i = locate(e);
    if(values[i] == e) return false;
    if(size == maxSize){
      grow();
      i = locate(e);
    }
    values[i] = e;
    ++size;
    return true;
  }

  public Iterator<Integer> iterator(){
    return new FwdIt(this);
  }

  @Override
  public String toString(){
    StringBuilder sb = new StringBuilder();
    sb.append('{');
    String sep = "";
    for(int i = 0;i < values.length-1;++i){
      int v = values[i];
      if(v != i+1){
        sb.append(sep).append(v);
        sep = ",";
      }
    }
    sb.append('}');
    return sb.toString();
  }

  public String info(){
    return "ModIntSet["
      +"load factor: "+loadFactor
      +", initial capacity: "+initialCapacity
      +", max capacity: "+maxCapacity
      +", size: "+size
      +", maxSize: "+maxSize
      +", store size: "+values.length
      +"]";
  }

  protected int locate(int e){
    // The home slot is |e mod length|, and a home slot equal to the last index is moved to 0. E.g.
    // length 23 and e = -5 gives slot 5.
    int i = Math.abs(e % values.length);
    if(i+1 == values.length) i = 0;
    while(true){
      if(values[i] == e || values[i] == i+1){
        if(values[i] == e || i+1 < values.length){
          break;
        }else{
          /**
           * Never use the last slot; wrap around to keep the invariant:
           *   values[values.length-1] = values.length
           */
          i = 0;
          continue;
        }
      }
      ++i;
    }

    return i;
  }

  protected void grow(){
    /**
     * TODO: Study grow strategies
     */
    int newMaxSize = 2*Math.min(maxSize,maxCapacity/2);
    if(newMaxSize == maxSize){
      overflow();
    }
    resizeTo(newMaxSize);
  }

  public void minimize(){
    if(size == maxSize) return;
    // Rebuilds with maxSize equal to size, but at least 1 so an empty set still gets a usable
    // slot.
    resizeTo(Math.max(size,1));
  }

  protected void resizeTo(int newMaxSize){
    int[] oldValues = values;
    maxSize = newMaxSize;
    values = newStore(newMaxSize);
    refill(oldValues);        
  }

  protected void refill(int[] oldValues){
    // Skips the last slot and empty markers; the values come from the set, so they are distinct
    // and need no membership check.
    for(int i = 0;i < oldValues.length-1;++i){
      int v = oldValues[i];
      if(v != i+1){
        values[locate(v)] = v;
      }
    }
  }

  protected int[] newStore(int capacity){
    // Slots for capacity values at the load factor plus the reserved last slot: capacity 16 at
    // 0.75 gives ceil(21.33)+1 = 23.
    int l = (int)Math.ceil(capacity/loadFactor) + 1;
    int[] vs = new int[l];
    for(int i = 0;i < l;++i){
      vs[i] = i+1;
    }
    return vs;
  }

  public static class FwdIt
    implements Iterator<Integer>
  {

    protected final ModIntSet set;
    protected final int[] values;
    protected int next;

    public FwdIt(ModIntSet set){
      this.set = set;
      // Keeps the array seen at creation; if a later add grows the set, this iterator keeps
      // walking the old array.
      this.values = set.values;
      this.next = 0;
    }

    public boolean hasNext(){
      nextDefined();
      return next < values.length;
    }

    public Integer next(){
      nextDefined();
      if(next < values.length){
        int v = values[next];
        ++next;
        return v;
      }else{
        return Iterators.endReached();
      }
    }

    protected void nextDefined(){
      // Skips empty markers; the last slot always holds its marker and is never returned.
      while(next < values.length && (values[next] == next+1)){
        ++next;
      }
    }

    public void remove(){
      Iterators.removeNotSupported("ModIntSet iterators");
    }

    @Override
    public String toString(){
      return "Iterator[of: "+set+"]";
    }

  } /* class FwdIt */

} /* class ModIntSet */
