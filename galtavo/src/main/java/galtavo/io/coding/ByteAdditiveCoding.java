/*
 * Extends a small field with extra bytes. Values below external need none; otherwise value -
 * external is stored as a run of 255s ending in a byte below 255, and decode adds bytes back while
 * they equal 255. width holds the byte count of the last call.
 */
package galtavo.io.coding;

import galtavo.lang.Bits;

public class ByteAdditiveCoding {
	
	protected final int external;
	protected int width;
	
	public ByteAdditiveCoding(int external) {
		this.external = external;
		width = 0;
	}
	
	public static ByteAdditiveCoding bits(int bits) {
		return new ByteAdditiveCoding((1 << bits) - 1);
	}
	
	public static int size(int bits, int value) {
		return size0((1 << bits) - 1, value);
	}
	
	protected static int size0(int external, int value) {
		return value < external ? 0 : 1 + (value - external) / 255;
	}
	
	public int width() { return width; }
	
	public int size(int value) {
		return size0(external, value);
	}
	
	/**
	 * With external 15, value 300 gives r = 285 and stores 255 then 30, width 2; value 15 stores a
	 * single 0.
	 */
	public void encode(int value, byte[] store, int off) {
		if (value < external) { width = 0; return; }
		int r = value - external;
		int i = off;
		while (r >= 0) {
			int toStore = Math.min(255, r);
			store[i++] = (byte) toStore;
			r -= 255;
		}
		width = i - off;
	}
	
	public int decode(int value, byte[] store, int off) {
		int v = value;
		if (v < external) width = 0;
		else {
			int i = off;
			int more;
			do {
				more = Bits.ubyte(store[i++]);
				v += more;
			} while (more == 255);
			width = i - off;
		}
		return v;
	}
	
}
