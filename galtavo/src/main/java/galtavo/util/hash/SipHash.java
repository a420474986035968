/*
 * Constants shared by the SipHash kernels: output and key sizes in bytes, and the four INIT words
 * mixed with the key.
 */
package galtavo.util.hash;

/**
 * Constants of SipHash kernels
 */
public class SipHash {
	public static final int OUTPUT_SIZE= 8;// bytes
	public static final int KEY_SIZE   =16;// bytes

	/**
	 * init sets v0 = k0^INIT0, v1 = k1^INIT1, v2 = k0^INIT2 and v3 = k1^INIT3.
	 */
	public static final long INIT0  = 0x736f6d6570736575L;
	public static final long INIT1  = 0x646f72616e646f6dL;
	public static final long INIT2  = 0x6c7967656e657261L;
	public static final long INIT3  = 0x7465646279746573L;
	public static final long K0  = 0x07060504_03020100L;
	public static final long K1  = 0x0f0e0d0c_0b0a0908L;
}
