package galtavo.lang;

/**
 * Explicit interface for __closing__ operations that are able to throw [[Exception]].
 */
@FunctionalInterface
public interface Closer<A> {
	
	/**
	 * The resource is passed in, so one closer can serve many resources. Any checked exception may
	 * escape.
	 */
	public void close(A resource) throws Exception;

}
