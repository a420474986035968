/*
 * An inclusive range of IPv4 addresses, held as two int bounds. It can be built from bounds, a
 * single address or a net, and moved to and from an 8-byte binary form: the first bound, then the
 * last, 4 bytes each through IP4. It also reports size and width, tests whether it is a CIDR net,
 * and checks containment. The checked encode and decode methods test the available space before
 * calling the unsafe variants, which do no checks.
 */
package galtavo.net;

import java.nio.ByteBuffer;

import galtavo.lang.Bits;
import galtavo.lang.Comparisons;
import galtavo.lang.MathTrait;

public class IP4Range implements Range4, Comparable<IP4Range> {
 
 // ------------------------------------------------------------------
 
	public static final int BYTES = 8, CHARS = 15+1+15;

	protected final int first, last;
 
  /**
   * Bound order is not checked; a range whose last lies below its first is kept and reports size
   * 0.
   */
  public IP4Range(int first, int last) {
    this.first = first; this.last = last;
  }
  
  // ------------------------------------------------------------------
	
  // ranges
  
  public static IP4Range of(int first, int last) { return new IP4Range(first,last); }
  public static IP4Range of(IP4 first, IP4 last) { return of(first.getIP(), last.getIP()); }
  public static IP4Range of1(int ip) { return of(ip, ip); }
  public static IP4Range of1(IP4 ip) { return of1(ip.getIP()); }
	public static IP4Range of(Net4 net) { return of(net.firstIP(),net.lastIP()); }
	
  // ------------------------------------------------------------------
	
  public static IP4Range decoding(byte[] data) { return decoding(data, 0, data.length); }
	
	public static IP4Range decoding(byte[] data, int init, int end) {
		// Returns null when fewer than BYTES bytes lie between init and end, so callers must test
		// the result.
		return end-init<BYTES ? null : unsafeDecoding(data, init);
	}
  
  public static IP4Range decoding(ByteBuffer data) {
		return data.remaining()<BYTES ? null : unsafeDecoding(data);
	}
  
	public static IP4Range unsafeDecoding(byte[] data, int init) {
		int first = IP4.ipDecoding(data, init  );
		int last  = IP4.ipDecoding(data, init+4);
		return of(first, last);
	}

  public static IP4Range unsafeDecoding(ByteBuffer data) {
    int first = IP4.ipDecoding(data);
    int last  = IP4.ipDecoding(data);
    return of(first, last);
  }
  
	/**
	 * Returns false and writes nothing when the slice is shorter than BYTES.
	 */
	public boolean encodeTo(byte[] data, int init, int end) {
		if (end-init<BYTES) return false;
		unsafeEncodeTo(data, init); return true;
	}
  
	public boolean encodeTo(ByteBuffer data) {
		if (data.remaining()<BYTES) return false;
		unsafeEncodeTo(data); return true;
	}
  
	public void unsafeEncodeTo(byte[] data, int init) {
		IP4.unsafeEncodeTo(firstIP(), data, init  );
		IP4.unsafeEncodeTo(lastIP() , data, init+4);
	}
  
  public void unsafeEncodeTo(ByteBuffer data) {
    IP4.unsafeEncodeTo(firstIP(), data);
    IP4.unsafeEncodeTo(lastIP() , data);
  }
  
	// ------------------------------------------------------------------
  
  public int firstIP() { return first; }
  public int  lastIP() { return last; }
  
  public double rwidth() {
		long s = size(); return s<=0 ? -1.0 : MathTrait.log2(size());
	}
  
  public long size() {
    // The unsigned difference plus one is computed in long, so the full range yields 2^32 without
    // overflow.
    return Comparisons.ult(last, first) ? 0 : Bits.uint(last-first)+1;
  }
	
  public boolean isFull() {
    return first==0 && last==0xFFFFFFFF;
  }
	
	// -------------------------------------------------------------------
	
	public IP4Range asRange() {
		return this;
	}

	public boolean isNet() {
    int x = first^last; // bits that differ between the bounds; a net needs them to be a full suffix
    int n = Integer.numberOfLeadingZeros(x);
    return n == 32 || (last-first) == (0xFFFFFFFF>>>n);
  }
	
	public Net4 asNet() {
    int x = first^last; // common prefix length of the bounds
    int n = Integer.numberOfLeadingZeros(x);
    // Only meaningful when isNet holds; otherwise the net built from first and the common prefix
    // does not cover this range.
    return new Net4(first, n);
	}
	
	public boolean contains(int ip) {
		return IP4.le(first, ip) && IP4.le(ip, last);
	}
	
	public boolean contains(int first, int last) {
		return IP4.le(this.first, first) && IP4.le(last, this.last);
	}
	
	// -------------------------------------------------------------------
	
	public boolean equals(Object o) { return o instanceof IP4Range ? equals((IP4Range) o) : false; }
								 
	public boolean equals(IP4Range o) { return o!=null && first==o.first && last==o.last; }
	
	public int  compareTo(IP4Range o) { return cmp(o); }
	
	public static int cmp(IP4Range n1, IP4Range n2) {
		// When n1 is null, a null n1 sorts after any non-null n2.
		return n1!=null ? n1.cmp(n2) : n2==null ? 0 : 1;
	}
	
	/**
	 * Equal ranges have equal bounds, so summing them keeps hashCode consistent with equals.
	 */
	public int hashCode() { return first+last; }
	
	// -------------------------------------------------------------------  
	
	public String toString() { return unparsed(); }
	
	public String unparsed() { return unparsedMin(); }
	
  public void unparseTo(StringBuilder sb) { unparseMinTo(sb); }
  
	public String unparsedMin() { var sb = new StringBuilder(CHARS); unparseMinTo(sb); return sb.toString(); }
	
	public void unparseMinTo(StringBuilder sb)
  {
		// Nets print in prefix form through Net4; any other range prints as first-last.
		if (isNet()) asNet().toString(sb);
    else unparseFullTo(sb);
	}
  
	public String unparsedFull() { var sb = new StringBuilder(CHARS); unparseFullTo(sb); return sb.toString(); }
	
	public void unparseFullTo(StringBuilder sb)
  { IP4.toString(sb, first); sb.append('-'); IP4.toString(sb, last); }
  
	// -------------------------------------------------------------------
 }
