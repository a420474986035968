package galtavo.io;

import java.io.IOException;

/**
 * An input stream which provide random access.
 *
 */
public abstract class SeekableInputStream
	extends HPInputStream
	implements Seekable
	{

	//////////////////////////////// ATTRIBUTES ////////////////////////////////
	
	/**
	 * Position last memorized through {@link #mark(int)}.
	 */
	protected long lastMark;
	
	//////////////////////////////// LIFECYCLE /////////////////////////////////

	public SeekableInputStream() {
		lastMark=-1; }
	
	///////////////////////////////// SEEK-OP(s) //////////////////////////////
	
	@Override
	public long seek(long position) throws IOException {
		// A seek without an accuracy is always an exact one.
		return seek(SeekAccuracy.EXACT, position); }
	
	@Override
	public long skip(long n) throws IOException {
		long p=position();
		// Returns the distance actually moved, which can be shorter than n. A negative n is passed
		// on and moves backwards.
		return seek(SeekAccuracy.EXACT, p+n) - p; }
	
	//////////////////////// MARK-OP(s) COMMON IMPLEMENTATION /////////////////
	
	@Override public boolean markSupported() { return true; }
	/**
	 * readlimit is ignored: reset seeks back, so the mark survives any amount of reading.
	 */
	@Override public void mark(int readlimit) { lastMark=position(); }
	@Override public void reset() throws IOException {
		// -1 means no mark. reset consumes the mark, so a second reset needs a new mark.
		if(lastMark==-1) { notMarked(); }
		seek(lastMark); lastMark=-1; }
	/**
	 * If an override returns normally, reset goes on to call seek(-1).
	 */
	protected void notMarked() throws IOException { throw new IOException("Not marked"); }
	
	//////////////////////////////// SUB-CLASS(es) /////////////////////////////

	// XXX OOO: encapsulate second-level accuracies.
	// XXX OOO: accept any accuracy smaller than EXACT (merge 'seekBefore' and 'skipInSlice')
	public abstract static class Sliced
		extends SeekableInputStream
		{
		
		@Override
		public long seek(SeekAccuracy accur, long rpos) throws IOException {
			// Beam to the expected slice
			long pos=position(), dpos=drySeek(accur, rpos);
			// Goes back to a slice start only when the target slice lies ahead or the stream is
			// already past rpos. Otherwise the stream can read forward from where it is.
			if(dpos>pos || pos>rpos) {
				// Reposition at its start
				 pos=seekBefore(dpos); }
			// Only EXACT reads within the slice; the other accuracies stop at the slice position.
			if(accur==SeekAccuracy.EXACT) {
				// Finer seek operation
				skipInSlice(rpos-pos); }
			return position(); }
		
		//////////////////////////// FINE-GRAIN OP(s) /////////////////////////////
		
		/**
		 * Seek at a location at or before the passed (drySeek) position.
		 */
		public abstract long seekBefore(long rpos) throws IOException;
		
		/**
		 * Skip within a slice.
		 */
		protected abstract long skipInSlice(long nbytes) throws IOException;	
		
		}
	
	}
