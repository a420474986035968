package galtavo.io;

import java.io.IOException;

/**
 * Common interface for stream that allow some form of movement not strictly 
 * confined to the sequence order.
 * 
 * <p>At the basic level, a <tt>Seekable</tt> stream might allow
 * random access to concrete data while still being unable to provide 
 * a complete list of the allowed positions.</p>
 * 
 * <p>A finite-dimension list of allowed positions is called <em>layout</em>: 
 * typical examples are file systems, block compressed files and, in general,
 * any logically structured data.</p>
 */
public interface Seekable 
	{	

	///////////////////////////////// METADATA /////////////////////////////////
	
	/**
	 * Retrieves the total number of readable <em>streamable</em> positions, that
	 * is seek(...,size()) gives the first virtual/logical position such that any
	 * further seek(...,x) would fail, although in some case it might be legal to
	 * do so.
	 */
	public long  size() throws IOException;
	
	/**
	 * Current streamable position.
	 */
	public long  position();

	
	//////////////////////////////// SEEK OP(s) ////////////////////////////////
	
	/**
	 * Relocates the stream to a (readable) position on a linear scale (not 
	 * dependent on the layout).
	 * 
	 * <p>A Seekable stream has a list of readable <em>discrete positions</em>,
	 * in the range 0-size(); in fact, it represents a <em>view</em> of the 
	 * underlying resource, that actually copes with a concrete (access) layout.
	 * </p> 
	 * 
	 * <p>While relocating, the stream position might be set to an accessible
	 * position nearby.</p> 
	 * 
	 * @return the position the stream was actually relocated to (this is not
	 *   granted to be arranged in the order of the requested positions: for
	 *   example, a Seekable stream could react positively to seek(-1) by moving
	 *   just before seek(0)).
	 * 
	 * @see SeekAccuracy
	 */
	public long  seek(long position) throws IOException;
	
	/**
	 * Same as {@link #seek(long)}, but allows an estimation of the spatial
	 * accuracy of the operation.
	 */
	public long  seek(SeekAccuracy accur, long position) throws IOException;
	
	/**
	 * Predicts where a seek would lead (works as {@link #seek(SeekAccuracy, long)}, 
	 * but doesn't actually move).
	 */
	public long drySeek(SeekAccuracy accur, long position) throws IOException;
	
	
	}
