/*
 * Packs size unsigned integers of one fixed width, from 1 to 64 bits, into an array of longs,
 * element i starting at bit i*width, low bits first. get and set work on one block or, when an
 * element straddles a 64-bit boundary, on two neighbouring blocks, always through the precomputed
 * width mask. The coding scheme writes the count as an int and the width as a byte, then every
 * block as a long, and its encoder and decoder resume across calls when a ByteBuffer runs short.
 */
package galtavo.util.bin;

import galtavo.io.coding.incr.CodingScheme;
import galtavo.io.coding.incr.ResettableValueDecoder;
import galtavo.io.coding.incr.ResettableValueEncoder;
import galtavo.lang.MemUsage;
import galtavo.util.ArrayTrait;

/**
 * <p> An array of {@code size} fixed-width non-negative integers, packed in longs. </p>
 * 
 * <p> {@code PacketArray}'s requires {@code size*width} bits, where {@code size} is the
 * number of elements stored and {@code width} is the number of bits used by each entry. </p>
 */
public class PacketArray {
	
	protected final int size;
	protected final int width;
	/**
	 * Low width bits set; width 64 gives all ones.
	 */
	protected final long mask;
	protected final long [] data;
	
	protected static final long ALL = -1L;
	public static final int HEADER_SIZE = 5;

	
	public PacketArray(int size,int width) {
		this(size,width,null);
	}
	
	/**
	 * Reserves {@code size} positive integers that should be represented using
	 * {@code width} bits for each one.
	 * 
	 * @throws IllegalArgumentException if width is not in [1,64] as expected.
	 */
	protected PacketArray(int size,int width,long [] data) {
		if ( width <=0 || 64 < width ) badWidth(width);
		// Example: 10 entries of 12 bits are 120 bits, and (120+63)>>>6 = 2 blocks.
		int blocks = blocksNeeded(size,width);
		this.size = size;
		this.width = width;
		this.mask = msk0(width);
		if ( data==null ) this.data = new long[blocks];
		else { 
			if ( blocks != data.length ) badData(blocks,data);
			this.data = data;
		}
	} 
	
	public PacketArray clone() { return new PacketArray(this); }
	public PacketArray(PacketArray other) {
		this.size = other.size;
		this.width = other.width;
		this.mask = other.mask;
		this.data = ArrayTrait.copyOf(other.data);
	}
	
	protected static void badWidth(int width) {
		throw new IllegalArgumentException
		("Illegal width " + width + ": should be in the range [1,64]"
				);
	}
	protected static void badData(int blocks,long [] data) {
		throw new IllegalArgumentException
			("Bad data array; expecting " + blocks + " blocks but it has " +
					data.length + " blocks"
					);
	}
	
	
	public MemUsage memUsage() {
		// Counts size and width as the two ints, mask as the long and data as the reference, plus
		// the array itself.
		return MemUsage.object().incInt(2).incLong(1).incRef(1).inc(this.data);
	}
	
	public long memoryUsage(galtavo.lang.memory.JavaMemoryUsage jmu) {
		galtavo.lang.memory.MemoryCostModel mcm = jmu.model();
		return ( jmu.object
					( 2*mcm.intField() + mcm.longField() + mcm.referenceField() )
					+ jmu.longArray(this.data.length)
				);
	}
	
	
	
	public int size() { return this.size; }
	public int width() { return this.width; }

	public long get(int i) {
		int bit = i*this.width;
		int block = blk(bit);
		int shift = off(bit);		
		long result = this.data[block] >>> shift;
		int room = 64 - shift;
		// room is how many bits the element gets in its first block. Example: width 12, i 5 give
		// bit 60, shift 60, room 4; the low 4 bits come from block 0, and the next 8 from the
		// bottom of block 1, shifted up by 4.
		if ( room < this.width ) result |= this.data[block+1] << room;
		return result & this.mask ;
	}
	public PacketArray set(int i,long v) {
		// Bits of v above the width are dropped: width 4 stores 0x1F as 0xF.
		long masked = v & this.mask;		
		int bit = i * this.width;
		int block = blk(bit);
		int shift = off(bit);
		// mask<<shift loses bits above 63, so only the room bits in this block are cleared and
		// written.
		this.data[block] = ( this.data[block] & ~(this.mask << shift) ) | (masked << shift );
		int room = 64 - shift;
		if ( room < this.width ) 
			this.data[block+1] =
				(this.data[block+1] & ~(this.mask >>> room) ) | (masked >>> room );
		return this;
	}
	

	protected static int blk(int i) { return i >>> 6; }
	protected static int blocksNeeded(int size,int width) { return blk(width*size+63); }

	protected static int off(int i) { return i & 0x3f; }
	protected static long msk0(int w) { return ALL >>> (64-w); }
	
	
	
	public int encodingSize() {
		return HEADER_SIZE + 8*this.data.length;
	}
	
	public static final MyCodingScheme CODING_SCHEME = 
		new MyCodingScheme();
	
	public static class MyCodingScheme extends CodingScheme.FullClassButNull<PacketArray>
	{
		public MyCodingScheme() { super(PacketArray.class); }
		public int encodingSize(PacketArray obj) { return obj.encodingSize(); }
		public MyValueEncoder encoder() { return new MyValueEncoder(); }
		public MyValueDecoder decoder() { return new MyValueDecoder(); }
	}

		
	public static class MyValueEncoder implements ResettableValueEncoder<PacketArray> {
		
		protected int off = -1;
		
		public int size(PacketArray arr) { return arr.encodingSize(); }
		
		public void reset() { this.off=-1; }

		public boolean encode(java.nio.ByteBuffer bb,PacketArray arr) {
			
			if ( this.off < 0 ) {
				if ( bb.remaining() < HEADER_SIZE ) return false;
				// The width fits one byte because it is at most 64.
				bb.putInt(arr.size).put((byte) arr.width);
				this.off = 0;
			}
			
			int limit = Math.min(arr.data.length,this.off + bb.remaining()/8);
			while ( this.off < limit ) bb.putLong(arr.data[this.off++]);
			if ( this.off < arr.data.length ) return false;
			
			this.reset();
			return true;
								
		} // encode
	}
		


	
	public static class MyValueDecoder
	extends ResettableValueDecoder.Skeleton<PacketArray>			
	{
		
		// (size,width,blocks,off) hold the size of the array, the width of the entries,
		// the number of blocks and the read offset; they have a valid value iff arr!=null
		protected int size;
		protected int width;
		protected int blocks;
		protected int off;
		protected long [] arr = null;

		public void reset() { this.arr=null; }
		
		public boolean decode(java.nio.ByteBuffer bb) {
			if ( this.arr==null ) {
				if ( bb.remaining() < HEADER_SIZE ) return false;
				int sz = bb.getInt();
				// Both header fields are read before checking, and a negative size or a width
				// outside 1..64 throws.
				int w = bb.get();
				if ( sz < 0 ) 
					throw new IllegalArgumentException
						("Illegal size " + sz + ": it cannot be negative");
				if ( w <=0 || 64 < w ) badWidth(w);
				this.size = sz;
				this.width = w;
				this.blocks = blocksNeeded(sz,w);
				// Allocates only for longs already in this buffer; the growth below, capped at
				// blocks, leaves arr exactly blocks long at the end, as the constructor requires.
				this.arr = new long[Math.min(this.blocks,bb.remaining()/8)];
				this.off = 0;
			}
			
			int limit = Math.min(this.blocks,this.off + bb.remaining()/8);
			if ( this.arr.length < limit ) {
				int grown = Math.min(this.blocks,2*this.arr.length);
				this.arr = java.util.Arrays.copyOf(this.arr,Math.max(limit,grown));
			}
			while ( this.off < limit ) this.arr[this.off++] = bb.getLong();
			if ( this.off < this.blocks ) return false;
			
			this.value(new PacketArray(this.size,this.width,this.arr));
			return true;
		}
		
		}	
}
