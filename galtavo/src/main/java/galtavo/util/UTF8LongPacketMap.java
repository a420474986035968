/*
 * Keeps string-to-long mappings in one growing byte array, as a run of records appended by put.
 * The array opens with an EOK byte. Each record then holds the value as vw base-255 digits (most
 * significant first), the raw key bytes, and an EOK byte. Digits stay below 255 and UTF-8 text
 * never holds byte 0xFF, so an EOK can only mark the end of a key. seqget scans records in order,
 * while binget and lleEntry bisect the byte range and step back to the nearest EOK to find where a
 * record starts, which gives right answers only when keys were put in ascending unsigned byte
 * order. Entries and the iterator read records in place through key and value.
 */
package galtavo.util;

import java.util.Iterator;
import java.util.Map;

import galtavo.lang.Bits;
import galtavo.lang.Comparisons;
import galtavo.lang.MathTrait;
import galtavo.lang.MemUsage;

/**
 * A map where keys are UTF-8 strings and values are long integers.
 */
public class UTF8LongPacketMap {

	/**
	 * A base of 255 keeps every value digit in 0..254, leaving byte 255 free to end keys.
	 */
	public static final int BASE = 255;
	public static final byte EOK = (byte) 255;
	public static final int DEFAULT_INITIAL_CAPACITY = 1024;
	
	protected final long maxValue;
	/**
	 * Fixed number of digit bytes each record spends on its value, derived from maxValue once, so
	 * every record's key starts vw bytes after the record start.
	 */
	protected final int vw;
	
	protected byte[] store;
	/**
	 * size counts records; used counts bytes of store in use, including the leading EOK, so an
	 * empty map has used 1.
	 */
	protected int size;
	protected int used;
	
	public UTF8LongPacketMap(long maxValue) {
		this(maxValue,UTF8LongPacketMap.DEFAULT_INITIAL_CAPACITY);
	}
	/**
	 * The constructor writes the leading EOK at once, so initialCapacity must be at least 1.
	 */
	public UTF8LongPacketMap(long maxValue,int initialCapacity) {
		this.maxValue = maxValue;
		this.vw = MathTrait.digits(BASE,maxValue);
		this.store = new byte[initialCapacity];
		this.size = 0;
		this.used = 0;
		this.addEOK();
	}

	public MemUsage memUsage() {
		return MemUsage.object().incLong(1).incInt(3).incRef(1).
			inc(this.store);
	}

	public boolean isEmpty() {
		return this.size==0;
	}
	public int size() {
		return this.size;
	}
	

	public java.util.Iterator<java.util.Map.Entry<ArrayWrapper.Bytes,Long>>
	entriesIterator() {
		return new EntriesIterator();
	}
	
	public void put(String key,long value) {
		this.put(galtavo.io.Charsets.utf8(key),value);
	}
	public void put(byte [] key,long value) {
		this.put(key,0,key.length,value);
	}
	/**
	 * Room for the whole record is reserved before any byte is written, so the three appends never
	 * index past the array. There is no duplicate check: putting a key twice stores two records.
	 */
	public void put(byte [] key,int off,int len,long value) {
		if ( value<0 || this.maxValue < value ) {
			this.badValue(value);
		}
		
		this.ensureCapacity( this.vw + len + 1 );
		this.addValue(value);
		this.addKey(key,off,len);
		this.addEOK();
		this.size += 1;
	}
	
	
	public long seqget(String key) {
		return this.seqget(galtavo.io.Charsets.utf8(key));
	}
	public long seqget(byte [] key) {
		return this.seqget(key,0,key.length);
	}
	/**
	 * Linear search from the leading EOK to the final one; -1 means absent, which no stored value
	 * can be, since put rejects negative values.
	 */
	public long seqget(byte [] key,int off,int len) {
		return this.seqget(0,this.used-1,key,off,len);
	}
	
	public long binget(String key) {
		return this.binget(galtavo.io.Charsets.utf8(key));
	}
	public long binget(byte [] key) {
		return this.binget(key,0,key.length);
	}
	/**
	 * Same result as seqget, but by bisection, so it needs records put in ascending key order.
	 */
	public long binget(byte [] key,int off,int len) {
		return this.binget(0,this.used-1,key,off,len);
	}

	
	public MapEntry.UTF8Long lleEntry(String key) {
		return this.lleEntry(galtavo.io.Charsets.utf8(key));
	}
	public MapEntry.UTF8Long lleEntry(byte [] key) {
		return this.lleEntry(key,0,key.length);
	}
	public MapEntry.UTF8Long lleEntry(byte [] key,int off,int len) {
		return this.lleEntry(0,this.used-1,key,off,len);
	}
	
	
	
	/**
	 * Example: with vw 2, the value 300 is written as digits 1 then 45, since 300 = 1*255 + 45.
	 */
	protected void addValue(long v) {
		long tv = v;
		for ( int i=this.vw-1 ; 0 <= i ; --i ) {
			this.store[this.used+i] = (byte) (tv % BASE);
			tv /= BASE;
		}
		this.used += this.vw;
	}
	
	protected long value(int off) {
		return this.value(this.store,off);
	}
	/**
	 * Reverses addValue: the digits 1 and 45 give 1*255 + 45 = 300.
	 */
	protected long value(/*immutable*/ byte [] store,int off) {
		long v = 0;
		for ( int i=0 ; i < this.vw ; ++i ) {
			v = BASE*v + Bits.ubyte(store[off+i]);
		}
		return v;
	}
	
	protected void addKey(byte [] key,int off,int len) {
		System.arraycopy(key,off,this.store,this.used,len);
		this.used += len;
	}
	protected ArrayWrapper.Bytes key(int off) {
		return this.key(this.store,off);
	}
	/**
	 * off is a record start; the key runs from just past the value digits up to, not including,
	 * its EOK.
	 */
	protected ArrayWrapper.Bytes key(/*immutable*/ byte [] store,int off) {
		int init = off + this.vw;
		int end = eok(store,init);
		return ArrayWrapper.wrapRange(store,init,end);
		
	}
	protected void addEOK() {
		this.store[this.used++] = EOK;
	}
	
	/**
	 * init and end are EOK positions. eqKey returns the EOK ending the key it checked, so the next
	 * record begins at next+1.
	 */
	protected long seqget(int init,int end,byte [] key,int off,int len) {
		int next;
		for ( int i=init+1 ; i < end ; i = next+1 ) {
			next = eqKey(i+this.vw,key,off,len);
			if ( next==0 ) return value(i);
		}
		return -1;		
	}
	
	
	/**
	 * lo and hi always sit on EOK positions. mid is walked back to the EOK before its record; a
	 * smaller probe sets hi to that EOK, and a larger probe sets lo to the EOK ending the record,
	 * as returned by cmpKey. The loop ends with lo >= hi when no record is left, giving -1, while
	 * a match breaks with lo < hi.
	 */
	protected long binget(int init,int end,byte [] key,int off,int len) {
		int lo = init;
		int hi = end;
		int mid = lo;
		while  ( lo < hi ) {
			mid = (lo+hi)/2;
			while ( this.store[mid] != EOK ) --mid;
			int cmp = cmpKey(mid+1+this.vw,key,off,len);
			if ( cmp < 0 ) hi = mid;
			else if ( cmp == 0 ) break;
			else lo = cmp;
		}
		return lo>=hi? -1 : value(mid+1);
	}

	protected long binseqget(int init,int end,int total,int withSeq,
	byte [] key,int off,int len) 
	{
		// sep is the range width in bytes under which bisection stops and seqget scans the rest;
		// the long cast keeps the product from overflowing int. Example: withSeq 1, total 8 and an
		// 800-byte range give sep 100.
		int sep = (int) ( withSeq*((long)(end-init))/total );
		int lo = init;
		int hi = end;
		while  ( (hi-lo) > sep ) {
			int mid = (lo+hi)/2;
			while ( this.store[mid] != EOK ) --mid;
			int cmp = cmpKey(mid+1+this.vw,key,off,len);
			if ( cmp < 0 ) hi = mid;
			else if ( cmp > 0 ) lo = cmp;
			else return value(mid+1);
		}
		return seqget(lo,hi,key,off,len);
	}
	
	
	/**
	 * last keeps the EOK before the latest visited record whose key was not greater than the
	 * probe, since only those move lo rightward; the result is null when every visited key was
	 * greater.
	 */
	protected MapEntry.UTF8Long lleEntry(int init,int end,byte [] key,int off,int len) {
		int lo = init;
		int hi = end;
		int mid = lo;
		int last = -1;
		while  ( lo < hi ) {
			mid = (lo+hi)/2;
			while ( this.store[mid] != EOK ) --mid;
			int cmp = cmpKey(mid+1+this.vw,key,off,len);
			if ( cmp < 0 ) hi = mid;
			else {
				last = mid;
				if ( cmp == 0 ) break;
				else lo = cmp;
			}
		}
		return last < 0 ? null : new Entry(last+1);
	}



	// compares the key stored at soff with the key
	// key[koff..koff+klen[; returns 0 when they are the same,
	// the position of the end of the stored key otherwise
	protected int eqKey(int soff,byte [] key,int koff,int klen) {
		// slen only bounds the scans. The second loop stops at the key's EOK, so j is the stored
		// key's length, and keys are equal when all klen bytes matched and the stored key ends
		// right there.
		int slen = this.used - soff;
		int mlen = Math.min(slen,klen);
		int i=0;
		while ( i < mlen && this.store[soff+i]==key[koff+i] ) ++i;
		int j=i;
		while ( j < slen && this.store[soff+j]!=EOK ) ++j;
		return ( i==klen && i==j ) ? 0 : soff+j;
	}


	// compares the key stored at soff with the key
	// key[koff..koff+klen[; returns 0 when they are the same,
	// -1 when key < stored key, and the position of the end of
	// the stored key otherwise (so positive).
	protected int cmpKey(int soff,byte [] key,int koff,int klen) {
		int slen = this.used - soff;
		int mlen = Math.min(slen,klen);
		int i=0;
		while ( i < mlen && this.store[soff+i]==key[koff+i] ) ++i;
		int j=i;
		while ( j < slen && this.store[soff+j]!=EOK ) ++j;
		mlen = Math.min(mlen,j);
		// -1 means the stored key goes on past the common prefix and the probe either ends there
		// or has an unsigned-smaller byte. Example, stored "ab": probe "a" gives -1, while probe
		// "ac" gives soff+2.
		if ( i==j && i==klen ) return 0;
		else if ( i<j && (i==klen || Comparisons.ule(key[koff+i],this.store[soff+i])) )
			return -1;
		else return soff+j;
	}
	
	
	
	
	
	
	
	
	
	// mutation ======================================================
	
	public void minimize() {
		// Trims store to exactly used bytes, so the next put has to grow it again.
		if ( this.used  < this.store.length ) this.resizeTo (this.used);
	}

	
	protected void ensureCapacity(int cap) {
		if( this.used + cap <= this.store.length ) return;
		// Doubles the array unless one record needs more, so a run of puts resizes only now and
		// then.
		int newlen = Math.max(this.used+cap,2*this.store.length);
		this.resizeTo (newlen);
	}
	protected void resizeTo(int newlen) {
		this.store = ArrayTrait.adjust(this.store,newlen);
	}
	
	
	/**
	 * Stops only at an EOK byte, so init must lie inside a record that has its terminator.
	 */
	protected static int eok(/*immutable*/ byte [] store,int init) {
		int i=init;
		while ( store[i] != EOK ) ++i;
		return i;
	}
	
	
	// error =========================================================
	
	protected void badValue(long value) {
			throw new IllegalArgumentException
				("Illegal value `" + value + "': it should be in the range [0," + 
				 this.maxValue + "]"					 
				 );
	}		 
		
	// internal classes ==============================================

	
	public class EntriesIterator 
	implements Iterator<Map.Entry<ArrayWrapper.Bytes,Long>> {
		protected final byte [] store;
		protected final int used;
		protected int init;
		protected int end;
	

		/**
		 * Takes the store array and used count at creation; records put afterwards lie beyond the
		 * saved used and are not visited.
		 */
		public EntriesIterator() {
			this.store = UTF8LongPacketMap.this.store;
			this.used = UTF8LongPacketMap.this.used;
			// init is the start of the next record and end the EOK of its key; both at 1 mean no
			// record located yet, just past the leading EOK.
			this.end = 1;
			this.init = 1;
		}
			
		public boolean hasNext() {
			this.ensureNext();
			return this.init < this.end;
		}
			
		public Map.Entry<ArrayWrapper.Bytes,Long> next() {
			this.ensureNext();
			if ( this.init >= this.end ) Iterators.endReached();
			Map.Entry<ArrayWrapper.Bytes,Long> entry = MapEntry.make
				(ArrayWrapper.wrapRange
				 (this.store,this.init+UTF8LongPacketMap.this.vw,this.end),
				 UTF8LongPacketMap.this.value(this.store,this.init)
				 );
			// The next record begins right after this record's EOK.
			this.init = this.end+1;
			return entry;
		}
			
		protected void ensureNext() {
			// A record is located only when the previous one was consumed and bytes remain; on an
			// empty map used is 1, so hasNext is false at once.
			if ( this.init >= this.end && this.init < this.used ) {
				this.findNext();
			}
		}
	
		protected void findNext() {
			this.end = UTF8LongPacketMap.eok(this.store,this.init);
		}
			
		public void remove() {
			Iterators.removeNotSupported
				("iterators of UTF8LongPacketMap");
		}
			
		public String toString() {
			return "Iterator[of: " + UTF8LongPacketMap.this + "]";
		}
	}

	protected class Entry extends MapEntry.UTF8Long.Skeleton {
		
		/**
		 * Record start: the byte after the previous EOK.
		 */
		protected final int off;

		protected Entry(int off) {
			this.off = off;
		}
		
		public ArrayWrapper.Bytes getKey() {
			return UTF8LongPacketMap.this.key(this.off);
		}
		
		public long getLongValue() {
			return UTF8LongPacketMap.this.value(this.off);
		} 
		public long setLongValue(long value) {
			throw new UnsupportedOperationException("Inmutable");
		} 
		
		
	}	
	
	
	
	
	
	
}
