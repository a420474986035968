/*
 * Three-valued logic with the same value encoding, constants, and, or, not, parsing, hashing and
 * ordering as L3; it differs from L3 only in implication. Every result comes from the three-entry
 * VALUES table, so it is always one of the shared constants.
 */
package galtavo.logic;

public class SLI implements Comparable<SLI>
{
	protected final byte value;

	protected SLI(final int value)
	{
		this.value = (byte)value;
	}

	public static final int FALSE_VALUE = 0;

	public static final int UNKNOWN_VALUE = 1;

	public static final int TRUE_VALUE = 2;

	public static final SLI FALSE = new SLI(FALSE_VALUE);

	public static final SLI UNKNOWN = new SLI(UNKNOWN_VALUE);

	public static final SLI TRUE = new SLI(TRUE_VALUE);

	public static final SLI F = FALSE;

	public static final SLI U = UNKNOWN;

	public static final SLI T = TRUE;

	/**
	 * Three entries are enough because every index computed in this class stays between 0 and 2.
	 */
	protected static final SLI[] VALUES = { FALSE, UNKNOWN, TRUE };

	protected static final String[] NAMES = { "false", "unknown", "true" };

	public int intValue() { return this.value; }

	public boolean necessary() { return this.value == TRUE_VALUE; }

	public boolean possible() { return this.value != FALSE_VALUE; }

	public boolean unknown() { return this.value == UNKNOWN_VALUE; }

	public boolean kleeneValue() { return this.necessary(); }

	public boolean priestValue() { return this.possible(); }

	public SLI not() { return VALUES[TRUE_VALUE - this.value]; }

	public SLI and(final SLI other)
	{
		return VALUES[Math.min(this.value, other.value)];
	}

	public SLI or(final SLI other)
	{
		return VALUES[Math.max(this.value, other.value)];
	}

	/**
	 * Computes max(not a, b), the Kleene implication. Unknown then unknown stays UNKNOWN, where L3
	 * gives TRUE, and true then false is max(0, 0) = FALSE.
	 */
	public SLI then(final SLI other)
	{
		return VALUES[Math.max(TRUE_VALUE - this.value, other.value)];
	}

	public static SLI valueOf(final boolean b) { return b ? TRUE : FALSE; }

	public static SLI valueOf(final String sTr)
	{
		return (
			sTr == null ? UNKNOWN :
			sTr.equalsIgnoreCase(NAMES[TRUE_VALUE]) ? TRUE :
			sTr.equalsIgnoreCase(NAMES[FALSE_VALUE]) ? FALSE :
			UNKNOWN);
	}

	@Override
	public String toString() { return NAMES[this.value]; }

	/**
	 * Depends only on value, so equal values give equal hashes, which keeps it consistent with
	 * equals.
	 */
	@Override
	public int hashCode() { return 748454963 + 1326982897 * this.value; }

	@Override
	public boolean equals(final Object other)
	{
		return (this == other) ||
				((other instanceof SLI) && (this.equalValues((SLI)other)));
	}

	public boolean equals(final SLI other)
	{
		return (this == other) || ((other != null) && (this.equalValues(other)));
	}

	private boolean equalValues(final SLI other)
	{
		return this.value == other.value;
	}

	/**
	 * Returns the value difference, from -2 to 2, so FALSE sorts before UNKNOWN and UNKNOWN before
	 * TRUE.
	 */
	public static int compare(final SLI x, final SLI y)
	{
		return x.value - y.value;
	}

	@Override
	public int compareTo(final SLI other) { return compare(this, other); }
}
