/*
 * Holds a fixed number of bits in an array of longs, with bit i at position i mod 64 of block
 * i/64, and reads or writes unsigned fields of up to 64 bits at any bit offset. set0 and get0 do
 * all the field work, splitting a field over two neighbouring blocks when it crosses a 64-bit
 * boundary; the typed set and get methods only pick a width and widen the value. The coding scheme
 * writes an array to a ByteBuffer as a 4-byte bit count followed by every block as a long, and its
 * encoder and decoder can stop when a buffer runs short and go on at the next call.
 */
package galtavo.util.bin;

import galtavo.io.coding.incr.CodingScheme;
import galtavo.io.coding.incr.ResettableValueDecoder;
import galtavo.io.coding.incr.ResettableValueEncoder;
import galtavo.lang.Bits;
import galtavo.util.ArrayTrait;

/**
 * <p> A sequence of <i>n</i> bits . </p>
 */
public class BitArray {
	
	protected final int size;
	protected final long [] data;
	
	public static final BitArray EMPTY = new BitArray(0);
	protected static final long ALL = -1L;
	
	public static final int HEADER_SIZE = 4;

	
	public BitArray(int capacity) { this(capacity,null); }

	/**
	 * Se reserva capacity bits para la lista; si data es null, todos en cero
	 */
	protected BitArray(int capacity,long [] data) {
		// Rounds up to whole blocks: 65 bits need (65+63)>>>6 = 2.
		int blocks = blocksNeeded(capacity);
		this.size = capacity;
		if ( data==null ) this.data = new long[blocks];
		else { 
			// A supplied array must hold exactly the block count for capacity.
			if ( data.length != blocks ) badData(blocks,data);
			this.data = data;
		}
	} 
	
	public BitArray clone() { return new BitArray(this); }
	public BitArray(BitArray other) {
		this.size = other.size;
		this.data = ArrayTrait.copyOf(other.data);
	}
	
	public int size() { return this.size; }
	
	public BitArray fill(int bit) { 
		return bit==0 ? fill0() : fill1(); 
	}
	public BitArray fill0() {
		for ( int i=0 ; i < this.data.length ; ++i ) this.data[i] = 0;
		return this;
	}
	public BitArray fill1() {
		for ( int i=0 ; i < this.data.length ; ++i ) this.data[i] = ALL;
		return this;
	}

	
	public BitArray set(int i,byte v)               
		{ return this.set0(i,8,Bits.ubyte(v)); }
	/**
	 * checkWidth rejects only widths above the type's bit count.
	 */
	public BitArray set(int i,int w,byte v)               
		{ checkWidth(w,8,"byte");  return this.set0(i,w,Bits.ubyte(v)); }
	public BitArray set(int i,short v)               
		{ return this.set0(i,16,Bits.ushort(v)); }
	public BitArray set(int i,int w,short v)               
		{ checkWidth(w,16,"short");  return this.set0(i,w,Bits.ushort(v)); }
	public BitArray set(int i,int v)               
		{ return this.set0(i,32,Bits.uint(v)); }
	public BitArray set(int i,int w,int v)               
		{ checkWidth(w,32,"int");  return this.set0(i,w,Bits.uint(v)); }
	public BitArray set(int i,long v)               
		{ return this.set0(i,64,v); }
	public BitArray set(int i,int w,long v)               
		{ checkWidth(w,64,"long");  return this.set0(i,w,v); }
	
	/**
	 * get0 masks to the width, so getByte yields 0..255 with no sign extension.
	 */
	public int getByte(int i) { return (int) this.get0(i,8); }
	public int getShort(int i) { return (int) this.get0(i,16); }
	public int getInt(int i) { return (int) this.get0(i,32); }
	public long getLong(int i) { return this.get0(i,64); }

	
	public int getInt(int i,int w) { checkWidth(w,32,"int"); return (int) this.get0(i,w); }
	public long get(int i,int w) { checkWidth(w,64,"long"); return this.get0(i,w); }
	
	
	public BitArray set0(int i,int w,long v) {
		int block = blk(i);
		int shift = off(i);
		int end = shift+w;
		// msk keeps only bits shift..63, so this block gets the low 64-shift bits of v. Example: i
		// 60, w 8 gives shift 60, end 68 and rem 4; the low 4 bits of v go to bits 60..63, and
		// v>>>4 fills bits 0..3 of the next block.
		long msk = msk(shift,w);
		this.data[block] = (this.data[block] & ~msk) | ((v << shift) & msk);
		if ( end > 64 ) {
			// the high bits of v spill over into the next block
			int rem = end-64;
			++block;
			msk = msk0(rem);
			this.data[block] = (this.data[block] & ~msk) | ((v >>> (w-rem)) & msk);
		}
		return this;
	}
	public long get0(int i,int w) {
		int block = blk(i);
		int shift = off(i);
		long got = this.data[block] >>> shift;
		// A field ending exactly at bit 64 stays in one block, so the next block is read only when
		// the field really spills over.
		if ( shift + w > 64 ) 
			got |= this.data[block+1] << (64 - shift);
		return got & msk0(w) ;
	}
	
	
	protected static int blk(int i) { return i >>> 6; }
	protected static int off(int i) { return i & 0x3f; }
	/**
	 * w must be in 1..64: Java takes shift counts mod 64, so w 0 shifts by 0 and yields all ones.
	 */
	protected static long msk0(int w) { return ALL >>> (64-w); }
	// requires 0 < w; bits beyond position 63 are dropped
	protected static long msk(int i,int w) { return msk0(w) << i; }
	protected static int blocksNeeded(int bits) { return blk(bits+63); }
	
	protected static void checkWidth(int w,int max,String type) {
		if ( max < w ) badWidth(w,max,type);
	}
	protected static void badWidth(int w,int max,String type) {
		throw new IllegalArgumentException
			("Illegal width " + w + " for a value of type " + type + ": " +
					"width for " + type + " cannot exceed " + max
					);
	}
	protected static void badData(int blocks,long [] data) {
		throw new IllegalArgumentException
			("Bad data array; expecting " + blocks + " blocks but it has " +
					data.length + " blocks"
					);
		
	}
	
	public int encodingSize() {
		// Example: 65 bits take 2 blocks and encode in 4+16 = 20 bytes.
		return HEADER_SIZE + 8*this.data.length;
	}
	
	public static final MyCodingScheme CODING_SCHEME = 
		new MyCodingScheme();
	
	public static class MyCodingScheme extends CodingScheme.FullClassButNull<BitArray>
	{
		public MyCodingScheme() { super(BitArray.class); }
		public int encodingSize(BitArray obj) { return obj.encodingSize(); }
		public MyValueEncoder encoder() { return new MyValueEncoder(); }
		public MyValueDecoder decoder() { return new MyValueDecoder(); }
	}

		
	public static class MyValueEncoder implements ResettableValueEncoder<BitArray> {
		
		/**
		 * Below 0 means the header is not written yet; otherwise it is the next block to write.
		 */
		protected int off = -1;
		
		public int size(BitArray arr) { return arr.encodingSize(); }
		
		public void reset() { this.off=-1; }

		public boolean encode(java.nio.ByteBuffer bb,BitArray arr) {
		
			if ( this.off < 0 ) {
				if ( bb.remaining() < HEADER_SIZE ) return false;
				bb.putInt(arr.size);
				this.off = 0;
			}
			
			// Only whole longs that fit are written: with 3 blocks and 14 bytes left after the
			// header, one long goes out and encode returns false, to be called again with a fresh
			// buffer.
			int limit = Math.min(arr.data.length,this.off + bb.remaining()/8);
			while ( this.off < limit ) bb.putLong(arr.data[this.off++]);
			if ( this.off < arr.data.length ) return false;
			
			// Resetting after a complete array lets one encoder go on to the next array.
			this.reset();
			return true;
								
		} // encode
	}
		
		
	
	
	public static class MyValueDecoder 
	extends ResettableValueDecoder.Skeleton<BitArray>
	{
		
		// (size,blocks,off) hold the size of the array, the number of blocks
		// and the read offset; they have a valid value iff arr!=null
		protected int size;
		protected int blocks;
		protected int off;
		protected long [] arr = null;
		
		public void reset() { this.arr=null; }

		
		public boolean decode(java.nio.ByteBuffer bb) {
			if ( this.arr==null ) {
				if ( bb.remaining() < HEADER_SIZE ) return false;
				int sz = bb.getInt();
				if ( sz < 0 ) 
					throw new IllegalArgumentException
						("Illegal size " + sz + ": it cannot be negative");
				this.size = sz;
				this.blocks = blocksNeeded(sz);
				// Allocates only for blocks already present in this buffer, not the full count
				// from the header; later calls grow the array.
				this.arr = new long[Math.min(this.blocks,bb.remaining()/8)];
				this.off = 0;
			}
			
			int limit = Math.min(this.blocks,this.off + bb.remaining()/8);
			if ( this.arr.length < limit ) {
				// Grows by doubling, capped at blocks and at least to limit. Example: blocks 10,
				// length 2, 3 more longs give limit 5, grown 4, new length 5. The array therefore
				// ends exactly blocks long, as the BitArray constructor demands, and size 0
				// finishes right after the header.
				int grown = Math.min(this.blocks,2*this.arr.length);
				this.arr = java.util.Arrays.copyOf(this.arr,Math.max(limit,grown));
			}
			while ( this.off < limit ) this.arr[this.off++] = bb.getLong();
			if ( this.off < this.blocks ) return false;
			
			this.value(new BitArray(this.size,this.arr));
			return true;
		}
		
	}	
}
