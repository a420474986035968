/*
 * Writes decoded bytes big-endian into a caller's array from init on, moving off by the width of
 * each write, so length gives the bytes written so far.
 */
package galtavo.io.coding;

import galtavo.lang.Bits;

public class BinBuilder {
	protected final byte[] trg;
	protected final int init;
	protected int off;
	
	public BinBuilder(byte[] trg, int init) {
		this.trg = trg;
		off = init;
		this.init = init;
	}
	
	public int length() {
		return off - init;
	}
	
	public void be24(int v) {
		Bits.be24(trg, off, v);
		off += 3;
	}
	
	public void be(int v, int w) {
		Bits.be24t(trg, off, w, v);
		off += w;
	}
	
}
