package galtavo.io.csv;

import java.io.IOException;

/** Input that is not well-formed CSV. */
public class CSVFormatException extends IOException {
	public CSVFormatException(String msg) {
		super(msg); }
}
