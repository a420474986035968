package galtavo.util;

import java.util.List;

import galtavo.lang.Function1;

/**
 * A named function together with the set of kinds it distinguishes.
 *
 * @param <A> The type of the items to be processed
 */
public interface Kinder<A> extends Function1<List<A>, A>
{
  /** Set holding only zero kinds. */
  static public final IntSet ZERO = IntervalSet.all().one(0);
  /** Special set for kinder homogeneous in kind. */
  static public final IntSet ONE = IntervalSet.all().one(1);
  /** Special set for kinder distinguishing two kinds. */
  static public final IntSet TWO = IntervalSet.all().one(2);
  /** Set for kinders distinguishing any non-negative number of kinds. */
  static public final IntSet ANY = IntervalSet.all().interval(0, Integer.MAX_VALUE);

  /** The name for the kinder. */
  String name();

  /**
   * The cardinality of kinds distinguished, and index range of results of this kinder.
   * If any bound is to be assumed, prefer to artificially limit the number of kinds
   * distinguished imposing the constraint to the defined value;
   * otherwise, just return `ANY`.
   */
  IntSet kinds();

  /** Basic skeleton for kinders. */
  static public abstract class Skeleton<A> implements Kinder<A>
  {
    /**
     * Both are fixed at construction; kinds() returns this same set.
     */
    protected final String name;
    protected final IntSet kinds;

    /**
     * @param name As per {@link #name()}
     * @param kinds As per {@link #kinds()}
     */
    public Skeleton(String name, IntSet kinds)
    {
      // No checks: a null name or kinds is stored as given.
      this.name = name;
      this.kinds = kinds;
    }

    /** {@inheritDoc} */
    @Override
    public String name()
    {
      return name;
    }

    /** {@inheritDoc} */
    @Override
    public IntSet kinds()
    {
      return kinds;
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
      // getClass() names the concrete subclass, not Skeleton.
      return getClass().getName() + "[name: " + name + ", kinds: " + kinds + "]";
    }
  }
}
