package galtavo.io;

import java.io.IOException;

/**
 * The IOException cannot emerge alone, and when it is wrapped up it tends to 
 * lose its original identity.
 *
 */
public class UncheckedIOException extends RuntimeException {
	
	// XXX ??? potentially derived from UncheckedException (if generified checked exceptions are required).
	
	public UncheckedIOException(IOException cause) { super(cause); }
	/**
	 * Both constructors take only an IOException as cause, and Throwable refuses a second cause,
	 * so throwCause can always cast it back.
	 */
	public UncheckedIOException(String msg, IOException cause) { super(msg, cause); }
	
	/**
	 * Throws the IOException which has been captured by the constructor.
	 * 
	 * <p>Its purpose is to be used in the following pattern (<em>inside a
	 * catch block for {@link UncheckedIOException}</em>):</p>
	 * <pre><code> try {
	 *     ...
	 *     } ...
	 * catch(UncheckedIOException e) { e.throwCause(); }
	 * catch(...) { ... }
	 * </code></pre>
	 */
	public void throwCause() throws IOException { throw (IOException)getCause(); }
	
	}
