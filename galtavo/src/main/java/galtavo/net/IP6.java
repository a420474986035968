/*
 * Holds an IPv6 address as two unsigned 64-bit halves: high is the first eight bytes and low the
 * last eight. Converts it to and from byte arrays, ByteBuffers, InetAddress and text. Text output
 * is either eight unpadded hex groups or the shortened form built by MinUnparser, which first
 * finds the longest run of zero groups and then writes around it. Ordering, adjacency and
 * successor logic treat the 128 bits as one unsigned number, carrying or borrowing between low and
 * high. The net methods find the common prefix of two addresses and split an inclusive first..last
 * span into CIDR blocks by recursive halving.
 */
package galtavo.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import galtavo.io.coding.Base16;
import galtavo.lang.Bits;
import galtavo.lang.Comparisons;
import galtavo.lang.FiniteDiscrete;
import galtavo.lang.MathTrait;
import galtavo.util.Hasher;

/** A non-negative, non-modular, immutable value object representing an IPv6. */
public class IP6
implements Range6, FiniteDiscrete<IP6> {

	public static final int BITS = 128;
	public static final int BYTES = BITS >>> 3;
	/**
	 * Every bit of one 64-bit half set; MAX has both halves equal to it, and the low == ALL tests
	 * mark a carry or borrow boundary.
	 */
	public static final long ALL = ~0L;
	/**
	 * The longest text form: eight four-digit groups plus seven colons, used as the builder's
	 * initial capacity.
	 */
	public static final int CHARS = 39;

	public static final long IP4_MASK = 0xffffffffL;
	public static final int IP4_COMPATIBLE_MARK = 0;
	public static final int IP4_MAPPED_MARK = 0xffff;
	/**
	 * Each mark fills bits 32-63 of low above the IPv4 value in bits 0-31; the translated mark is
	 * 0xffff0000 as an int.
	 */
	public static final int IP4_TRANSLATED_MARK = 0xffff << 16;

	protected final long high, low;
	/**
	 * Filled lazily by hashCode(); -1 means not yet computed.
	 */
	protected int hashCode;

	protected IP6(long high, long low) {
		this.high = high; this.low = low;
		hashCode = -1;
	}

	public static final IP6 ZERO = of(0, 0);
	public static final IP6 MIN = ZERO;
	public static final IP6 MAX = of(ALL, ALL);

	public static IP6 of(long high, long low) {
		return new IP6(high, low);
	}

	public static IP6 compatible(IP4 ip) {
		return compatible(ip.getIP());
	}
	public static IP6 compatible(int ip) {
		return ip4(IP4_COMPATIBLE_MARK, ip);
	}
	public static IP6 mapped(IP4 ip) {
		return mapped(ip.getIP());
	}
	public static IP6 mapped(int ip) {
		return ip4(IP4_MAPPED_MARK, ip);
	}
	public static IP6 translated(IP4 ip) {
		return translated(ip.getIP());
	}
	public static IP6 translated(int ip) {
		return ip4(IP4_TRANSLATED_MARK, ip);
	}
	/**
	 * High stays zero, so mapped(0x0a000001) gives low 0x0000ffff0a000001, printed as
	 * ::ffff:a00:1.
	 */
	protected static IP6 ip4(int mark, int ip) {
		return of(0, Bits.uint(mark) << 32 | Bits.uint(ip));
	}

	/**
	 * Sixteen bytes decode big-endian; four bytes are read as an IPv4 and returned IPv4-mapped;
	 * any other length throws.
	 */
	public static IP6 of(byte[] bs) {
		if (bs.length == BYTES) return unsafeDecoding(bs, 0);
		if (bs.length == 4) return mapped(IP4.ip(
					bs[0], bs[1], bs[2], bs[3]));
		throw new IllegalArgumentException(
				"An IPv6 must have " + BYTES + " or 4 bytes");
	}

	/**
	 * Null maps to null; an Inet4Address yields its IPv4-mapped form through the four-byte branch
	 * of of(byte[]).
	 */
	public static IP6 of(InetAddress addr) {
		return addr == null ? null : ofnn(addr);
	}
	public static IP6 ofnn(InetAddress addr) {
		return of(addr.getAddress());
	}

	public static IP6 decoding(byte[] bs) {
		return decoding(ByteOrder.BIG_ENDIAN, bs);
	}
	/**
	 * Unlike of(byte[]), a length other than 16 gives null instead of throwing.
	 */
	public static IP6 decoding(ByteOrder order, byte[] bs) {
		return bs.length != BYTES ? null : unsafeDecoding(order, bs, 0);
	}
	public static IP6 decoding(byte[] bs, int init, int end) {
		return decoding(ByteOrder.BIG_ENDIAN, bs, init, end);
	}
	public static IP6 decoding(ByteOrder order, byte[] bs, int init, int end) {
		// Only checks that at least 16 bytes lie between init and end; bytes past init+16 are
		// ignored.
		return end - init < BYTES ? null : unsafeDecoding(order, bs, init);
	}
	public static IP6 unsafeDecoding(byte[] bs, int init) {
		return unsafeDecoding(ByteOrder.BIG_ENDIAN, bs, init);
	}
	/**
	 * Needs 16 readable bytes from init; in little-endian order the low half is read first from
	 * init and the high half from init+8, mirroring unsafeEncodeTo.
	 */
	public static IP6 unsafeDecoding(ByteOrder order, byte[] bs, int init) {
		long high, low;
		if (order == ByteOrder.BIG_ENDIAN) {
			high = Bits.be64(bs, init);
			low = Bits.be64(bs, init + 8);
		} else {
			low = Bits.le64(bs, init);
			high = Bits.le64(bs, init + 8);
		}
		return new IP6(high, low);
	}

	public static IP6 decoding(ByteBuffer bb) {
		return bb.remaining() < BYTES ? null : unsafeDecoding(bb);
	}
	/**
	 * Reads two longs, advancing the position by 16; the buffer's own byte order decides which
	 * half comes first.
	 */
	public static IP6 unsafeDecoding(ByteBuffer bb) {
		long high, low;
		if (bb.order() == ByteOrder.BIG_ENDIAN) {
			high = bb.getLong();
			low = bb.getLong();
		} else {
			low = bb.getLong();
			high = bb.getLong();
		}
		return new IP6(high, low);
	}

	public static IP6 parsing(String str) {
		// A new parser is created on each call, so no parser state is shared between calls.
		return parser().parse(str);
	}
	public static IP6[] parsing(String[] strs) {
		// Results keep the input order and length.
		IP6[] ips = new IP6[strs.length];
		for (int i = 0; i < strs.length; i++)
			ips[i] = parsing(strs[i]);
		return ips;
	}
	public static IP6 parsing(byte[] bs) {
		return parsing(bs, 0, bs.length);
	}
	public static IP6 parsing(byte[] bs, int init, int end) {
		return parser().parse(bs, init, end);
	}

	public static IP6Parser parser() {
		return new IP6Parser();
	}

	public String unparsed() { return unparsedMin(); }
	public void unparseTo(StringBuilder sb) { unparseMinTo(sb); }
	public String unparsedFull() {
		StringBuilder sb = new StringBuilder(CHARS);
		unparseFullTo(sb);
		return sb.toString();
	}
	public String unparsedMin() {
		StringBuilder sb = new StringBuilder(CHARS);
		unparseMinTo(sb);
		return sb.toString();
	}
	public void unparseFullTo(StringBuilder sb) {
		// Appending to a StringBuilder never throws IOException; the catch only satisfies the
		// Appendable signature.
		try { unparseFullTo((Appendable) sb); } catch (IOException e) {}
	}
	public void unparseMinTo(StringBuilder sb) {
		try { unparseMinTo((Appendable) sb); } catch (IOException e) {}
	}
	/**
	 * Writes all eight groups without leading zeros and without collapsing zero runs, e.g.
	 * 2001:db8:0:0:0:0:0:1.
	 */
	public void unparseFullTo(Appendable app) throws IOException {
		unparseFullTo2(app, high);
		app.append(':');
		unparseFullTo2(app, low);
	}
	/**
	 * Writes the four 16-bit groups of x, most significant first, dropping leading zero digits:
	 * some records whether a non-zero digit was written in the current group, so an all-zero group
	 * gets a single '0' at its end, and each group boundary but the last adds ':'.
	 */
	protected static void unparseFullTo1(Appendable app, long x)
	throws IOException {
		boolean some = false;
		for (int i = 15; i >= 0; i--) {
			int c = (int) (x >>> (i << 2)) & 0xf;
			if (some || c != 0) {
				some = true;
				app.append((char) Base16.LCODES[c]);
			}
			if ((i & 3) == 0) {
				if (some) some = false; else app.append('0');
				if (i != 0) app.append(':');
			}
		}
	}
	protected static void unparseFullTo2(Appendable app, long x)
	throws IOException {
		for (int i = 3; i >= 0; i--) {
			// Group 3 is bits 48-63, so groups come out left to right.
			int group = (int) (x >>> (i << 4)) & 0xffff;
			unparseGroupTo(app, group);
			if (i > 0) app.append(':');
		}
	}
	protected static void unparseGroupTo(Appendable app, int group)
	throws IOException {
		// Zero needs its own case, since the leading-zero scan below would not stop at the lowest
		// digit; for 0x0db8 the scan stops at j=2 and prints db8.
		if (group == 0) app.append("0"); else {
			//skip the leading zero digits
			int j = 3;
			while (((group >>> (j << 2)) & 0xf) == 0) j--;
			for (; j >= 0; j--) {
				int c = (group >>> (j << 2)) & 0xf;
				app.append((char) Base16.LCODES[c]);
			}
		}
	}

	protected static int group(long word, int i) { //i in 0..3
		return 0xffff & (int) (word >>> (i << 4));
	}
	/**
	 * Index 7 is the leftmost printed group (high bits 48-63) and 0 the rightmost (low bits 0-15).
	 */
	protected static int group(long high, long low, int i) { //i in 0..7
		return group(i < 4 ? low : high, i & 3);
	}

	public void unparseMinTo(Appendable app) throws IOException {
		new MinUnparser(this).to(app);
	}

	/**
	 * Holds the two halves plus the chosen zero run. bzoff is the index of the run's leftmost
	 * group and bzlen its length; they are -1 and 0 when there is no run. minzlen is the shortest
	 * run worth collapsing; it defaults to 2, so a lone zero group stays '0'.
	 */
	public static class MinUnparser {

		protected final long high, low;
		protected int minzlen, bzoff, bzlen;

		public MinUnparser(IP6 ip) {
			high = ip.high; low = ip.low;
			minzlen = 2;
			bzoff = -1; bzlen = 0;
		}

		/**
		 * Must be called before to(), since the search reads minzlen.
		 */
		public MinUnparser min0Length(int minzlen) {
			this.minzlen = minzlen;
			return this;
		}

		public void to(Appendable app) throws IOException {
			searchZPlateau();
			unparse(app);
		}

		/**
		 * Scans groups left to right, tracking the current zero run; each run is offered to
		 * flushZPlateau when a non-zero group ends it, and once more after the loop for a run
		 * reaching the last group.
		 */
		protected void searchZPlateau() {
			int zoff = 0, zlen = 0;
			for (int i = 8-1; i >= 0; i--) {
				int group = group(high, low, i);
				if (group == 0) {
					if (zlen == 0) zoff = i;
					zlen++;
				} else if (zlen != 0) {
					flushZPlateau(zoff, zlen);
					zlen = 0;
				}
			}
			flushZPlateau(zoff, zlen);
		}

		protected void flushZPlateau(int zoff, int zlen) {
			// Only a strictly longer run replaces the best, so among equal runs the leftmost wins:
			// 0:0:1:0:0:1:1:1 becomes ::1:0:0:1:1:1.
			if (minzlen <= zlen && bzlen < zlen) {
				bzoff = zoff; bzlen = zlen;
			}
		}

		/**
		 * Trace for 2001:db8:0:0:0:0:0:1 (bzoff 5, bzlen 5): 2001 and db8 each get a trailing ':',
		 * index 5 adds one more ':' and jumps i to 0, then 1 is written with no colon, giving
		 * 2001:db8::1.
		 */
		protected void unparse(Appendable app) throws IOException {
			for (int i = 8-1; i >= 0; ) {
				if (i == bzoff) {
					// A run starting at the first group has no earlier group whose colon opens the
					// '::', so one is written here; all zeros thus gives ::.
					if (i == 8-1) app.append(':');
					i -= bzlen;
					app.append(':');
				} else {
					int group = group(high, low, i);
					unparseGroupTo(app, group);
					if (--i >= 0) app.append(':');
				}
			}
		}
	}

	public boolean encodeTo(byte[] bs, int init, int end) {
		return encodeTo(ByteOrder.BIG_ENDIAN, bs, init, end);
	}
	public boolean encodeTo(ByteOrder order, byte[] bs, int init, int end) {
		// Returns false and writes nothing when fewer than 16 bytes lie between init and end.
		if (end < init + BYTES) return false;
		unsafeEncodeTo(order, bs, init);
		return true;
	}
	public void unsafeEncodeTo(byte[] bs, int init) {
		unsafeEncodeTo(ByteOrder.BIG_ENDIAN, bs, init);
	}
	/**
	 * Big-endian writes high then low; little-endian writes low first, so unsafeDecoding with the
	 * same order reads the value back.
	 */
	public void unsafeEncodeTo(ByteOrder order, byte[] bs, int init) {
		if (order == ByteOrder.BIG_ENDIAN) {
			Bits.be64(bs, init, high); Bits.be64(bs, init + 8, low);
		} else {
			Bits.le64(bs, init, low); Bits.le64(bs, init + 8, high);
		}
	}

	public boolean encodeTo(ByteBuffer bb) {
		if (bb.remaining() < BYTES) return false;
		unsafeEncodeTo(bb);
		return true;
	}
	/**
	 * Advances the position by 16; the buffer's own order picks which half goes first.
	 */
	public void unsafeEncodeTo(ByteBuffer bb) {
		if (bb.order() == ByteOrder.BIG_ENDIAN) {
			bb.putLong(high).putLong(low);
		} else {
			bb.putLong(low).putLong(high);
		}
	}

	@Override public boolean equals(Object that) {
		return (that instanceof IP6) && equals((IP6) that);
	}

	public boolean equals(IP6 that) {
		return that != null && high == that.high && low == that.low;
	}

	@Override public int hashCode() {
		if (hashCode == -1) computeHashCode();
		return hashCode;
	}

	public void computeHashCode() {
		hashCode = Hasher.Do.def32(hashTo(Hasher.Do.newInstance()));
	}

	public Hasher hashTo(Hasher her) {
		// Feeds high then low, so the hash depends on both halves in that order.
		return her.add(high).add(low);
	}

	@Override public String toString() { return unparsed(); }
	public void toString(StringBuilder sb) { unparseTo(sb); }

	public long routingPrefix() { return high; }
	public long host() { return low; }

	public boolean isIP4() {
		// Compatible, mapped and translated forms all have a zero high half, and the upper 32 bits
		// of low tell them apart; :: and ::1 pass as compatible.
		if (high != 0) return false;
		int hlow = (int) (low >>> 32);
		return hlow == 0 || hlow == IP4_MAPPED_MARK
			|| hlow == IP4_TRANSLATED_MARK;
	}
	/**
	 * Takes the low 32 bits whether or not isIP4() holds.
	 */
	public int ip4i() { return (int) low; }
	public IP4 ip4() { return IP4.of(ip4i()); }

	public Net6 net(int maskSize) {
		return new Net6(this, maskSize);
	}

	public IP6Range to(IP6 last) {
		return IP6Range.of(this, last);
	}

	//Range6

	public IP6 first() { return this; }
	public IP6 last() { return this; }

	public boolean isFull() { return false; }

	public int width() { return 1; }
	public double rwidth() { return 1; }
	public double rwidthTo(IP6 last) {
		double s = rsizeTo(last);
		// log2 of the address count, so a 256-address span gives 8; -1 marks a reversed span.
		return s <= 0 ? -1 : MathTrait.log2(s);
	}
	public double rsizeTo(IP6 last) {
		// Gives -1 when last precedes this; otherwise the inclusive count as a double, which loses
		// exactness above 2^53.
		if (last.lt(this)) return -1;
		//1 + last - first; a wrapped low difference borrows one from the high one
		double s = Math.scalb(MathTrait.udouble(last.high - high - (Comparisons.ule(low, last.low) ? 0 : 1)), Long.SIZE);
		double l = MathTrait.udouble(last.low - low);
		s += l;
		// For this=(0,ALL), last=(1,0): the low difference wraps to 1, the high one borrows down
		// to 0, and the +1 gives 2 addresses.
		return s + 1;
	}

	public IP6Range asRange() {
		return new IP6Range(this, this);
	}

	public boolean isNet() { return true; }
	public Net6 asNet() { return net(BITS); }
	public List<Net6> asNets() { return Collections.singletonList(asNet()); }
	public List<Net6> asNets(List<Net6> nets) {
		nets.add(asNet()); return nets;
	}

	public boolean contains(IP6 ip) { return equals(ip); }
	public boolean contains(Range6 rng) {
		// An empty range counts as contained; otherwise both ends must equal this one address.
		return rng.isEmpty() || equals(rng.first()) && equals(rng.last());
	}

	/**
	 * True when this..last is exactly one CIDR block. If the highs differ, the block must span
	 * whole low halves (low 0, last.low ALL), and the test moves to high. Then l - f must equal
	 * the all-ones mask below the common prefix, which holds only if this has zeros and last has
	 * ones there. For lows 0x10 and 0x1f: x=0xf, n=60, l-f=0xf, so it is true.
	 */
	public boolean isNet(IP6 last) {
		long f, l, x;
		f = high; l = last.high; x = f ^ l;
		if (x == 0) { f = low; l = last.low; x = f ^ l; }
		else if (low != 0 || last.low != ALL) return false;
		int n = Long.numberOfLeadingZeros(x);
		// n == 64 occurs only in the low branch and means a single address.
		return n == Long.SIZE || l - f == ~0L >>> n;
	}
	/**
	 * Counts the common leading bits, the prefix length of the smallest net holding both; equal
	 * addresses give 64+64 = 128, equal highs with lows 0x10 and 0x1f give 64+60 = 124.
	 */
	public int netWidthContaining(IP6 last) {
		long f, l, x; int n;
		f = high; l = last.high; x = f ^ l;
		if (x == 0) {
			n = Long.SIZE; f = low; l = last.low; x = f ^ l;
		} else n = 0;
		return n + Long.numberOfLeadingZeros(x);
	}
	public IP6 netFirst(int w) {
		long h, l;
		if (w < Long.SIZE) {
			// w = 0 yields a zero mask, clearing all of high.
			h = high & ~(~0L >>> w); l = 0;
		} else {
			h = high;
			// w = 64 is split out because Java masks long shift counts to six bits, so ~0L << 64
			// would keep every bit instead of none.
			l = w == Long.SIZE ? 0 : low & ~0L << (BITS - w);
		}
		// Returns this when already the first address, avoiding an allocation.
		return h == high && l == low ? this : of(h, l);
	}
	public IP6 netLast(int w) {
		long h, l;
		if (w < Long.SIZE) {
			h = high | (~0L >>> w); l = ~0L;
		} else {
			h = high;
			// For w = 64 the shift by 64 would leave the fill mask empty, so the whole low half is
			// set explicitly.
			l = w == Long.SIZE ? ~0L : low | ~(~0L << (BITS - w));
		}
		return of(h, l);
	}
	/**
	 * The address is first when every bit after the ew prefix bits is zero; ew of 64 or more
	 * inspects only low, shifted left to drop prefix bits, while a shorter prefix needs low zero
	 * and the rest of high zero.
	 */
	public boolean isNetFirst(int ew) { //whether this is the first IP of its ew-bit net
		if (BITS <= ew) return true;
		long a;
		if (Long.SIZE <= ew) {
			ew -= Long.SIZE; a = low;
		} else if (low != 0) return false; else a = high;
		return a << ew == 0;
	}
	public boolean isNetLast(int ew) { //whether this is the last IP of its ew-bit net
		if (BITS <= ew) return true;
		long a;
		if (Long.SIZE <= ew) {
			ew -= Long.SIZE; a = low;
		} else if (low != ALL) return false; else a = high;
		// Same test on the inverted half: all bits after the prefix must be ones.
		return ~a << ew == 0;
	}
	/**
	 * w = 0 gives an empty mask and matches every address; w = 64 needs only equal highs and is
	 * split out for the shift-count reason in netFirst.
	 */
	public boolean netContains(int w, IP6 ip) {
		if (w < Long.SIZE) {
			long mask = ~(~0L >>> w);
			return (high & mask) == (ip.high & mask);
		} else if (high != ip.high) return false;
		if (w == Long.SIZE) return true;
		long mask = ~0L << (BITS - w);
		return (low & mask) == (ip.low & mask);
	}
	/**
	 * netContains(int, IP6) applied to both ends of rng.
	 */
	public boolean netContains(int w, Range6 rng) {
		IP6 first = rng.first(), last = rng.last();
		long f, l;
		if (w < Long.SIZE) {
			long mask = ~(~0L >>> w);
			f = high & mask;
			return f == (first.high & mask) && f == (last.high & mask);
		}
		else if (high != first.high || high != last.high) return false;
		if (w == Long.SIZE) return true;
		long mask = ~0L << (BITS - w);
		l = low & mask;
		return l == (first.low & mask) && l == (last.low & mask);
	}
	public List<Net6> netsTo(IP6 last) {
		return netsTo(new ArrayList<>(), last);
	}
	public List<Net6> netsTo(List<Net6> nets, IP6 last) {
		netsTo(1, nets, this, last); return nets;
	}
	/**
	 * Splits first..last (first <= last) into CIDR nets in ascending order. If the ends bound
	 * their common-prefix net, that net is the result. Otherwise the span crosses the two halves
	 * at middle, and each side is either a whole half or recursed on. For ::1..::6: w=125 and
	 * neither end is aligned; the left side gives ::1/128 and the /127 of ::3, the right the /127
	 * of ::4 and ::6/128.
	 */
	public static void netsTo(int n, List<Net6> nets, IP6 first, IP6 last) {
		int w = first.netWidthContaining(last);
		boolean l = first.isNetFirst(w), r = last.isNetLast(w);
		if (l && r) {
			Net6 net = first.net(w);
			nets.add(net);
		} else {
			// Last address of the lower half of the w-net; first lies at or below it and last
			// above, since they differ at the bit after the prefix.
			IP6 middle = first.netLast(w + 1);
			if (l) {
				Net6 net = first.net(w + 1);
				nets.add(net);
			} else netsTo(n - 1, nets, first, middle);
			if (r) {
				Net6 net = last.net(w + 1);
				nets.add(net);
			} else netsTo(n - 1, nets, middle.succ(), last);
		}
	}

	//Comparable<IP6>

	public int compareTo(IP6 that) { return cmp(that); }

	//Comparisons.Comparer<IP6>

	public int cmp(IP6 that) {
		// Unsigned order: high decides, low breaks ties.
		int c = Comparisons.ucompare(high, that.high);
		if (c == 0) c = Comparisons.ucompare(low, that.low);
		return c;
	}

	//Comparisons.Comparator<IP6>

	public boolean lt(IP6 that) { return compareTo(that) < 0; }
	public boolean le(IP6 that) { return compareTo(that) <= 0; }
	public boolean gt(IP6 that) { return compareTo(that) > 0; }
	public boolean ge(IP6 that) { return compareTo(that) >= 0; }

	//Comparisons.Relator<IP6>

	public int rel(IP6 that) {
		// Gives 0 when equal, -1 or 1 when this is directly before or after that, -2 or 2 when
		// further apart, and 2 for null.
		if (that == null) return 2;
		long uth = Bits.usign(high), uoh = Bits.usign(that.high);
		return uth < uoh ? lrel(uth, uoh, this, that, -1, -2)
			: uoh < uth ? lrel(uoh, uth, that, this, 1, 2)
			: lrel(low, that.low) ;
	}
	/**
	 * With differing highs, the pair is adjacent only if the highs differ by one, the smaller
	 * address has low ALL and the larger low 0.
	 */
	protected static int lrel(long uh1, long uh2, IP6 ip1, IP6 ip2, int less, int reallyless) {
		return uh1 + 1 < uh2 ? reallyless : ip1.low == ALL && ip2.low == 0 ? less
			: reallyless;
	}
	/**
	 * Equal highs: the lows alone decide, giving ±1 for a difference of one and ±2 beyond.
	 */
	protected static int lrel(long a, long b) {
		long ua = Bits.usign(a), ub = Bits.usign(b);
		return ua < ub ? (ua + 1 == ub ? -1 : -2)
			: ua > ub ? (ua == ub + 1 ? 1 : 2)
			: 0;
	}

	//Comparisons.LogicalComparator<IP6>

	public boolean llt(IP6 that) {
		// True only when this precedes that with at least one address between; adjacent, equal,
		// greater and null give false.
		if (that == null) return false;
		long l, uth, uoh;
		uth = Bits.usign(high); uoh = Bits.usign(that.high);
		if (uoh < uth) return false; else if (uth < uoh) {
			if (uth + 1 < uoh) return true;
			// Highs one apart: false only for the adjacent pair, low ALL then low 0.
			return low != ALL || that.low != 0;
		}
		l = Bits.usign(low); uoh = Bits.usign(that.low);
		return l < uoh && l + 1 < uoh;
	}

	//Comparisons.LogicalTotalComparator<IP6>

	public boolean ggt(IP6 that) {
		// A null argument gives true.
		return that == null || that.llt(this);
	}

	//Succeedable<IP6>

	public IP6 succ() {
		// Saturates: MAX returns itself; a full low half carries into high.
		if (low != ALL) return of(high, low + 1);
		return high != ALL ? of(high + 1, 0) : this;
	}

	//Preceedable<IP6>

	public IP6 pred() {
		// Saturates at MIN; a zero low half borrows from high and becomes ALL.
		if (low != 0) return of(high, low - 1);
		return high != 0 ? of(high - 1, ALL) : this;
	}
	public boolean isPred(IP6 x) {
		if (x == null) return false;
		// True when x is this plus one: the lows step by one, with a carry into high when x.low
		// wraps to 0; x.high != 0 rejects the wrap from MAX to ZERO.
		return low + 1 == x.low
			&& (x.low != 0 ? high == x.high
				: high + 1 == x.high && x.high != 0);
	}

	//Bounded<IP6>

	public IP6 min() { return MIN; }
	public IP6 max() { return MAX; }

	public boolean isMin() { return high == 0 && low == 0; }
	public boolean isMax() { return high == ALL && low == ALL; }

	public byte[] getAddress() {
		byte[] bs = new byte[BYTES];
		// Big-endian, the network byte order.
		unsafeEncodeTo(bs, 0);
		return bs;
	}

	public InetAddress getInetAddress() {
		byte[] bs = getAddress();
		try {
			// For an IPv4-mapped value the JDK returns an Inet4Address, which of(InetAddress) maps
			// back to the same IP6.
			return InetAddress.getByAddress(bs);
		} catch (UnknownHostException cannotHappen) {
			//InetAddress.getByAddress actually requires a 4 or 16 address.
			throw new RuntimeException(cannotHappen);
		}
	}

	public static void checkLength(int len) {
		// Throws through badLength for any length other than 16.
		if (len != BYTES) badLength(len);
	}
	public static void badLength(int len) {
		throw new IllegalArgumentException("An IPv6 is exactly " + BYTES
				+ " bytes, but it was given " + len + " bytes");
	}
}
