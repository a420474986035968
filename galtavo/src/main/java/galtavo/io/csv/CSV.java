package galtavo.io.csv;

import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import galtavo.io.StreamTrait;

/** Incremental CSV Reader.
 */
public class CSV implements Closeable {

	public static final int DEFAULT_INITIAL_COLUMNS = 5;
	public static final int DEFAULT_INITIAL_BUFFER = 64 * 1024;
	public static final int BUFFER_ROW_FACTOR = 10;

	protected final Reader in;
	protected char[] buf;
	protected int lbuf; // length
	protected int init; // current row start
	protected int finit; // current field start: intermediate state for building partial fields
	protected int end;
	protected String[] fns; // field names
	protected int lfs; // count of used fvs
	protected String[] fvs;

	public CSV(String filename) throws IOException {
		this(new FileReader(filename));
	}

	public CSV(Reader in) {
		this(DEFAULT_INITIAL_COLUMNS, in, DEFAULT_INITIAL_BUFFER);
	}

	public CSV(int initCols, Reader in, int initSize) {
		this.in = in;
		this.buf = new char[initSize];
		this.lbuf = 0;
		this.end = 0;
		this.finit = 0;
		this.init = 0;
		this.fns = new String[0];
		this.lfs = 0;
		this.fvs = new String[initCols];
	}

	/** Opens file by its name considering by extension.
	 */
	public static CSV consideringExtension(String filename) throws IOException {
		return new CSV(StreamTrait.textByExtension(filename));
	}

	@Override
	public void close() throws IOException {
		this.in.close();
	}

	/** Current row raw content.
	 */
	public String getRaw() {
		return new String(buf, init, end - init);
	}

	/** Amount of field names.
	 */
	public int fieldNameCount() {
		return this.fns.length;
	}

	/** Name for {@code i}th column. Zero-based.
	 */
	public String getName(int i) {
		return this.fns[i];
	}

	/** Mapping from field names to their column indexes zero-based.
	 */
	public Map<String,Integer> fieldMapping() {
		Map<String, Integer> map = new HashMap<String, Integer>(this.fns.length);
		for (int i=0; i < this.fns.length; i++) {
			map.put(this.fns[i], i);
		}
		return map;
	}

	/** Mapping from field names to their column indexes zero-based.
	 *
	 * Fields not declared in the CSV file have -1 as index.
	 */
	public Map<String,Integer> fieldMapping(String[] reqs) {
		// Requested names missing from the header map to -1, and header names not requested are
		// left out. A name repeated in the header maps to its last column.
		Map<String, Integer> map = new HashMap<String, Integer>(reqs.length);
		for (int i=0; i < reqs.length; i++) {
			map.put(reqs[i], -1);
		}
		for (int i=0; i < this.fns.length; i++) {
			if (map.containsKey(this.fns[i])) {
				map.put(this.fns[i], i);
			}
		}
		return map;
	}

	/** Amount of read fields on current row.
	 */
	public int fieldCount() {
		return this.lfs;
	}

	/** Field content as string.
	 */
	public String getString(int i) {
		return this.fvs[i];
	}

	/** Field content as integer.
	 */
	public int getInt(int i) {
		return Integer.parseInt(getString(i));
	}

	/** Field content as long.
	 */
	public long getLong(int i) {
		return Long.parseLong(getString(i));
	}

	/** Field content as float.
	 */
	public float getFloat(int i) {
		return Float.parseFloat(getString(i));
	}

	/** Field content as double.
	 */
	public double getDouble(int i) {
		return Double.parseDouble(getString(i));
	}

	/** Read fields in the given range as a fixed-size list.
	 */
	public List<String> getList(int init, int end) {
		return Arrays.asList(getArray(init, end));
	}

	/** All read fields as a copy mutable array.
	 */
	public String[] getAll() {
		String[] xs = new String[this.lfs];
		for (int i=0; i < this.lfs; i++) {
			xs[i] = getString(i);
		}
		return xs;
	}

	/** Read fields in the given range as a copy mutable array.
	 */
	public String[] getArray(int init, int end) {
		int len = Math.max(0, end - init);
		String[] fs = new String[len];
		System.arraycopy(this.fvs, init, fs, 0, len);
		return fs;
	}

	/** Gets field content as string considering a special symbol for
	 * representing {@code NULL}.
	 *
	 * @param i field position
	 * @param skey is a string recognized as {@code NULL}
	 * @param sval is a string value for denoting {@code NULL}
	 */
	public String getString(int i, String skey, String sval) {
		if (i < 0 || this.lfs <= i) {
			return sval;
		}
		String result = getString(i);
		return skey.equals(result)? sval: result;
	}

	/** Gets field content as float considering a special symbol for
	 * representing {@code NULL}.
	 *
	 * @param i field position
	 * @param skey is a string recognized as {@code NULL}
	 * @param sval is a float value for denoting {@code NULL}
	 */
	public float getFloat(int i, String skey, float sval) {
		if (i < 0 || this.lfs <= i) {
			return sval;
		}
		String result = getString(i);
		return skey.equals(result)? sval: getFloat(i);
	}

	/** Takes actual row as field names.
	 */
	public void considerFieldNames() {
		this.fns = getAll();
	}

	/** Advances for reading from next row.
	 */
	public void advance() {
		// Without this, the next select reads the same row again.
		this.init = this.end;
	}

	/** Drops actual reading row.
	 */
	public void drop() {
		this.end = this.init;
	}

	/** Drops lines while they match the given pattern.
	 *
	 * @return count of skipped lines.
	 */
	public long skip(Pattern pat) throws IOException {
		long skipped = 0;
		// The pattern is tested on the raw line, including its terminator.
		while (selectLine() && pat.matcher(getRaw()).find()) {
			advance();
			skipped++;
		}
		return skipped;
	}

	/** Selects a new raw line as fresh content.
	 *
	 * Returns whether a line was found, taking the end of current
	 * line.
	 */
	public boolean selectLine() throws IOException {
		// Scans from init to the next CR or LF, loading as needed. Returns false only when no
		// chars remain, and a last line without a terminator still counts. end is left past the
		// terminator, so getRaw includes it.
		this.end = this.init;
		do {
			int i;
			for (i=this.end; i < this.lbuf && !isEOL(this.buf[i]); i++) {}
			this.end = i;
		} while (this.end >= this.lbuf && load());
		if (this.end >= this.lbuf && this.init == this.end) {
			return false;
		}
		if (this.end < this.lbuf && this.buf[this.end++] == '\r') {
			ensure(1);
			if (this.end < this.lbuf && this.buf[this.end] == '\n') {
				this.end++;
			}
		}
		return true;
	}

	protected enum State {
		INIT,        // initial state right matching new field init
		UNQUOTED,    // reading unquoted field
		QUOTED,      // reading quoted field
		ATQUOTE,     // end of quoted field or escaped quote
		END,         // reached end of current field
	}

	/** Selects a new row (field list) as fresh content.
	 *
	 * Returns whether found some content at all, taking the end of
	 * current line.
	 */
	public boolean selectRow() throws IOException {
		// Splits the row starting at init into fvs[0..lfs), and quoted fields may span line
		// breaks. An empty line gives one empty field, so false means no input was left. An empty
		// last field at end of input with no terminator adds no field. init is not moved, so
		// advance() must follow.
		this.lfs = 0;
		this.end = this.init;
		this.finit = this.end;
		State state = State.INIT;
		boolean quoted = false;
		StringBuilder sb = null;
		while (true) { // consumes row
			// consumes field
			switch (state) {
			case INIT:
				if (this.end >= this.lbuf) { // init is starved: will try loading
					break;
				}
				quoted = this.buf[this.end] == '"';
				if (quoted) {
					this.end++;
					state = State.QUOTED;
					break;
				}
				state = State.UNQUOTED; // propagate
			case UNQUOTED:
				while (this.end < this.lbuf && !isEOF(this.buf[this.end])) {
					this.end++;
				}
				if (this.end < this.lbuf) { // found EOF
					state = State.END;
				}
				break;
			case QUOTED:
				while (this.end < this.lbuf && this.buf[this.end] != '"') {
					this.end++;
				}
				if (this.end >= this.lbuf) { // quoted is starved: will try loading
					break;
				}
				this.end++;
				state = State.ATQUOTE;
			case ATQUOTE:
				if (this.end >= this.lbuf) { // atquote is starved: will try loading
					break;
				}
				// end of either escaped quote or quoted
				if (isEOF(this.buf[this.end])) {
					state = State.END;
				}
				else if (this.buf[this.end] == '"') {
					if (sb == null) {
						sb = new StringBuilder();
					}
					// This is an escaped quote. finit sits on the opening or previous escaped
					// quote and end - 1 on the first quote of the pair, so the text plus one quote
					// is appended. For "a""b" this appends a" here and b at the end, giving a"b.
					sb.append(this.buf, this.finit + 1, this.end - (this.finit + 1));
					this.finit = this.end;
					this.end++;
					state = State.QUOTED;
				}
				else {
					// After a closing quote, only a separator, a line end or another quote may
					// follow.
					throw new CSVFormatException("Bad row: "+ getRaw());
				}
			default:
				;
			}
			// load more buffer if the field has not ended yet
			if (state != State.END && (this.end < this.lbuf || load())) {
				continue;
			}
			// or otherwise consumes last field if
			// any non-empty content was consumed, or even
			// if the last field was a quoted empty string.
			if (state == State.END || this.finit < this.end) {
				ensureWidth();
				if (!quoted) {
					this.fvs[this.lfs] = new String(this.buf, this.finit, this.end - this.finit);
				}
				else if (sb != null && sb.length() != 0) {
					sb.append(this.buf, this.finit + 1, this.end - this.finit - 2);
					this.fvs[this.lfs] = sb.toString();
					sb.setLength(0);
				}
				else {
					this.fvs[this.lfs] = new String(this.buf, this.finit + 1, this.end - this.finit - 2);
				}
				this.lfs++;
			}
			if (state != State.END) { // no more to consume
				break;
			}
			// consumes EOF field boundary and initializes the next one
			char ender = this.buf[this.end++];
			if (ender == ',') {
				state = State.INIT;
				this.finit = this.end;
			}
			else {
				if (ender == '\r') {
					// A CR followed by LF is taken as one terminator, even when the LF comes in
					// the next read.
					ensure(1);
					if (this.end < this.lbuf && this.buf[this.end] == '\n') {
						this.end++;
					}
				}
				break;
			}
		}
		return this.lfs > 0;
	}

	protected static boolean isEOL(char c) {
		return c == '\n' || c == '\r';
	}

	protected static boolean isEOF(char c) {
		return c == ',' || isEOL(c);
	}

	protected void ensureWidth() {
		if (this.lfs < this.fvs.length) {
			return;
		}
		// initCols must be positive, because doubling a zero-width array never grows it.
		int newWidth = 2 * this.fvs.length;
		String[] newfvs = new String[newWidth];
		System.arraycopy(this.fvs, 0, newfvs, 0, this.fvs.length);
		this.fvs = newfvs;
	}

	protected void ensure(int n) throws IOException {
		while (this.lbuf - this.end < n && load()) {
			// nothing
		}
	}

	/**
	 * Reads more input after lbuf. When the buffer is full, chars before init are dropped and
	 * init, finit and end are rebased, so indexes are only stable relative to init across a load.
	 * Returns false at end of input. initSize must be positive, or room is never made.
	 */
	protected boolean load() throws IOException {
		if (this.lbuf == this.buf.length) {
			int used = this.lbuf - this.init;
			int rsize = used * BUFFER_ROW_FACTOR;
			if (rsize < this.buf.length) {
				System.arraycopy(this.buf, this.init, this.buf, 0, used);
			}
			else {
				// For a full 65536-char buffer whose row uses 5000 chars, the row is shifted in
				// place, since 50000 < 65536. At 10000 chars used, the buffer grows to max(100000,
				// 131072) = 131072.
				char[] newbuf = new char[Math.max(rsize, 2 * this.buf.length)];
				System.arraycopy(this.buf, this.init, newbuf, 0, used);
				this.buf = newbuf;
			}
			this.finit -= this.init;
			this.end -= this.init;
			this.lbuf = used;
			this.init = 0;
		}
		int r = this.in.read(this.buf, this.lbuf, this.buf.length - this.lbuf);
		if (r <= 0) {
			return false;
		}
		this.lbuf += r;
		return true;
	}

}
