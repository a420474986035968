package galtavo.io;

/**
 * Callback-based interface for easy stream inspection.
 *
 */
public interface StreamInspector {

	/**
	 * Receives one byte at a time; the other method receives a range of an array.
	 */
	public void inspect(int b);
	public void inspect(byte[] data, int off, int length);

	}
