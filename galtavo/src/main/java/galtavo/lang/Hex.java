/*
 * Maps between hex digit characters and their values 0 to 15 through lookup tables built once in
 * the static block. VALUES accepts both cases, LVALUES only lowercase and UVALUES only uppercase,
 * and every other byte maps to -1 in all three. LDIGITS and UDIGITS map in the other direction,
 * from value to character code.
 */
package galtavo.lang;

import galtavo.util.ArrayTrait;

/** Access to hex codification */
public class Hex {
    
    /* Digits access **************************************************************************/
    
    public static final String CLDIGITS = "0123456789abcdef";
    public static final String CUDIGITS = "0123456789ABCDEF";
    public static final byte[] LDIGITS = new byte[CLDIGITS.length()];
    public static final byte[] UDIGITS = new byte[CLDIGITS.length()];
    public static final byte[] VALUES = new byte[256];
    public static final byte[] LVALUES, UVALUES;
    static {
        // Filling VALUES with -1 before the two copies are made gives all three tables an invalid
        // marker in every entry that is not a hex digit.
        for (int i = 0; i < VALUES.length; i++) VALUES[i] = -1;
        LVALUES = ArrayTrait.copyOf(VALUES);
        UVALUES = ArrayTrait.copyOf(VALUES);
        for (int i = 0; i < LDIGITS.length; i++) {
            int c = CUDIGITS.charAt(i);
            int uc = Character.toUpperCase(c);
            int lc = Character.toLowerCase(c);
            LDIGITS[i] = (byte) lc;
            UDIGITS[i] = (byte) uc;
            VALUES[uc] = (byte) i;
            VALUES[lc] = (byte) i;
            LVALUES[lc] = (byte) i;
            UVALUES[uc] = (byte) i;
        }
    }
    
    public static boolean isDigit(byte d) { return value(d) != -1; }
    public static int value(byte d) { return VALUES[Bits.ubyte(d)]; }
    /**
     * Combines a high and a low nibble: '4','f' gives 4 << 4 | 15 = 79. If either digit is invalid
     * the result is negative, because -1 has all bits set and -16 | x stays below zero, so a
     * single check for < 0 covers both digits.
     */
    public static int value(byte d1, byte d0) { return (value(d1) << 4) | value(d0); }
    public static int lvalue(byte d) { return LVALUES[Bits.ubyte(d)]; }
    public static int lvalue(byte d1, byte d0) { return (lvalue(d1) << 4) | lvalue(d0); }
    public static int uvalue(byte d) { return UVALUES[Bits.ubyte(d)]; }
    public static int uvalue(byte d1, byte d0) { return (uvalue(d1) << 4) | uvalue(d0); }
    
    public static boolean isDigit(char d) { return value(d) != -1; }
    /**
     * Chars above 0xFF return -1 before the 256-entry table is indexed.
     */
    public static int value(char d) { return d <= 0xFF ? VALUES[d] : -1; }
    public static int value(char d1, char d0) { return (value(d1) << 4) | value(d0); }
    
    public static int digit(int v) { return ldigit(v); }
    /**
     * v must be between 0 and 15, and the result is the ASCII code as an int, not a char.
     */
    public static int udigit(int v) { return UDIGITS[v]; }
    public static int ldigit(int v) { return LDIGITS[v]; }
    
}
