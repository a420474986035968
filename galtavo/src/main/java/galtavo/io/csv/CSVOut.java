/*
 * Writes records as delimited text to a Writer, one field call at a time, quoting a field when it
 * contains the quote, the field separator, a record-separator character, CR or LF. A flag tracks
 * whether the current record already has a field, so separators go only between fields and a
 * record separator is written only after a field. The quote, separator and record-separator
 * setters drop the tables that decide quoting, and the next field rebuilds them; close ends any
 * pending record before closing the writer.
 */
package galtavo.io.csv;

import java.io.Closeable;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import galtavo.util.ArrayTrait;
import galtavo.util.CollectionTrait;

/**
 *
 * DISCLAIMER: It's at most awkward.
 */
public class CSVOut implements Closeable {

	public static final char DEFAULT_FIELD_SEPARATOR = ',';
	public static final String DEFAULT_RECORD_SEPARATOR = "\n";
	public static final String RECORD_SEPARATORS_2_QUOTE = "\r\n";
	public static final char DEFAULT_QUOTE = '"';

	protected final Writer out;
	protected char fsep;
	protected String rsep;
	protected char quote;
	/**
	 * Exact characters that force quoting; hs2q is a 256-slot filter keyed on the low byte of a
	 * char, where a zero slot rules the char out fast and a set slot is confirmed against this
	 * list.
	 */
	protected char[] cs2q;
	protected byte[] hs2q;
	/**
	 * True once the current record has a field; decides whether a field separator goes before the
	 * next field and whether record() writes anything.
	 */
	protected boolean recordPending;

	public CSVOut(String filename) throws IOException {
		this(new FileWriter(filename));
	}

	public CSVOut(OutputStream out) {
		this(new OutputStreamWriter(out));
	}

	public CSVOut(Writer out) {
		this.out = out;
		this.fsep = DEFAULT_FIELD_SEPARATOR;
		this.rsep = DEFAULT_RECORD_SEPARATOR;
		this.quote = DEFAULT_QUOTE;
		this.cs2q = DEFAULT_CHARS2QUOTE;
		this.hs2q = DEFAULT_HASHES2QUOTE;
		this.recordPending = false;
	}

	public CSVOut quote(char quote) {
		this.quote = quote;
		reset2quote();
		return this;
	}

	public CSVOut separator(char fsep) {
		this.fsep = fsep;
		reset2quote();
		return this;
	}

	public CSVOut recordSeparator(String rsep) {
		this.rsep = rsep;
		reset2quote();
		return this;
	}

	public CSVOut record() throws IOException {
		emitRecordSeparator();
		return this;
	}

	public CSVOut record(Object... fields) throws IOException {
		for (Object field: fields) {
			field(field);
		}
		return record();
	}

	public CSVOut field(Object x) throws IOException {
		// A null field becomes the text "null" and is written like any other value.
		String s = String.valueOf(x);
		if (has2quote(s)) {
			emitQuoting(s);
		}
		else {
			emitPlain(s);
		}
		return this;
	}

	protected void emitPlain(String s) throws IOException {
		emitFieldSeparator();
		this.out.write(s);
	}

	protected void emitQuoting(String s) throws IOException {
		emitFieldSeparator();
		this.out.write(this.quote);
		int l = s.length();
		// Example with quote '"': a"b is written as "a""b", the inner quote doubled between the
		// outer ones.
		for (int i=0;;) { // doubles every quote found in the content
			int j = s.indexOf(this.quote, i);
			if (j < 0) {
				j = l;
			}
			this.out.write(s, i, j - i);
			if (j == l) {
				break;
			}
			else {
				this.out.write(this.quote);
				this.out.write(this.quote);
				i = j + 1;
			}
		}
		this.out.write(this.quote);
	}

	protected void emitFieldSeparator() throws IOException {
		if (this.recordPending) {
			this.out.write(this.fsep);
		}
		else {
			this.recordPending = true;
		}
	}

	protected void emitRecordSeparator() throws IOException {
		if (this.recordPending) {
			this.out.write(this.rsep);
			this.recordPending = false;
		}
	}

	@Override
	public void close() throws IOException {
		// Ends the record only if it has fields, so no trailing empty record is written.
		record();
		this.out.close();
	}

	protected static final char[] DEFAULT_CHARS2QUOTE = ",\"\r\n".toCharArray();
	/**
	 * Filled by the low byte of each default char.
	 */
	protected static final byte[] DEFAULT_HASHES2QUOTE = new byte[256];
	static {
		for (char c: DEFAULT_CHARS2QUOTE) {
			DEFAULT_HASHES2QUOTE[c & 0xFF] = 1;
		}
	}

	protected boolean has2quote(String s) {
		ensure2quote();
		for (int i=0; i < s.length(); i++) {
			if (has2quote(s.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	protected boolean has2quote(char c) {
		if (this.hs2q[c & 0xFF] == 0) {
			return false;
		}
		for (char c2q: this.cs2q) {
			if (c == c2q) {
				return true;
			}
		}
		return false;
	}

	protected void reset2quote() {
		this.hs2q = null;
		this.cs2q = null;
	}

	protected void ensure2quote() {
		// Only hs2q is tested, which works because every setter nulls both tables together.
		if (this.hs2q == null) {
			build2quote();
		}
	}

	protected void build2quote() {
		this.hs2q = new byte[256];
		add(this.hs2q, this.quote);
		add(this.hs2q, this.fsep);
		add(this.hs2q, this.rsep);
		// CR and LF are always added, whatever record separator is set.
		add(this.hs2q, RECORD_SEPARATORS_2_QUOTE);
		// Two slots hold the quote and field separator, the rest the separator chars; add skips
		// duplicates, so n can end below the array length.
		char[] tmp = new char[2 + this.rsep.length() + RECORD_SEPARATORS_2_QUOTE.length()];
		int n = add(tmp, 0, this.quote);
		n = add(tmp, n, this.fsep);
		n = add(tmp, n, this.rsep);
		n = add(tmp, n, RECORD_SEPARATORS_2_QUOTE);
		this.cs2q = ArrayTrait.adjust(tmp, n);
	}

	protected static void add(byte[] hs2q, String cs) {
		for (int i=0; i < cs.length(); i++) {
			add(hs2q, cs.charAt(i));
		}
	}

	protected static void add(byte[] hs2q, char c) {
		hs2q[c & 0xFF] = 1;
	}

	protected static int add(char[] cs2q, int off, String cs) {
		int next = off;
		for (int i=0; i < cs.length(); i++) {
			next = add(cs2q, next, cs.charAt(i));
		}
		return next;
	}

	protected static int add(char[] cs2q, int off, char c) {
		// Searches only the first off entries; a char already there leaves off unchanged, so each
		// char is stored once.
		int i = CollectionTrait.indexOf(c, cs2q, 0, off);
		if (0 <= i) {
			return off;
		}
		else {
			cs2q[off] = c;
			return off + 1;
		}
	}
}
