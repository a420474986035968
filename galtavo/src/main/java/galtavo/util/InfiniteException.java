/*
 * Unchecked IllegalStateException subtype with only the standard message and cause constructors.
 */
package galtavo.util;

public class InfiniteException extends IllegalStateException {
	public InfiniteException() {}
	public InfiniteException(String msg) {
		super(msg);
	}
	public InfiniteException(Throwable cause) {
		super(cause);
	}
	public InfiniteException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
