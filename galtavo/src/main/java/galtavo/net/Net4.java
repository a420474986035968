/*
 * IPv4 network given by a base address and a prefix length. Construction normalizes it so the host
 * bits of ip are zero and mask holds maskSize leading one bits. Membership tests, first and last
 * address, and size all come from ip and mask. Ordering is by address, then by prefix length. Text
 * forms are dotted ("a.b.c.d/n") or signed ints ("ip/n"), and fromStringInts reads the latter
 * back.
 */
package galtavo.net;

import galtavo.lang.Comparisons;

public class Net4 implements Range4, Comparable<Net4>{

	protected final int			ip;
	protected final int			maskSize;
	protected final int			mask;

	public static final int		CHARS = 18;

	public Net4(int ip, int maskSize){
		// Out-of-range sizes are clamped to 0..IP4.BITS instead of rejected.
		this.maskSize = Math.max(0, Math.min(maskSize, IP4.BITS));
		// The full-length prefix is a special case because Java reduces an int shift count modulo
		// 32, so ~0 >>> 32 stays ~0 and would give mask 0. For maskSize 24, ~(~0 >>> 24) =
		// 0xFFFFFF00.
		this.mask = this.maskSize == IP4.BITS ? ~0 : ~(~0 >>> this.maskSize);
		// Clearing the host bits makes networks built from any address inside them compare and
		// hash equal.
		this.ip = ip & mask;
	}

	public Net4(IP4 ip, int maskSize){
		this(ip.getIP(), maskSize);
	}

	public static Net4 of1(int ip){
		return of(ip, IP4.BITS);
	}
	public static Net4 of1(IP4 ip){
		return of(ip, IP4.BITS);
	}
	public static Net4 of(int ip, int maskSize){
		return new Net4(ip, maskSize);
	}
	public static Net4 of(IP4 ip, int maskSize){
		return new Net4(ip, maskSize);
	}
	public static Net4 of(int a, int b, int c, int d, int maskSize){
		return of(IP4.ip(a, b, c, d), maskSize);
	}
	public static Net4 masked(int ip, int mask){
		// numberOfLeadingZeros(~mask) counts the leading one bits of mask, so 0xFFFFFF00 gives 24.
		// Set bits below that leading run are ignored.
		return of(ip, Integer.numberOfLeadingZeros(~mask));
	}
	public static Net4 parsing1(String src){
		return of1(IP4.parsing(src));
	}
	public static Net4 parsing(String src){
		return parser().parse(src);
	}
	public static Net4 parsing(byte[] bs){
		return parsing(bs, 0, bs.length);
	}
	public static Net4 parsing(byte[] bs, int init, int end){
		return parser().parse(bs, init, end);
	}
	public static Net4Parser parser(){
		return new Net4Parser();
	}
	public int getIP(){
		return ip;
	}
	public int getMask(){
		return mask;
	}
	public int getMaskSize(){
		return maskSize;
	}
	public int width(){
		return maskSize;
	}
	@Override
	public double rwidth(){
		return width();
	}
	@Override
	public int firstIP(){
		return ip;
	}
	@Override
	public int lastIP(){
		return ip + ~mask;
	}
	@Override
	public long size(){
		// Computed in long so that /0 gives 2^32 without int overflow.
		return 1L << (IP4.BITS - maskSize);
	}
	@Override
	public boolean isEmpty(){
		return false;
	}
	@Override
	public boolean isFull(){
		return maskSize == 0;
	}

	@Override
	public IP4Range asRange(){
		return new IP4Range(firstIP(), lastIP());
	}
	@Override
	public boolean isNet(){
		return true;
	}
	@Override
	public Net4 asNet(){
		return this;
	}
	@Override
	public boolean contains(int ip){
		return this.ip == (ip & mask);
	}
	@Override
	public boolean contains(int first, int last){
		// Checking both ends is enough because a network is one contiguous block.
		return contains(first) && contains(last);
	}
	public boolean contains(Net4 other){
		// other lies inside when its prefix is no shorter and its base address matches under this
		// mask.
		return maskSize <= other.maskSize && contains(other.ip);
	}
	@Override
	public int hashCode(){
		return ip + ~maskSize;
	}
	@Override
	public boolean equals(Object other){
		return other instanceof Net4 && equals((Net4)other);
	}
	public boolean equals(Net4 other){
		return other != null && ip == other.ip && maskSize == other.maskSize;
	}
	@Override
	public int compareTo(Net4 other){
		return cmp(other);
	}
	public int cmp(Net4 other){
		if(other == null) return 1;
		int c = IP4.cmp(ip, other.ip);
		// When IP4.cmp ties, the mask sizes are compared with the arguments swapped, which
		// reverses their order.
		return c != 0 ? c : Comparisons.compare(other.maskSize, maskSize);
	}
	public static int cmp(Net4 n1, Net4 n2){
		// A null network sorts before any non-null one, and two nulls compare equal.
		return n1 != null ? n1.cmp(n2) : (n2 == null ? 0 : -1);
	}
	public boolean lt(Net4 other){
		return cmp(other) < 0;
	}
	public boolean le(Net4 other){
		return cmp(other) <= 0;
	}
	public boolean gt(Net4 other){
		return cmp(other) > 0;
	}
	public boolean ge(Net4 other){
		return cmp(other) >= 0;
	}

	@Override
	public String toString(){
		return toStringDotted();
	}
	public void toString(StringBuilder sb){
		toStringDotted(sb);
	}
	public String toStringDotted(){
		StringBuilder sb = new StringBuilder(CHARS);
		toStringDotted(sb);
		return sb.toString();
	}
	public void toStringDotted(StringBuilder sb){
		IP4.toString(sb, ip);
		sb.append('/').append(maskSize);
	}
	public String toStringInts(){
		// ip is printed as a signed decimal int, the form fromStringInts reads back.
		return ip + "/" + maskSize;
	}
	public static Net4 fromStringInts(String str){
		try{
			int p = str.indexOf('/');
			int ip = Integer.parseInt(str.substring(0, p));
			int maskSize = Integer.parseInt(str.substring(p+1));
			return new Net4(ip, maskSize);
		}catch(IndexOutOfBoundsException | NumberFormatException e){
			throw new IllegalArgumentException("Invalid net4: " + str);
		}
	}

}
