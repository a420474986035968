/*
 * Declares IPv6 address ranges on top of DiscreteRange, with conversions to an IP6Range, to a
 * single Net6 and to a list of nets. Trait supplies equality by bounds, comparison by last address
 * and a search for the lowest-width range holding an address. The two shared comparators order
 * ranges by last address, or by width and then first address.
 */
package galtavo.net;

import java.util.Comparator;
import java.util.List;

import galtavo.lang.Comparisons;
import galtavo.util.range.DiscreteRange;

/* ************************************************************************** *
 * A partir de first se cubren todas las direcciones incluidas en el rango.
 * ************************************************************************** */
public interface Range6 extends DiscreteRange<IP6>
{
  /**
   * Builds any pair of bounds as an IP6Range, whatever type implements this interface.
   */
  @Override default IP6Range extremes(IP6 first,IP6 last)
  { return new IP6Range(first,last); }

  boolean isFull();
  double rwidth();
  IP6Range asRange();
  boolean isNet();
  Net6 asNet();
  List<Net6> asNets();
  List<Net6> asNets(List<Net6> rv);
  
  /* ************************************************************************** *
   * Trait                                                                     
   * ************************************************************************** */
  public static class Trait
  {
    /**
     * Returns false unless both arguments are Range6, so null or any other type never compares
     * equal.
     */
    public static boolean equals(Object x,Object y)
    { return x instanceof Range6 && y instanceof Range6 && equals((Range6)x,(Range6)y); }

    /**
     * Compares only the bounds, so a Net6 and an IP6Range covering the same addresses count as
     * equal here.
     */
    public static boolean equals(Range6 x,Range6 y)
    { return x.first().equals(y.first()) && x.last().equals(y.last()); }

    public static int cmplast(Range6 r1,Range6 r2)
    { return r1.last().compareTo(r2.last()); }

    /**
     * Follows the same rule as Range4's smallerWith: the lowest rwidth wins, ties keep the first
     * found, and null means no range contains ip.
     */
    public static <A extends Range6> A smallerWith(List<A> rngs,IP6 ip)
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

  /* ************************************************************************** *
   * ByLast
   * ************************************************************************** */
  public static ByLastComparator byLast=new ByLastComparator();
  
  public static class ByLastComparator implements Comparator<Range6>
  {
    @Override public int compare(Range6 r1,Range6 r2)
    { return Trait.cmplast(r1,r2); }
  }

  /* ************************************************************************** *
   * ByWidthFirst
   * ************************************************************************** */
  public static ByWidthFirstComparator byWidthFirst
               =new ByWidthFirstComparator();

  public static class ByWidthFirstComparator
                        implements Comparator<Range6>
  {
    @Override public int compare(Range6 r1,Range6 r2)
    {
      int c=Comparisons.compare(r1.rwidth(),r2.rwidth());
      // Ranges with equal widths are ordered by first address using IP6's cmp.
      if(c==0)
        c=r1.first().cmp(r2.first());
      return c;
    }
  }
}
