/*
 * Unchecked exception for a malformed escape found while unescaping, carrying the whole input,
 * where unescaping began, the bad sequence's offset and text, and which escape in turn it was.
 */
package galtavo.io.escape;

public class InvalidEscapeSeqException
extends RuntimeException {
	protected final String str;
	protected final int init;
	protected final int seqInit;
	protected final String invalidSeq;
	protected final int escOrdinal;
	
	public InvalidEscapeSeqException(String str, int init, int seqInit, String invalidSeq, int escOrdinal) {
		// Suppression and a writable stack trace are both disabled, so throwing it captures no
		// stack trace.
		super("Invalid escape sequence `"+invalidSeq+'`', null, false, false);
		this.str = str;
		this.init = init;
		this.seqInit = seqInit;
		this.invalidSeq = invalidSeq;
		this.escOrdinal = escOrdinal;
	}//new
	
	public String unescapingStr() {
		return this.str;
	}//unescStr
	
	public int unescapingInit() {
		return this.init;
	}//unescInit
	
	public int invalidOffset() {
		return this.seqInit;
	}//invalidOff
	
	public String invalidSeq() {
		return this.invalidSeq;
	}//invalidSeq
	
	public int escOrdinal() {
		return this.escOrdinal;
	}//escOrd
	
}//InvalidEscapeSeqException
