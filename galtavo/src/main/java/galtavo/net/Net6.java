/*
 * Represents an IPv6 network as a first address plus a prefix width, and exposes it through Range6
 * as one range and as a one-element list of nets. The constructor normalises its input, so ip()
 * and first() return the address netFirst yields for the clamped width. last() is recomputed from
 * that address on each call. Parsing goes through Net6Parser, and text output appends "/width" to
 * the address's full or minimal form. Ordering is by address first, then by width with the larger
 * width first.
 */
package galtavo.net;

import java.util.Collections;
import java.util.List;

import galtavo.lang.Comparisons;

public class Net6 implements 
  Range6, Comparable<Net6>
{
  protected final IP6 ip;
  protected final int width;
  
  /**
   * Initial StringBuilder capacity used by unparsedFull and unparsedMin.
   */
  public static final int CHARS=43;
  
  public Net6(IP6 ip,int width)
  {
    // Width is clamped into 0..IP6.BITS before use, so a width of -5 becomes 0, which isFull
    // reports as the full space.
    this.width=Math.max(0,Math.min(width,IP6.BITS));
    this.ip=ip.netFirst(this.width);
  }

  /**
   * Builds a /64 net around the given address.
   */
  public static Net6 of1(IP6 ip) { return of(ip,64); }
  public static Net6 of (IP6 ip,int width)
  { return new Net6(ip,width); }

  public static Net6 parsing1(String src)
  { return of1(IP6.parsing(src)); }

  public static Net6 parsing(String src)
  { return parser().parse(src); }

  public static Net6[] parsingAll(String[] srcs)
  {
    Net6[] nets=new Net6[srcs.length];
    for(int i=0;i<srcs.length;i++)
      nets[i]=parsing(srcs[i]);
    return nets;
  }

  public static Net6 parsing(byte[] bs)
  { return parsing(bs,0,bs.length); }

  public static Net6 parsing(byte[] bs,int init,int end)
  { return parser().parse(bs,init,end); }

  public static Net6Parser parser() { return new Net6Parser(); }

  /**
   * <p>A partir de esta dirección (igual a {@link #first()}) se desprenden
   * todas las direcciones incluidas en la red.</p>
   */
  public IP6 ip() { return ip; }

  /**
   * <p>Los primeros {@link #width} bits de las direcciones {@link #first} y
   * {@link #last} son idénticos.</p>
   */
  public int width() { return width; }

  @Override public double rwidth() { return width; }

  /**
   * <p>A partir de {@link #first} se incluyen todas las direcciones 
   * de la red.</p>
   */
  @Override public IP6 first() { return ip; }

  /**
   * <p>Hasta <code>{@link #last()}</code> se incluyen todas las
   * direcciones contenidas en la red.</p>
   */
  @Override public IP6 last() { return ip.netLast(width); }

  @Override public boolean isFull() { return width==0; }

  @Override public IP6Range asRange()
  { return new IP6Range(first(),last()); }

  @Override public boolean isNet() { return true; }

  @Override public Net6 asNet() { return this; }

  @Override public List<Net6> asNets()
  { return Collections.singletonList(this); }

  @Override public List<Net6> asNets(List<Net6> rv)
  {
    rv.add(this);
    return rv;
  }

  @Override public boolean contains(IP6 ip)
  { return this.ip.netContains(width,ip); }

  /**
   * Requires this prefix to be no longer than other's and to hold other's first address; a /48 can
   * contain a /64 inside it, but never the reverse.
   */
  public boolean contains(Net6 other)
  { return width<=other.width && contains(other.ip); }

  public boolean contains(Range6 rng)
  { return ip.netContains(width,rng); }

  /**
   * Hashes only the address, so equal nets always agree, and nets differing only in width simply
   * collide.
   */
  @Override public int hashCode() { return ip.hashCode(); }
  @Override public boolean equals(Object other)
  { return other instanceof Net6 && equals((Net6)other); }
  public boolean equals(Net6 other)
  {
    return
      other!=null
      && ip.equals(other.ip)
      && width==other.width;
  }

  @Override public int compareTo(Net6 other) { return cmp(other); }

  public int cmp(Net6 other)
  {
    if(other==null) return 1; // null es <
    
    int c=ip.cmp(other.ip);
    // The arguments are swapped so that, for the same address, width 64 sorts before width 48.
    return c!=0 ? c : Comparisons.compare(other.width,width);
  }
  
  /**
   * A null first argument sorts before any net, and two nulls compare equal.
   */
  public static int cmp(Net6 n1,Net6 n2)
  { return n1!=null?n1.cmp(n2):n2==null?0:-1; }

  public boolean lt(Net6 other) { return cmp(other)< 0; }
  public boolean le(Net6 other) { return cmp(other)<=0; }
  public boolean gt(Net6 other) { return cmp(other)> 0; }
  public boolean ge(Net6 other) { return cmp(other)>=0; }

  @Override public String toString() { return unparsedMin(); }

  public void toString(StringBuilder sb) { unparseMinTo(sb); }

  public String unparsedFull()
  { StringBuilder sb=new StringBuilder(CHARS); unparseFullTo(sb); return sb.toString(); }

  public String unparsedMin()
  { StringBuilder sb=new StringBuilder(CHARS); unparseMinTo(sb); return sb.toString(); }

  public void unparseFullTo(StringBuilder sb)
  {
    ip.unparseFullTo(sb);
    sb.append('/').append(width);
  }
  
  public void unparseMinTo(StringBuilder sb)
  {
    ip.unparseMinTo(sb);
    sb.append('/').append(width);
  }
}
