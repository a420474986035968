/*
 * Holds a 48-bit MAC address in the low bits of a long. Static helpers read it from six big-endian
 * bytes, print it as six colon-separated hex pairs, and parse that text back.
 */
package galtavo.net;

import galtavo.lang.Bits;

public class MACAddress{

	public static final int SIZE = 6;

	public static MACAddress of(long addr){
		return new MACAddress(addr);
	}
	@Deprecated
	public static MACAddress from(long addr){
		return new MACAddress(addr);
	}
	public static long from(byte[] bs){
		return from(bs, 0);
	}
	public static long from(byte[] bs, int off){
		// Takes the four bytes at off as an unsigned 32-bit value shifted up 16 bits, then ORs in
		// the two bytes at off+4.
		return Bits.uint(Bits.be32(bs, off)) << 16 | Bits.be16(bs, off+4);
	}
	public static String toString(long mac){
		// 17 characters: six two-digit pairs plus five colons.
		StringBuilder sb = new StringBuilder(17);
		toString(sb, mac);
		return sb.toString();
	}
	public static void toString(StringBuilder sb, long mac){
		// Walks from the most significant byte (bits 40-47) down, padding values below 16 with a
		// leading zero.
		for(int i = 40; i >= 0; i -= 8){
			int b = (int)(mac >>> i) & 0xFF;
			if(b < 16) sb.append('0');
			sb.append(Integer.toString(b, 16));
			if(i > 0) sb.append(':');
		}
	}
	public static MACAddress parsing(String str){
		try{
			long addr = 0;
			int dsp = 40;
			// Reads two hex digits at every third character and does not look at the separator
			// between them, so "01:23:45:67:89:ab" gives 0x0123456789AB.
			for(int i = 0; i < str.length(); i += 3){
				int b = Integer.parseInt(str.substring(i, i+2), 16);
				addr = addr | (long)b << dsp;
				dsp -= 8;
			}
			return new MACAddress(addr);
		}catch(NumberFormatException e){
			throw new IllegalArgumentException("Invalid MACAddress: " + str);
		}
	}

	protected final long addr;

	public MACAddress(long addr){
		this.addr = addr;
	}
	public long address(){
		return addr;
	}

	@Override
	public boolean equals(Object other){
		return other instanceof MACAddress && equals((MACAddress)other);
	}
	public boolean equals(MACAddress other){
		return other != null && addr == other.addr;
	}
	@Override
	public int hashCode(){
		return (int)(addr + (addr >> 24));
	}
	public void toString(StringBuilder sb){
		toString(sb, addr);
	}
	@Override
	public String toString(){
		return toString(addr);
	}

}
