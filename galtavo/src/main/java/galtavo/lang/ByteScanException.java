/*
 * Carries a parse failure over a byte range, together with the source bytes and one or two error
 * positions. Its message marks those positions in a latin1 rendering of init..end. The static
 * factories differ only in the detailed flag handed to ScanException and in whether a single error
 * offset is copied into both err1 and err2. getMessage then formats through the static message
 * helper.
 */
package galtavo.lang;

import galtavo.io.Charsets;

public class ByteScanException
 extends ScanException {

	protected final byte[] bs;
	protected final int init;
	protected final int err1;
	protected final int err2;
	protected final int end;

	public ByteScanException(String message, byte[] bs, int init, int err1, int err2, int end, boolean detailed) {
		super(message, detailed);
		this.bs = bs;
		this.init = init;
		this.err1 = err1;
		this.err2 = err2;
		this.end = end;
	}

	public static ByteScanException detailed(String message, byte[] bs, int init, int err, int end) {
		return detailed(message, bs, init, err, err, end);
	}

	public static ByteScanException detailed(String message, byte[] bs, int init, int err1, int err2, int end) {
		return new ByteScanException(message, bs, init, err1, err2, end, true);
	}

	public static ByteScanException fast(String message, byte[] bs, int init, int err, int end) {
		return fast(message, bs, init, err, err, end);
	}

	public static ByteScanException fast(String message, byte[] bs, int init, int err1, int err2, int end) {
		return new ByteScanException(message, bs, init, err1, err2, end, false);
	}

	public String getMessage() {
		return message(getBaseMessage(), bs, init, err1, err2, end);
	}

	public static String message(String msg, byte[] bs, int init, int err, int end) {
		return message(msg, bs, init, err, err, end);
	}

	public static String message(String msg, byte[] bs, int init, int err1, int err2, int end) {
		StringBuilder fmsg = new StringBuilder();
		fmsg.append(msg != null ? msg : "Parsing error").append("; working on: ");
		// Error positions are clamped into init..end, and the second is never before the first, so
		// out-of-range offsets still yield a message. For example, bytes abcde with init 0, end 5,
		// err1 1 and err2 3 give a|^|bc|^|de, and err1 = err2 = 2 gives ab|^|cde.
		int efferr1 = Math.max(init, Math.min(err1, end));
		int efferr2 = Math.max(efferr1, Math.min(err2, end));
		if (init < efferr1) {
			fmsg.append(Charsets.latin1(bs, init, efferr1-init));
		}
		fmsg.append("|^|");
		if (efferr1 < efferr2) {
			fmsg.append(Charsets.latin1(bs, efferr1, efferr2-efferr1)).append("|^|");
		}
		if (efferr2 < end) {
			fmsg.append(Charsets.latin1(bs, efferr2, end-efferr2));
		}
		return fmsg.toString();
	}

	public String getBaseMessage() {
		return super.getMessage();
	}

	public byte[] getSource() {
		return bs;
	}

	public int getInit() {
		return init;
	}

	public int getErrorOffset() {
		return err1;
	}

	public int getErrorOffset2() {
		return err2;
	}

	public int getEnd() {
		return end;
	}

}
