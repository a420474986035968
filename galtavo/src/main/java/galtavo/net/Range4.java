/*
 * Describes a contiguous range of IPv4 addresses held as int values, adding int-based bounds,
 * containment and comparison to the generic DiscreteRange contract. Each generic method checks
 * whether the other range is also a Range4. If it is, the method works on the int bounds through
 * IP4.cmp; otherwise it falls back to the matching Default helper. The nested Trait offers
 * searches over lists of ranges. The two shared comparators order ranges by last address, or by
 * width and then first address.
 */
package galtavo.net;

import java.util.Comparator;
import java.util.List;

import galtavo.lang.Comparisons;
import galtavo.util.range.DiscreteRange;

public interface Range4 extends DiscreteRange<IP4>
{
  int  firstIP();
  int  lastIP ();

  double rwidth();
  long   size();

  boolean isFull();
  IP4Range asRange();
  boolean isNet();
  Net4 asNet();
  
  boolean contains(int ip);
  boolean contains(int first,int last);

  /**
   * True when rng's whole span from firstIP to lastIP lies inside this range, as decided by the
   * two-argument contains.
   */
  default boolean contains(Range4 rng)
  { return contains(rng.firstIP(),rng.lastIP()); }

  default int ffcmp(Range4 rng)
  { return IP4.cmp(firstIP(),rng.firstIP()); }

  default int flcmp(Range4 rng)
  { return IP4.cmp(firstIP(),rng.lastIP()); }

  default int lfcmp(Range4 rng)
  { return IP4.cmp(lastIP(),rng.firstIP()); }

  default int llcmp(Range4 rng)
  { return IP4.cmp(lastIP(),rng.lastIP()); }

  default IP4Range first(int  first) { return extremes(first,lastIP()); }
  default IP4Range last (int  last ) { return extremes(firstIP(),last); }
  default IP4Range extremes(int first,int last)
  { return new IP4Range(first,last); }

  default Range4 below(Range4 above)
  { return extremes(firstIP(),IP4.pred(above.firstIP())); }
  /**
   * Mirror of below: the result starts at IP4.succ of below's last address and keeps this range's
   * last address.
   */
  default Range4 above(Range4 below)
  { return extremes(IP4.succ(below.lastIP()),lastIP()); }

  @Override default IP4 first() { return IP4.of(firstIP()); }
  @Override default IP4 last() { return IP4.of(lastIP()); }

  @Override default IP4Range extremes(IP4 first,IP4 last)
  { return extremes(first.getIP(),last.getIP()); }

  /**
   * A range counts as empty when IP4.gt finds its first address greater than its last.
   */
  @Override default boolean isEmpty()
  { return IP4.gt(firstIP(),lastIP()); }

  @Override default boolean contains(IP4 ip) 
  { return contains(ip.getIP()); }

  @Override default boolean contains(DiscreteRange<IP4> rng)
  {
    // Non-Range4 ranges are unwrapped to int bounds through first() and last() before the check.
    return
      rng instanceof Range4
      ? contains((Range4)rng)
      : contains(rng.first().getIP(),rng.last().getIP());
  }

  @Override default int ffcmp(DiscreteRange<IP4> rng)
  {
    return
      rng instanceof Range4
      ? ffcmp((Range4)rng)
      : Default.ffcmp(this,rng);
  }

  @Override default int flcmp(DiscreteRange<IP4> rng)
  {
    return
      rng instanceof Range4
      ? flcmp((Range4)rng)
      : Default.flcmp(this,rng);
  }

  @Override default int lfcmp(DiscreteRange<IP4> rng)
  {
    return
      rng instanceof Range4
      ? lfcmp((Range4)rng)
      : Default.lfcmp(this,rng);
  }

  @Override default int llcmp(DiscreteRange<IP4> rng)
  {
    return
      rng instanceof Range4
      ? llcmp((Range4)rng)
      : Default.llcmp(this,rng);
  }

  @Override default
  DiscreteRange<IP4> below(DiscreteRange<IP4> above)
  {
    return
      above instanceof Range4
      ? below((Range4)above)
      : Default.below(this,above);
  }

  @Override default
  DiscreteRange<IP4> above(DiscreteRange<IP4> below)
  {
    return
      below instanceof Range4
      ? above((Range4)below)
      : Default.above(this,below);
  }

  public static class Trait
  {
    public static int cmplast(Range4 r1,Range4 r2)
    { return IP4.cmp(r1.lastIP(),r2.lastIP()); }

    public static <A extends Range4> A firstWith(List<A> rngs,IP4 ip)
    { return firstWith(rngs,ip.getIP()); }

    /**
     * Scans in list order and returns the first range that contains ip, or null when none does or
     * the list is empty.
     */
    public static <A extends Range4> A firstWith(List<A> rngs,int ip)
    {
      for(A rng : rngs)
        if(rng.contains(ip))
          return rng;
      return null;
    }

    public static <A extends Range4> A smallerWith(List<A> rngs,IP4 ip)
    { return smallerWith(rngs,ip.getIP()); }

    /**
     * Keeps the containing range with the lowest rwidth. A candidate replaces the best only when
     * its width is strictly lower or NaN, so ties keep the earlier one; widths 24 then 16 pick the
     * 16.
     */
    public static <A extends Range4> A smallerWith(List<A> rngs,int ip)
    {
      A    best     =null;
      double bestWidth=-1;
      for(A cand : rngs)
        if(cand.contains(ip))
        {
          double candWidth=cand.rwidth();
          if(best==null||!(bestWidth<=candWidth))
          {
            best=cand;
            bestWidth=candWidth;
          }
        }
      return best;
    }
  }

  public static ByLastComparator byLast=new ByLastComparator();
  
  public static class ByLastComparator implements Comparator<Range4>
  {
    @Override public int compare(Range4 r1,Range4 r2)
    { return Trait.cmplast(r1,r2); }
  }

  public static ByWidthFirstComparator byWidthFirst
               =new ByWidthFirstComparator();

  public static class ByWidthFirstComparator
                        implements Comparator<Range4>
  {
    @Override public int compare(Range4 r1,Range4 r2)
    {
      // Ranges with equal widths are then ordered by first address through Comparisons.ucompare.
      int c=Comparisons.compare(r1.rwidth(),r2.rwidth());
      if(c==0)
        c=Comparisons.ucompare(r1.firstIP(),r2.firstIP());
      return c;
    }
  }
}
