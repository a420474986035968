/*
 * Closed range of IPv6 addresses from first to last. It has a 32-byte binary encoding of the two
 * addresses, and prints as "first-last" or, when the range is exactly a network, in network form.
 * Network questions (isNet, asNets, width) go to IP6 methods on first, with last as the argument.
 */
package galtavo.net;

import java.nio.ByteBuffer;
import java.util.List;

import galtavo.util.range.DiscreteRange;

public class IP6Range extends DiscreteRange.Extremes<IP6> implements Range6{

	/**
	 * 16 bytes for first followed by 16 bytes for last.
	 */
	public static final int BYTES = 32;
	/**
	 * Room for two full 39-character addresses (eight four-digit groups and seven colons) joined
	 * by '-'.
	 */
	public static final int CHARS = 79;

	public IP6Range(IP6 first, IP6 last){
		super(first, last);
	}

	public static IP6Range of(IP6 first, IP6 last){
		return new IP6Range(first, last);
	}

	public static IP6Range of1(IP6 ip){
		return of(ip, ip);
	}
	public static IP6Range of(Net6 net){
		return of(net.first(), net.last());
	}
	public static IP6Range decoding(byte[] bs){
		return decoding(bs, 0, bs.length);
	}
	public static IP6Range decoding(byte[] bs, int init, int end){
		// Returns null instead of throwing when fewer than BYTES bytes lie between init and end.
		return end - init < BYTES ? null : unsafeDecoding(bs, init);
	}
	public static IP6Range decoding(ByteBuffer bb){
		return bb.remaining() < BYTES ? null : unsafeDecoding(bb);
	}
	public static IP6Range unsafeDecoding(byte[] bs, int init){
		return of(
			IP6.unsafeDecoding(bs, init),
			IP6.unsafeDecoding(bs, init+16));
	}
	public static IP6Range unsafeDecoding(ByteBuffer bb){
		// first is read before last, matching the write order of unsafeEncodeTo(ByteBuffer).
		IP6 first = IP6.unsafeDecoding(bb);
		IP6 last = IP6.unsafeDecoding(bb);
		return of(first, last);
	}
	public boolean encodeTo(byte[] bs, int init, int end){
		// Writes nothing and returns false if there is too little space. The unsafe variants skip
		// this check.
		if(end - init < BYTES) return false;
		unsafeEncodeTo(bs, init);
		return true;
	}
	public boolean encodeTo(ByteBuffer bb){
		if(bb.remaining() < BYTES) return false;
		unsafeEncodeTo(bb);
		return true;
	}
	public void unsafeEncodeTo(byte[] bs, int init){
		first().unsafeEncodeTo(bs, init);
		last().unsafeEncodeTo(bs, init+16);
	}
	public void unsafeEncodeTo(ByteBuffer bb){
		first().unsafeEncodeTo(bb);
		last().unsafeEncodeTo(bb);
	}


	@Override
	public IP6Range extremes(IP6 first, IP6 last){
		return new IP6Range(first, last);
	}
	@Override
	public boolean isFull(){
		return first.isMin() && last.isMax();
	}

	@Override
	public double rwidth(){
		return first.rwidthTo(last);
	}

	@Override
	public IP6Range asRange(){
		return this;
	}
	@Override
	public boolean isNet(){
		return first.isNet(last);
	}
	@Override
	public Net6 asNet(){
		// unparseMinTo calls this only after isNet() returns true.
		return new Net6(first, width());
	}
	@Override
	public List<Net6> asNets(){
		return first.netsTo(last);
	}
	@Override
	public List<Net6> asNets(List<Net6> nets){
		return first.netsTo(nets, last);
	}
	public int width(){
		return first.netWidthContaining(last);
	}
	@Override
	public boolean equals(Object other){
		return other instanceof IP6Range && equals((IP6Range)other);
	}
	public int compareTo(IP6Range other){
		return cmp(other);
	}
	public static int cmp(IP6Range n1, IP6Range n2){
		// A null range sorts after any non-null one, and two nulls compare equal.
		return n1 != null ? n1.cmp(n2) : (n2 == null ? 0 : 1);
	}

	@Override
	public String toString(){
		return unparsed();
	}
	public void toString(StringBuilder sb){
		unparseTo(sb);
	}
	public String unparsed(){
		return unparsedMin();
	}
	public void unparseTo(StringBuilder sb){
		unparseMinTo(sb);
	}
	public String unparsedFull(){
		StringBuilder sb = new StringBuilder(CHARS);
		unparseFullTo(sb);
		return sb.toString();
	}
	public String unparsedMin(){
		StringBuilder sb = new StringBuilder(CHARS);
		unparseMinTo(sb);
		return sb.toString();
	}
	public void unparseFullTo(StringBuilder sb){
		first.unparseFullTo(sb);
		sb.append('-');
		last.unparseFullTo(sb);
	}
	public void unparseMinTo(StringBuilder sb){
		// A range that is exactly a network prints in network form. Otherwise both ends print in
		// minimal form joined by '-'.
		if(isNet()){
			asNet().unparseMinTo(sb);
		}else{
			first.unparseMinTo(sb);
			sb.append('-');
			last.unparseMinTo(sb);
		}
	}

}
