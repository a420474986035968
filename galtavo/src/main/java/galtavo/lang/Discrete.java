package galtavo.lang;

/**
 * Comparable thing that maps with "prev/next" relation,
 * like integer numbers, characters, colors or many times enum values.
 * 
 * Such relation is translated to **neighbouring order relations**, contrary to
 * "_classic_" order interface that uses _containment_.
 */
public interface Discrete<A extends Discrete<A>> extends Comparable<A> {

	/**
	 * Non relationship: 0
	 * Less than: -1
	 * Greater than: 1
	 */
	public int cmp(A other);

	/**
	 * Less than or equals: -1
	 * Equals: 0
	 * Greater than or equals: 1
	 * Non relationship: 2
	 */
	public int rel(A other);

	/**
	 * `this < other - 1`.
	 */
	public boolean llt(A other);

	/**
	 * `this < other`.
	 */
	public boolean lt(A other);

	/**
	 * `this <= other`.
	 */
	public boolean le(A other);

	/**
	 * `this >= other`.
	 */
	public boolean ge(A other);

	/**
	 * `this > other`.
	 */
	public boolean gt(A other);

	/**
	 * `this > other + 1`.
	 */
	public boolean ggt(A other);

	/**
	 * Successor.
	 */
	public A succ();

	/**
	 * Predecessor.
	 */
	public A pred();

  /**
   * Compute is `this` is predecessor of the [[other]].
   */
  public boolean isPred(A other);

}
