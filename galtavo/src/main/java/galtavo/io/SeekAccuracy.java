package galtavo.io;

import java.util.Arrays;

import galtavo.lang.Bits;
import galtavo.lang.MathTrait;

/**
 * Degree of accuracy in seek operations.
 * 
 * <p>A <tt>Seekable</tt> object can provide various degrees of accuracy in its
 * seek operations. For example, in a block-structured archive one can jump to
 * block positions without having to decompress the contents of the file (thus
 * obtaining access which is faster and less memory-hungry); but more relaxed
 * strategies are allowed: for example a caller might want to get as close as 
 * possible to its destination without reading the whole block between the 
 * beginning point and the final position.</p>
 * 
 */
public enum SeekAccuracy {
	
	/**
	 * Seek exactly at the required position; this may require reading data from
	 * the input.
	 */
	EXACT {
		// EXACT picks the same slice as BEFORE; the rest of the way is covered by reading inside
		// the slice, as Sliced.seek does through skipInSlice.
		@Override 
		public int extreme(long size, long pos) { return BEFORE.extreme(size,pos); }
		@Override 
		public long sliceOfFixed(long sliceSize, long pos) {return BEFORE.sliceOfFixed(sliceSize, pos); }
		@Override 
		public long sliceOfVar(long inits[], long pos) {return BEFORE.sliceOfVar(inits, pos); }
		
	},
	/**
	 * Seek at a position immediately before the required one; this is commonly 
	 * compatible with operating at block- or record-level.
	 */
	BEFORE {
		@Override 
		public int extreme(long size, long pos) {
			// Holds only for a positive size with pos at or past it, so a size of 0 or less never
			// selects the end.
			return Bits.code(size>0 && pos >= size); }
		
		@Override 
		public long sliceOfFixed(long sliceSize, long pos) {
			// Truncating division: with sliceSize 100, pos 250 gives slice 2. A sliceSize of 0
			// throws ArithmeticException.
			return pos/sliceSize; }
		@Override 
		public long sliceOfVar(long inits[], long pos) {
			int idx = Arrays.binarySearch(inits, pos);
			// inits must be sorted ascending. A miss yields the last start below pos: with
			// {0,100,250}, pos 120 has insertion point 2, so slice 1. A pos below inits[0], or an
			// empty array, gives -1.
			return idx>=0 ? idx : to(idx)-1; }
	},
	/**
	 * Seek at a position immediately after the required one; this is commonly 
	 * compatible with operating at block- or record-level.
	 */
	AFTER {
		@Override 
		public int extreme(long size, long pos) {
			return Bits.code(size>0 && pos > 0); }
		
		@Override 
		public long sliceOfFixed(long sliceSize, long pos) {
			return MathTrait.cdiv(pos, sliceSize); }
		@Override 
		public long sliceOfVar(long inits[], long pos) {
			int idx = Arrays.binarySearch(inits, pos);
			// A miss yields the first start above pos. This is inits.length when pos lies past
			// every start: with {0,100,250}, pos 300 gives 3.
			return idx>=0 ? idx : to(idx); }
	},
	/**
	 * Seek at a position near the required one (could be before or after); this 
	 * is commonly compatible with operating at block- or record-level, thus 
	 * allowing lazy decompression.
	 */
	NEAR {
		@Override 
		public int extreme(long size, long pos) {
			// The end is chosen only past the midpoint: size 10 selects it from pos 6, not at pos
			// 5.
			return Bits.code(size>0 && size/2 < pos); }
		
		@Override 
		public long sliceOfFixed(long sliceSize, long pos) {
			return MathTrait.rdiv(pos,sliceSize); }
		@Override 
		public long sliceOfVar(long inits[], long pos) {
			int idx = Arrays.binarySearch(inits, pos);
			if(idx<0) {
				// A tie goes to the earlier slice: with {0,100,250}, pos 175 is 75 from both
				// starts and gives 1. Insertion point 0 means pos precedes every start, so slice 0
				// is kept.
				idx=to(idx);
				// Past the last slice start the last slice is the nearest one
				if(idx>0 && (idx==inits.length || pos-inits[idx-1] <= inits[idx]-pos)) {
					idx--; } }
			return idx; }
	};
	
	/**
	 * Converts a negative binary search result into the insertion point.
	 */
	protected static int to(int idx) { return -(idx+1); }
	
	/**
	 * Computes the position of the virtual start or of the virtual end of the
	 * stream: {-b0, b1}.
	 * <ul><li>b0 means horizontal position or logical beginning of the 
	 * data is immediately accessible (at position 0);</li>
	 * <li>b1 means horizontal position or logical end of the data is 
	 * is immediately accessible.</li></ul>
	 * The size is needed only if b1 may be used, however the result is always
	 * well-defined.
	 */
	public abstract int  extreme   (long size, long pos);
	
	/**
	 * Tells among which slices in a fixed-size populated slices the position 
	 * belongs to. The result is not the absolute code of the slice, but rather
	 * its order in the list of the populated slices: although the two positions
	 * tend to coincide whenever slices are scanned from the first, this point
	 * is important for streams that allow seeking at slice level: a slice index
	 * can be easily converted into the absolute position in the whole stream.
	 */
	public abstract long  sliceOfFixed (long sliceSize, long pos);
	
	/**
	 * Same of {@link #sliceOfFixed(long, long)}, but for 
	 * variable-size slices.
	 */
	public abstract long  sliceOfVar   (long inits[], long pos);
	

}
