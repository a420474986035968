package galtavo.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A FilterInputStream that reduces to the simplest functionalities.
 * 
 * <p>Any main method (such like read(), close() and so on) is 
 * redefined as a call to the base stream.</p>
 *
 */
public class TapInputStream
	extends HPFilterInputStream
	{
	
	//////////////////////////////// ATTRIBUTES ////////////////////////////////
	
	protected final boolean ownsBase;
	
	//////////////////////////////// LIFECYCLE /////////////////////////////////

	public TapInputStream(InputStream base, boolean ownsBase) {
		super(base);
		// When ownsBase is false, closing this stream leaves the base open and usable.
		this.ownsBase=ownsBase;}
		
	public TapInputStream(InputStream base) {
		// By default the base stream is not owned.
		this(base, false); }

	/**
	 * Closes the base stream only if this stream owns it.
	 */
	@Override 
	public void close() throws IOException {
		if(ownsBase) base.close(); }
	
	@Override
	public int read() throws IOException {
		// Calls are forwarded unchanged, so return values such as -1 at end of stream are the
		// base's own.
		return base.read(); }
	
	@Override
	public int read(byte b[], int off, int len) throws IOException {
		return base.read(b, off, len); }
	
	@Override
	public int read(byte b[]) throws IOException {
		return base.read(b); }
	
	@Override
	public long skip(long n) throws IOException {
		return base.skip(n); }
	
	}
