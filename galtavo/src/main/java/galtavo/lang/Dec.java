/*
 * Converts between ASCII decimal digits, given as bytes or chars, and their values 0 to 9.
 */
package galtavo.lang;

public class Dec {

	public static boolean isDigit(byte d) {
		return (0x30 <= d) && (d <= 0x39);
	}

	public static int value(byte d) {
		return d - 0x30;
	}

	public static boolean isDigit(char d) {
		return ('0' <= d) && (d <= '9');
	}

	public static int value(char d) {
		return d - '0';
	}

	public static boolean isValue(int v) {
		return ( 0 <= v ) && (v <= 9);
	}

	/**
	 * Gets digit for value. value should be "0 <= v <= 9".
	 */
	public static int digit(int v) {
		// There is no range check: digit(10) gives ':' rather than failing.
		return '0' + v;
	}
	
}
