/*
 * Reports a parse failure over characters, keeping the source sequence and one or two error
 * offsets. Its message marks those offsets with |^| inside the text. Unlike the byte variant, the
 * stored source always starts at 0: the range constructor cuts init..end out and rebases the
 * offsets, so getInit is 0 and getEnd is the source length.
 */
package galtavo.lang;

public class CharScanException
 extends ScanException {

	protected final CharSequence cs;
	protected final int err1;
	protected final int err2;

	public CharScanException(String message, CharSequence cs, int err1, int err2, boolean detailed) {
		super(message, detailed);
		this.cs = cs;
		this.err1 = err1;
		this.err2 = err2;
	}

	/**
	 * Keeps the `init..end` section as source, with error offsets relative to it.
	 */
	public CharScanException(String message, CharSequence cs, int init, int err1, int err2, int end,
	                         boolean detailed) {
		// Rebasing example: init 3, err1 5, err2 7 and end 10 keep the 7-character section and
		// store offsets 2 and 4.
		this(message, cs.subSequence(init, end), err1-init, err2-init, detailed);
	}

	public static CharScanException detailed(String message, CharSequence cs, int err) {
		return detailed(message, cs, err, err);
	}

	public static CharScanException detailed(String message, CharSequence cs, int err1, int err2) {
		return new CharScanException(message, cs, err1, err2, true);
	}

	public static CharScanException fast(String message, CharSequence cs, int err) {
		return fast(message, cs, err, err);
	}

	public static CharScanException fast(String message, CharSequence cs, int err1, int err2) {
		return new CharScanException(message, cs, err1, err2, false);
	}

	public String getMessage() {
		return message(getBaseMessage(), cs, err1, err2);
	}

	public static String message(String msg, CharSequence cs, int err) {
		return message(msg, cs, err, err);
	}

	public static String message(String msg, CharSequence cs, int err1, int err2) {
		int end = cs.length();
    StringBuilder fmsg = new StringBuilder();
		fmsg.append(msg != null ? msg : "Parsing error").append("; working on: ");
		// Clamps err1 into 0..length and err2 into err1..length, so a negative or overlong offset
		// still produces a message instead of a failing subSequence call.
		int efferr1 = Math.max(0, Math.min(err1, end));
		int efferr2 = Math.max(efferr1, Math.min(err2, end));
		if (0 < efferr1) {
			fmsg.append(cs.subSequence(0, efferr1));
		}
		fmsg.append("|^|");
		if (efferr1 < efferr2) {
			fmsg.append(cs.subSequence(efferr1, efferr2)).append("|^|");
		}
		if (efferr2 < end) {
			fmsg.append(cs.subSequence(efferr2, end));
		}
		return fmsg.toString();
  }

	public String getBaseMessage() {
		return super.getMessage();
	}

	public CharSequence getSource() {
		return cs;
	}

	public int getInit() {
		return 0;
	}

	public int getErrorOffset() {
		return err1;
	}

	public int getErrorOffset2() {
		return err2;
	}

	public int getEnd() {
		return cs.length();
	}

}
