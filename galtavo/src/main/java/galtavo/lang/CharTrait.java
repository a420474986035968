package galtavo.lang;

/**
 * Trait for [[char]] parsing.
 * 
 * @see [[Dec]] for decimal specific utils.
 */
public class CharTrait {

	/**
	 * Gets `0 <= n <= 7` octal representations.
	 *
	 * Example: ``
	 *   digit8(0) == '0'; // Note the `int` type.
	 *   digit8(7) == '7';
	 *   digit8(8) == '8';
	 *   digit8(-1) == '/';
	 *  ``
	 */
	public static int digit8(int n) {
		// Does no range check. The result is an `int`, so cast it to get a `char`.
		return '0' + n;
	}

	public static boolean is8(char c) {
		return ('0' <= c) && (c <= '7');
	}

	/**
	 * Negative bytes fail the test, so only '0'..'7' pass.
	 */
	public static boolean is8(byte c) {
		return (0x30 <= c) && (c <= 0x37);
	}

  /**
   * Does no validation. Check with `is8` first.
   */
  public static int value8(char c) {
  	return (c - '0');
  }

	public static int value8(byte c) {
		return (c - 0x30);
	}

}
