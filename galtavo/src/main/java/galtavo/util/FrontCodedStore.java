/*
 * stores a sequence of byte strings in one growing byte array. Each element is written as a record
 * holding how many leading bytes it shares with the element before it, then only its remaining
 * tail bytes. add runs each input through a FrontDiscover that holds the previous element to get
 * the shared length, then writes a header byte, the two lengths and the tail. Reading goes forward
 * only: BytesIterator and relativeIndexOf replay records through their own FrontDiscover,
 * rebuilding each element from the one before it, so decoding must start at a record boundary with
 * the preceding element known.
 */
package galtavo.util;

import java.util.Iterator;

import galtavo.io.Charsets;
import galtavo.io.coding.ByteAdditiveCoding;
import galtavo.lang.Bits;
import galtavo.lang.MemUsage;

/**
 * sequential collection of variable length elements with space minimization by
 * front coded substitution; both encoding and minimization are driven by
 * substitution on the elements, and this process performs well if elements
 * share long common prefixes like in sorted arrays of strings; however,
 * backward movement in this collection needs full scan to recovery elements
 * and operations like {@code indexOf} are restricted to a relative introductory
 * search or a sort of parallel iteration
 */
public class FrontCodedStore
implements Iterable<byte[]> {

	public static final int DEFAULT_INITIAL_CAPACITY = 1024;

	/**
	 * encoded records fill the first used bytes; everything after them is spare capacity.
	 */
	protected byte[] store;
	/**
	 * byte count of the encoded records, which is also the offset where the next record starts.
	 */
	protected int used;
	/**
	 * number of elements added, counted once per add call.
	 */
	protected int size;
	/* stats */
	protected int unencodedBytes;
	/* encode helpers */
	protected FrontDiscover adder;

	public FrontCodedStore() {
		this(DEFAULT_INITIAL_CAPACITY);
	}

	public FrontCodedStore(int initialCapacity) {
		store = new byte[initialCapacity];
		used = 0;
		size = 0;
		unencodedBytes = 0;
		adder = null;
	}

	public MemUsage memUsage() {
		return MemUsage.object().incRef(2).incInt(3L).inc(store);
	}

	public boolean isEmpty() {
		return size == 0;
	}
	public int size() {
		return size;
	}
	public int byteLength() {
		return used;
	}
	/**
	 * same value as byteLength, read as the byte offset where the next added element's record will
	 * begin; it can serve as init for relativeIndexOf, with that element's predecessor as rs.
	 */
	public int nextOffset() {
		return used;
	}

	@Override
	public Iterator<byte[]> iterator() {
		return new BytesIterator();
	}

	public void add(String e) {
		this.add(Charsets.utf8(e));
	}
	public void add(byte[] bs) {
		this.add(bs,0,bs.length);
	}
	public void add(byte[] bs, int off, int len) {
		// shared is the length of the common prefix with the previous element, and this call has
		// already made the adder hold the new element. For example, after "apple", adding "apply"
		// gives shared 4 and a tail of "y".
		final int shared = this.ensureAdder().substitute(bs,off,len);
		this.add0(shared,bs,off+shared,len-shared);
		size++;
		unencodedBytes += len;
	}
	protected void add0(int shared, byte[] bs, int off, int len) {
		// capacity for the whole record is reserved before encodeLengths writes at used, so
		// encodedSize must count exactly the bytes that the two writes below produce.
		this.ensureCapacity(encodedSize(shared,len));
		encodeLengths(shared,len);
		this.addBytes(bs,off,len);
	}
	protected int encodedSize(int shared, int tail) {
		return 1 + encodedLengthSize(shared) + encodedLengthSize(tail) + tail;
	}
	protected void encodeLengths(int shared, int tail) {
		int init = used;
		// the header is zeroed first because encodeLength ORs the nibbles into it; shared goes
		// into the high nibble and tail into the low one, the order in which substituteFromEncoded
		// reads them back.
		store[used++] = 0;
		used += encodeLength(init,4,used,shared);
		used += encodeLength(init,0,used,tail);
	}
	protected int encodedLengthSize(int n) {
		return ByteAdditiveCoding.size(4,n);
	}
	protected int encodeLength(int off0, int shift, int off1, int n) {
		// the nibble saturates at 15, so shared 3 and tail 20 give the header 0x3f; the full value
		// still goes to the 4-bit additive coding, and width() reports how many bytes that wrote.
		store[off0] |= Math.min(0xf,n)<<shift;
		ByteAdditiveCoding ac = ByteAdditiveCoding.bits(4);
		ac.encode(n,store,off1);
		return ac.width();
	}
	protected void addBytes(byte[] bs, int off, int len) {
		System.arraycopy(bs,off,store,used,len);
		used += len;
	}

	protected FrontDiscover ensureAdder() { if(adder == null) { adder = new FrontDiscover(); } return adder; }

	public void minimize() {
		// with the adder gone, the next add finds no previous element, so shared is 0 and that
		// element is stored whole; decoding still works because a keep of 0 needs no earlier
		// bytes.
		adder = null;
		if(used < store.length) { this.resizeTo(used); }
	}
	protected void ensureCapacity(int cap) { if(used+cap > store.length) { this.growCapacity(cap); } }
	protected void growCapacity(int cap) {
		// the array at least doubles: with 1024 bytes, used 1020 and a 10-byte record, it grows to
		// 2048.
		int newlen = Math.max(used+cap,store.length*2);
		this.resizeTo(newlen);
	}
	protected void resizeTo(int newlen) {
		store = ArrayTrait.adjust(store,newlen);
	}

	/* search */

	public int indexOf(String e) {
		return this.indexOf(Charsets.utf8(e));
	}
	public int indexOf(byte[] bs) {
		return this.indexOf(bs,0,bs.length);
	}
	public int indexOf(byte[] bs, int off, int len) {
		// scans every element from offset 0 with an empty previous element and returns the index
		// of the first equal one, or -1.
		return this.relativeIndexOf(new FrontDiscover(),0,size,bs,off,len);
	}
	public int relativeIndexOf(byte[] rs, int roff, int rlen, int init, int count, byte[] bs) {
		return this.relativeIndexOf(rs,roff,rlen,init,count,bs,0,bs.length);
	}
	public int relativeIndexOf(byte[] rs, int roff, int rlen, int init, int count, byte[] bs, int boff, int blen) {
		// rs seeds the decoder with the element that precedes the record at byte offset init; the
		// first record's shared prefix refers to it.
		return this.relativeIndexOf(new FrontDiscover().load(rs,roff,rlen),init,count,bs,boff,blen);
	}
	public int relativeIndexOf(FrontDiscover fd, int init, int count, byte[] bs, int boff, int blen) {
		// init is a byte offset into store that must start a record, and count caps how many
		// records are examined. The returned index counts from that record, not from the start of
		// the store.
		for(int i=0,soff=init; i<count && soff<used; i++) {
			int read = fd.substituteFromEncoded(store,soff);
			if(fd.equals(bs,boff,blen)) { return i; }
			soff += read;
		}
		return -1;
	}
	protected class FrontDiscover {

		protected byte[] last;
		protected int used;

		public FrontDiscover() {
			last = new byte[16*8];
			used = 0;
		}

		public int length() { return used; }
		public byte[] copyBytes() { return ArrayTrait.copyOf(last,used); }
		public boolean equals(byte[] bs, int off, int len) { return ArrayTrait.equals(last,0,used,bs,off,len); }

		public FrontDiscover load(byte[] bs, int off, int len) { this.substitute(0,bs,off,len); return this; }
		public int substitute(byte[] bs, int off, int len) {
			int i = ArrayTrait.firstDiff(last,0,used,bs,off,len);
			this.substitute(i,bs,off+i,len-i);
			return i;
		}
		public void substitute(int keep, byte[] bs, int off, int len) {
			this.ensureSpace(keep,len);
			System.arraycopy(bs,off,last,keep,len);
			used = keep+len;
		}
		/**
		 * reverses encodeLengths: the header nibbles start the decoding of keep and tail, the tail
		 * bytes replace everything after keep in last, and the return value is the record's total
		 * byte length, which callers use to step to the next record.
		 */
		public int substituteFromEncoded(byte[] store, int off) {
			int i=off, h=Bits.ubyte(store[i++]);
			ByteAdditiveCoding ac = ByteAdditiveCoding.bits(4);
			int keep = ac.decode(h>>4,store,i); i += ac.width();
			int tail = ac.decode(h&0xf,store,i); i += ac.width();
			this.substitute(keep,store,i,tail);
			i += tail;
			return i-off;
		}

		protected void ensureSpace(int keep, int len) { if(keep+len > last.length) { this.growTo(keep,len); } }
		/**
		 * only the first keep bytes are copied because substitute overwrites everything after them
		 * right away; the new length at least doubles.
		 */
		protected void growTo(int keep, int len) {
			int newlen = Math.max(keep+len,2*last.length);
			byte[] newlast = new byte[newlen];
			System.arraycopy(last,0,newlast,0,keep);
			last = newlast;
		}

	}
	public class BytesIterator
	implements Iterator<byte[]> {

		protected final FrontDiscover fd;
		protected int off;
		/**
		 * true while fd holds an element that has been decoded but not yet returned, so repeated
		 * hasNext calls decode nothing more.
		 */
		protected boolean ready;

		public BytesIterator() {
			fd = new FrontDiscover();
			off = 0;
			ready = false;
		}

		@Override
		public boolean hasNext() {
			this.ensureNext();
			return ready;
		}

		@Override
		public byte[] next() {
			this.ensureNext();
			if(!ready) { Iterators.endReached(); }
			ready = false;
			// a copy is returned because fd's buffer is reused for the next element.
			return fd.copyBytes();
		}

		protected void ensureNext() { if(!ready) { this.findNext(); } }
		protected void findNext() {
			// once past the last record, ready stays false; hasNext reports that, and next hands
			// it to Iterators.endReached.
			if(used <= off) { return; }
			final int read = fd.substituteFromEncoded(store,off);
			off += read;
			ready = true;
		}

		@Override public void remove() { Iterators.removeNotSupported("iterators of FrontCodedStore"); }
		@Override public String toString() { return "Iterator[of: "+FrontCodedStore.this+"]"; }

	}

	@Override
	public String toString() {
		return "FrontCodedStore[]";
	}
	public String info() {
		return "FrontCodedStore[size: "+size+", store size: "+store.length+", encoded bytes: "+used+", unencoded bytes: "+unencodedBytes+"]";
	}

}
