/*
 * Three-valued logic whose shared constants FALSE, UNKNOWN and TRUE are ordered 0, 1, 2. The and
 * operation takes the minimum, or takes the maximum, and not maps v to 2 - v. Operations index the
 * VALUES table instead of allocating, so every result is one of the three constants.
 */
package galtavo.logic;

public class L3 implements Comparable<L3>
{
	protected final byte value;

	protected L3(final int value)
	{
		this.value = (byte)value;
	}

	public static final int FALSE_VALUE = 0;

	public static final int UNKNOWN_VALUE = 1;

	public static final int TRUE_VALUE = 2;

	public static final L3 FALSE = new L3(FALSE_VALUE);

	public static final L3 UNKNOWN = new L3(UNKNOWN_VALUE);

	public static final L3 TRUE = new L3(TRUE_VALUE);

	public static final L3 F = FALSE;

	public static final L3 U = UNKNOWN;

	public static final L3 T = TRUE;

	/**
	 * Indexes 3 and 4 repeat TRUE because then can compute an index as high as 2 + 2 - 0 = 4.
	 */
	protected static final L3[] VALUES = 
		{ FALSE, UNKNOWN, TRUE, TRUE, TRUE };

	protected static final String[] NAMES = { "false", "unknown", "true" };

	public int intValue() { return this.value; }

	public boolean necessary() { return this.value == TRUE_VALUE; }

	public boolean possible() { return this.value != FALSE_VALUE; }

	public boolean unknown() { return this.value == UNKNOWN_VALUE; }

	public boolean kleeneValue() { return this.necessary(); }

	public boolean priestValue() { return this.possible(); }

	public L3 not() { return VALUES[TRUE_VALUE - this.value]; }

	public L3 and(final L3 other)
	{
		return VALUES[Math.min(this.value, other.value)];
	}

	public L3 or(final L3 other)
	{
		return VALUES[Math.max(this.value, other.value)];
	}

	/**
	 * Computes min(2, 2 - a + b), the Łukasiewicz implication. For example, unknown then unknown
	 * gives index 2 (TRUE), and true then unknown gives index 1 (UNKNOWN).
	 */
	public L3 then(final L3 other)
	{
		return VALUES[TRUE_VALUE + other.value - this.value];
	}

	public static L3 valueOf(final boolean b) { return b ? TRUE : FALSE; }

	/**
	 * Matches case-insensitively. Null or any other text gives UNKNOWN rather than an error.
	 */
	public static L3 valueOf(final String sTr)
	{
		return (
			sTr == null ? UNKNOWN :
			sTr.equalsIgnoreCase(NAMES[TRUE_VALUE]) ? TRUE :
			sTr.equalsIgnoreCase(NAMES[FALSE_VALUE]) ? FALSE :
			UNKNOWN);
	}

	@Override
	public String toString() { return NAMES[this.value]; }

	@Override
	public int hashCode() { return 748454963 + 1326982897 * this.value; }

	@Override
	public boolean equals(final Object other)
	{
		return (this == other) ||
				((other instanceof L3) && (this.equalValues((L3)other)));
	}

	public boolean equals(final L3 other)
	{
		return (this == other) || ((other != null) && (this.equalValues(other)));
	}

	private boolean equalValues(final L3 other)
	{
		return this.value == other.value;
	}

	/**
	 * Returns the raw difference of the two values, which ranges from -2 to 2.
	 */
	public static int compare(final L3 x, final L3 y)
	{
		return x.value - y.value;
	}

	@Override
	public int compareTo(final L3 other) { return compare(this, other); }
}
