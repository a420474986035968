package galtavo.net;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import galtavo.lang.Bits;
import galtavo.lang.Comparisons;
import galtavo.lang.FiniteDiscrete;
import galtavo.util.range.DiscreteRange;

/**
 * An IPv4 address, like <tt>192.168.1.212</tt>.
 * <p>
 * Such an address is nothing more than a 32-bits vector. It is immutable. In
 * addition, it perfectly fits in an <tt>int</tt>{@link #getIP() (primitive or
 * boxed)}.
 * <p>
 * The <tt>int</tt> value is ordered as unsigned: {@link #MIN} is
 * {@code 0x00000000} and {@link #MAX} is {@value #ALL}.
 * 
 * @see TreeIP4Map
 * @see ArrayIP4Map
 */
public class IP4 implements FiniteDiscrete<IP4>, Range4 {
	/** IPv4 is a 32-bits vector. */
	public static final int BITS = 32;
	/** As 8 bits represent one byte, an IPv4 is represented with 4 bytes. */
	public static final int BYTES = 4;
	/** {@value}. The value with all bits set. */
	public static final int ALL = -1;
	/**
	 * Length of a {@link CharSequence} representing an IPv4 in the classful
	 * format (dot-decimal notation, resulting in something like
	 * <tt>255.255.255.255</tt>). It is <tt>15</tt>: three dots and 12
	 * digits.
	 */
	public static final int CHARS = 15;

	/** The immutable value. */
	protected final int ip;

	/** Creates an instance from its value. */
	public IP4(int ip) {
		// Any int is a valid address, so nothing is checked. The sign of the int carries no
		// meaning.
		this.ip = ip;
	}

	/** The IPv4 address {@code 0.0.0.0}. */
	public static IP4 ZERO = of(0);
	/** An alias for {@link #ZERO}. */
	public static IP4 MIN = ZERO;
	/** The IPv4 address {@code 255.255.255.255}. */
	public static IP4 MAX = of(IP4.ALL);

	/** Direct instantiation. No control over passed value. */
	public static IP4 of(int ip) {
		return new IP4(ip);
	}

	/**
	 * Makes an {@link IP4} from its parts, as in <tt>a.b.c.d</tt>. Only the
	 * lowest 8 bits of each part are used.
	 */
	public static IP4 of(int x, int y, int z, int w) {
		// Example: of(192, 168, 1, 212) gives 0xC0A801D4, which is negative as a signed int.
		return new IP4(ip(x, y, z, w));
	}

	/**
	 * Throws IllegalArgumentException unless exactly 4 bytes are given. The first byte is the most
	 * significant.
	 */
	public static IP4 of(byte[] bytes) {
		return new IP4(ip(bytes));
	}

	public static IP4 of(InetAddress obj) {
		// A null input gives null. The ofnn variants require a non-null argument.
		return obj == null ? null : ofnn(obj);
	}

	public static IP4 ofnn(InetAddress obj) {
		// An InetAddress whose getAddress() is not 4 bytes long (an IPv6 one, for instance) makes
		// ip(byte[]) throw IllegalArgumentException.
		return of(ip(obj));
	}

	public static IP4 of(InetSocketAddress obj) {
		return obj == null ? null : ofnn(obj);
	}

	public static IP4 ofnn(InetSocketAddress obj) {
		return of(ip(obj));
	}

	public static IP4 of(SocketAddress obj) {
		return obj == null ? null : ofnn(obj);
	}

	public static IP4 ofnn(SocketAddress obj) {
		// Only InetSocketAddress is understood. Any other SocketAddress throws
		// IllegalArgumentException.
		return of(ip(obj));
	}

	public static IP4 parsing(String str) {
		return of(ipParsing(str));
	}

	/**
	 * The result has the same length and order as the input. One malformed string aborts the whole
	 * call.
	 */
	public static IP4[] parsing(String[] strs) {
		IP4[] ips = new IP4[strs.length];
		for (int i = 0; i < strs.length; i++) {
			ips[i] = parsing(strs[i]);
		}
		return ips;
	}

	public static IP4 parsing(byte[] arr) {
		return IP4.parsing(arr, 0, arr.length);
	}

	public static IP4 parsing(byte[] arr, int start, int len) {
		return of(ipParsing(arr, start, len));
	}

	// //////////////////////////////////////////////////////////////////////////////
	// supports and translations

	public static int ip(int x, int y, int z, int w) {
		// Masking each part to 8 bits undoes sign extension. A byte holding 0xC0 widens to
		// 0xFFFFFFC0, and the mask brings it back to 0xC0.
		return (((x) & 0xff) << 24) | (((y) & 0xff) << 16) | (((z) & 0xff) << 8) | (((w) & 0xff));
	}

	public static int ip(byte[] bytes) {
		if (bytes == null || bytes.length != BYTES)
			throw new IllegalArgumentException("An IPv" + BYTES + " must have " + BYTES + " bytes");
		return ip(bytes[0], bytes[1], bytes[2], bytes[3]);
	}

	public static int ip(InetAddress obj) {
		return ip(obj.getAddress());
	}

	public static int ip(InetSocketAddress obj) {
		return ip(obj.getAddress());
	}

	public static int ip(SocketAddress obj) {
		if (obj instanceof InetSocketAddress)
			return ip((InetSocketAddress) obj);
		else
			throw new IllegalArgumentException("Don't know how to get an IP4 from " + obj);
	}

	// //////////////////////////////////////////////////////////////////////////////
	// parsing strings

	public static int ipParsing(String ip) {
		return parser().parseAsInt(ip);
	}

	public static int ipParsing(byte[] arr) {
		return ipParsing(arr, 0, arr.length);
	}

	public static int ipParsing(byte[] arr, int start, int len) {
		return parser().parseAsInt(arr, start, len);
	}

	public static IP4Parser parser() {
		// A new parser is made on every call, so parsers never share state between calls.
		return new NatDottedIP4Parser();
	}

	// //////////////////////////////////////////////////////////////////////////////
	// decoding & encoding bytes

	// O(decodeLength=4) constant time
	public static IP4 decoding(byte[] b) {
		return decoding(b, 0, b.length);
	}

	public static IP4 decoding(byte[] b, int ofs, int len) {
		// len is used as an end position relative to ofs: at least 4 bytes must lie between ofs
		// and len. Returns null when they don't, rather than throwing.
		return len - ofs < BYTES ? null : of(ipDecoding(b, ofs));
	}

	public static IP4 decoding(ByteBuffer b) {
		// Reads through getInt, which advances the position by 4 and uses the buffer's byte order.
		// It matches the byte[] path only when that order is big-endian.
		return b.remaining() < BYTES ? null : of(ipDecoding(b));
	}

	public static int ipDecoding(byte[] b) {
		return ipDecoding(b, 0);
	}

	public static int ipDecoding(byte[] b, int ofs) {
		// There is no bounds check. Fewer than 4 bytes from ofs throws
		// ArrayIndexOutOfBoundsException.
		return ip(b[ofs + 0], b[ofs + 1], b[ofs + 2], b[ofs + 3]);
	}

	public static int ipDecoding(ByteBuffer bb) {
		return bb.getInt();
	}

	// O(encodeLength=4) constant time
	public static byte[] encoded(int ip) {
		return new byte[] { (byte) get0(ip), (byte) get1(ip), (byte) get2(ip), (byte) get3(ip) };
	}

	public static boolean encodeTo(int ip, byte[] where, int ofs, int len) {
		// Returns false without writing anything when fewer than 4 bytes lie between ofs and len.
		if (len - ofs < BYTES)
			return false;
		unsafeEncodeTo(ip, where, ofs);
		return true;
	}

	public static boolean encodeTo(int ip, ByteBuffer where) {
		if (where.remaining() < BYTES)
			return false;
		unsafeEncodeTo(ip, where);
		return true;
	}

	// non-checked version
	public static void unsafeEncodeTo(int ip, byte[] b, int ofs) {
		b[ofs + 0] = (byte) get0(ip);
		b[ofs + 1] = (byte) get1(ip);
		b[ofs + 2] = (byte) get2(ip);
		b[ofs + 3] = (byte) get3(ip);
	}

	public static void unsafeEncodeTo(int ip, ByteBuffer bb) {
		bb.putInt(ip);
	}

	public byte[] encoded() {
		return encoded(ip);
	}

	public boolean encodeTo(byte[] where, int ofs, int len) {
		return encodeTo(ip, where, ofs, len);
	}

	public boolean encodeTo(ByteBuffer where) {
		return encodeTo(ip, where);
	}

	// //////////////////////////////////////////////////////////////////////////////
	// footprint

	public int getIP() {
		return ip;
	}

	public static int get0(int ip) {
		// The unsigned shift already yields 0..255, so no mask is needed. An arithmetic shift
		// would make the top byte negative from 128 upward.
		return ip >>> (BITS - 8);
	}

	public static int get1(int ip) {
		return ((ip >>> 16)) & 0xff;
	}

	public static int get2(int ip) {
		return ((ip >>> 8)) & 0xff;
	}

	public static int get3(int ip) {
		return ip & 0xff;
	}

	public int get0() {
		return get0(ip);
	}

	public int get1() {
		return get1(ip);
	}

	public int get2() {
		return get2(ip);
	}

	public int get3() {
		return get3(ip);
	}

	public static byte[] address(int ip) {
		return encoded(ip);
	}

	public byte[] getAddress() {
		return address(ip);
	}

	/**
	 * The result is always built from exactly 4 bytes.
	 */
	public static InetAddress inetAddress(int ip) {
		byte[] addr = address(ip);
		try {
			return InetAddress.getByAddress(addr);
		}
		catch (UnknownHostException cannotHappen) {
			// getByAddress throws UnknownHostException only for an illegal address length, and 4
			// bytes is always legal.
			throw new RuntimeException(cannotHappen);
		}
	}

	public InetAddress getInetAddress() {
		return inetAddress(ip);
	}

	// //////////////////////////////////////////////////////////////////////////////

	public boolean isPrivate() {
		// Tests the PRIVATE nets directly, while isPublic goes through the kind lookup map.
		return IP4Kind.PRIVATE.contains(ip);
	}

	public boolean isPublic() {
		return kind() == IP4Kind.PUBLIC;
	}

	public IP4Kind kind() {
		return IP4Kind.byIPFast(ip);
	}

	public Net4 net(int n) {
		return new Net4(this, n);
	}

	public IP4Range to(IP4 other) {
		return IP4Range.of(this, other);
	}

	@Override
	public int firstIP() {
		return ip;
	}

	@Override
	public int lastIP() {
		return ip;
	}

	@Override
	public IP4 first() {
		return this;
	}

	@Override
	public IP4 last() {
		return this;
	}

	@Override
	public double rwidth() {
		return 0f;
	}

	// //////////////////////////////////////////////////////////////////////////////

	@Override
	public long size() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean isFull() {
		return false;
	}

	@Override
	public IP4Range asRange() {
		return new IP4Range(ip, ip);
	}

	@Override
	public boolean isNet() {
		return true;
	}

	@Override
	public Net4 asNet() {
		// A /32 net, holding only this address.
		return new Net4(this, BITS);
	}

	// //////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean contains(int ip) {
		return this.ip == ip;
	}

	@Override
	public boolean contains(int first, int second) {
		return this.ip == first && this.ip == second;
	}

	@Override
	public boolean contains(DiscreteRange<IP4> rng) {
		// True only when the range is exactly this one address.
		return this.ip == rng.first().getIP() && this.ip == rng.last().getIP();
	}

	// //////////////////////////////////////////////////////////////////////////////

	@Override
	public int hashCode() {
		// The raw value is the hash, which is consistent with equals.
		return ip;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IP4 && equals((IP4) obj);
	}

	public boolean equals(IP4 other) {
		return other != null && this.ip == other.ip;
	}

	// //////////////////////////////////////////////////////////////////////////////

	@Override
	public int compareTo(IP4 other) {
		return cmp(other);
	}

	@Override
	public int cmp(/*nullable*/ IP4 other) {
		// null ranks below every address, so comparing against null returns 1 rather than
		// throwing.
		return other == null ? 1 : cmp(this.ip, other.ip);
	}

	public static int cmp(int a, int b) {
		return Comparisons.ucompare(a, b);
	}

	// //////////////////////////////////////////////////////////////////////////////

	// the linear ordering of IPv4 addresses allows to use a more efficient
	// set of functions for relating them.

	// -2 means "strict lower"
	// -1 means "immediately lower" (predecessor)
	//  0 means "equal"
	// +1 means "immediately higher" (successor)
	// +2 means "strictly higher"
	//     3 means "undefined" (other is null)
	@Override
	public int rel(/*nullable*/ IP4 other) {
		return other == null ? 3 : rel(ip, other.ip);
	}

	// lower by more than one
	@Override
	public boolean llt(/*nullable*/ IP4 x) {
		return x != null && llt(ip, x.ip);
	}

	// lower than
	@Override
	public boolean lt(/*nullable*/ IP4 x) {
		return x != null && lt(ip, x.ip);
	}

	// lower or equal than
	@Override
	public boolean le(IP4 x) {
		return x != null && le(ip, x.ip);
	}

	// grater or equal than
	@Override
	public boolean ge(/*nullable*/ IP4 x) {
		// Like gt and ggt, this treats null as lower than any address and returns true. lt, le and
		// llt return false for null.
		return x == null || ge(ip, x.ip);
	}

	// greater than
	@Override
	public boolean gt(/*nullable*/ IP4 x) {
		return x == null || gt(ip, x.ip);
	}

	// greater by more than one
	@Override
	public boolean ggt(/*nullable*/ IP4 x) {
		return x == null || ggt(ip, x.ip);
	}

	public static boolean lt(final int ip0, final int ip1) {
		return Comparisons.ult(ip0, ip1);
	}

	public static boolean le(final int ip0, final int ip1) {
		return Comparisons.ule(ip0, ip1);
	}

	public static boolean gt(final int ip0, final int ip1) {
		return Comparisons.ugt(ip0, ip1);
	}

	public static boolean ge(final int ip0, final int ip1) {
		return Comparisons.uge(ip0, ip1);
	}

	// -2 means "strict lower"
	// -1 means "immediately lower" (predecessor)
	//  0 means "equal"
	// +1 means "immediately higher" (successor)
	// +2 means "strictly higher"
	public static int rel(final int ip0, final int ip1) {
		// `lt` and `succ` assume unsigned ordering,
		// but IP4 internal representation is signed.

		// I can't avoid all these comparisons,
		// so at least do this signed to unsigned
		// conversion only once:

		final int ua = Bits.usign(ip0);
		final int ub = Bits.usign(ip1);

		return ua < ub ? ((ua + 1 == ub ? -1 : -2))
			: ua > ub ? ((ua == ub + 1 ? 1 : 2))
			: 0;
	}

	// long lower than
	public static boolean llt(final int ip0, final int ip1) {
		// `lt` and `succ` assume unsigned ordering,
		// but IP4 internal representation is signed.

		// I can't avoid all these comparisons,
		// so at least do this signed to unsigned
		// conversion only once:

		final int ua = Bits.usign(ip0);
		final int ub = Bits.usign(ip1);

		// 5 against 6 is false (adjacent), and 5 against 7 is true.
		return ua < ub && ua + 1 < ub;
	}

	// long greater than
	public static boolean ggt(final int ip0, final int ip1) {
		return llt(ip1, ip0);
	}

	public static int succ(int ip) {
		return ip == -1 ? -1 : ip + 1;
	}

	public static int pred(int ip) {
		return ip == 0 ? 0 : ip - 1;
	}

	@Override
	public IP4 succ() {
		// At MAX this returns the same instance, not a new one.
		return ip == -1 ? this : of(ip + 1);
	}

	@Override
	public IP4 pred() {
		return ip == 0 ? this : of(ip - 1);
	}

	@Override
	public boolean isPred(IP4 other) {
		return other != null && isPred(other.ip);
	}

	public boolean isPred(int ip) {
		return isPred(this.ip, ip);
	}

	public static boolean isPred(int a, int b) {
		// `b == 0` would only come from `a` wrapping around the maximum
		return a + 1 == b && b != 0;
	}

	// //////////////////////////////////////////////////////////////////////////////
	// instances:

	@Override
	public IP4 min() {
		return MIN;
	}

	@Override
	public IP4 max() {
		return MAX;
	}

	@Override
	public boolean isMin() {
		return ip == 0;
	}

	@Override
	public boolean isMax() {
		return ip == -1;
	}

	// //////////////////////////////////////////////////////////////////////////////
	// string:

	// O(1) constant time
	public static void toString(StringBuilder sb, int ip) {
		// Parts are unpadded decimals, for example 10.0.0.1.
		sb.append(get0(ip)).append('.').append(get1(ip)).append('.').append(get2(ip)).append('.').append(get3(ip));
	}

	// O(1) constant time
	public static String toString(int ip) {
		// Capacity 15 equals CHARS, the longest form 255.255.255.255.
		StringBuilder sb = new StringBuilder(3 + 1 + 3 + 1 + 3 + 1 + 3);
		toString(sb, ip);
		return sb.toString();
	}

	/** Appends the dot-decimal form, with unpadded parts. */
	public void toString(StringBuilder sb) {
		toString(sb, ip);
	}

	// O(1) constant time
	@Override
	public String toString() {
		return toString(ip);
	}

}
