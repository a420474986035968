/*
 * Defines a boolean test that is also a Function1 returning Boolean; Skeleton supplies eval by
 * boxing accepts, so subclasses implement only accepts. Trait holds collection helpers: all and
 * some stop at the first deciding element, while keep and drop add matching or non-matching
 * elements to a collection the caller supplies and return it.
 */
package galtavo.lang;

import java.util.Collection;

public interface Predicate1<A> extends Function1<A, Boolean>
{
  public boolean accepts(A x);


  abstract class Skeleton<A> implements Predicate1<A>
  {
    @Override
    public Boolean eval(A x){ return accepts(x); }
  }


  ////////////////////////////////////////////////////////////////


  class Trait
  {
    public static <A> boolean all(Predicate1<A> pred, Collection<? extends A> xs)
    {
      // A null collection counts as empty, so all gives true and some gives false.
      if (null == xs) return true;
      for (A x : xs)
        if (!pred.accepts(x))
          return false;
      return true;
    }

    public static <A> boolean some(Predicate1<A> pred, Collection<? extends A> xs)
    {
      if (null == xs) return false;
      for (A x : xs)
        if (pred.accepts(x))
          return true;
      return false;
    }

    public static <A,C extends Collection<A>> C keep(Predicate1<? super A> pred, Collection<A> in, C out)
    {
      // out is not cleared first, so matches are appended after whatever it already holds.
      for (A a : in)
        if (pred.accepts(a))
          out.add(a);
      return out;
    }

    public static <A,C extends Collection<A>> C drop(Predicate1<? super A> pred, Collection<A> in, C out)
    {
      for (A a : in)
        if (!pred.accepts(a))
          out.add(a);
      return out;
    }
  }
}
