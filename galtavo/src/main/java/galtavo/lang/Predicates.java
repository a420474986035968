package galtavo.lang;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import galtavo.util.Hashable;
import galtavo.util.Hasher;

/**
 * A bunch of useful <b>Predicate1</b> implementations, mostly with an equality and a hashCode implementation.
 *
 */
public class Predicates {

  /* ----------------------------------------------------------------
   * All
   * ---------------------------------------------------------------- */

  /** A <b>Predicate1</b> always accepting. */
  public static <A> Predicate1<A> all() {
    return new All<A>();
  }

  /**
   * A Predicate1 always accepting.
   *
   */
  public static class All<A>
    extends Predicate1.Skeleton<A> {
    
    @Override
    public boolean accepts(A x) {
      return true;
    }

    @Override
    public String toString() {
      return "All[]";
    }

    @Override
    public boolean equals(Object other) {
      // Compares exact classes, so a subclass of All never equals a plain All; null never equals
      // it either.
      return other != null && getClass() == other.getClass();
    }

    @Override
    public int hashCode() {
      // Every All hashes to the same constant, matching equals, which treats all instances as
      // equal.
      return All.class.hashCode();
    }

  }

  /* ----------------------------------------------------------------
   * IsNotNull
   * ---------------------------------------------------------------- */

  public final static IsNotNull isNotNull = new IsNotNull();

  /**
   * Has no equals or hashCode of its own; the shared isNotNull instance can be used instead of new
   * ones.
   */
  public static class IsNotNull
    extends Predicate1.Skeleton<Object> {
    
    @Override
    public boolean accepts(Object x) {
      return x != null;
    }

  }

  /* ----------------------------------------------------------------
   * WhenTrue
   * ---------------------------------------------------------------- */

  /** A <b>Predicate1</b> accepting when the given function evaluates to true. */
  public static <A> Predicate1<A> whenTrue(Function1<A,?> fun) {
    return new WhenTrue1<A>(fun);
  }

  /**
   * A Predicate1 that evaluate a given Function1 and accepts if it is true.
   *
   */
  public static class WhenTrue1<A>
    extends Predicate1.Skeleton<A>
    implements Hashable {

    /** The function. */
    protected final Function1<A,?> fun;

    public WhenTrue1(Function1<A,?> fun) {
      this.fun = fun;
    }
    
    @Override
    public boolean accepts(A x) {
      // Only a result equal to Boolean.TRUE accepts; a false, null or non-Boolean result rejects.
      return Boolean.TRUE.equals(fun.eval(x));
    }

    @Override
    public String toString() {
      return "WhenTrue["+fun+"]";
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof WhenTrue1 && equals((WhenTrue1)other);
    }

    public boolean equals(WhenTrue1 other) {
      return other != null && fun.equals(other.fun);
    }

    @Override
    public Hasher hashTo(Hasher her) {
      return her.add(WhenTrue1.class).add(fun);
    }

    @Override
    public int hashCode() {
      return Hasher.Do.hashCode(this);
    }

  }

  /* ----------------------------------------------------------------
   * Not
   * ---------------------------------------------------------------- */

  /** A <b>Predicate1</b> accepting what the given one rejects. */
  public static <A> Predicate1<A> not(Predicate1<? super A> p) {
    return new Not<A>(p);
  }

  /**
   * A Predicate1 that computes a logical "not" of another Predicate1.
   *
   */
  public static class Not<A>
    extends Predicate1.Skeleton<A>
    implements Hashable {

    /** The negated predicate. */
    protected final Predicate1<? super A> p;

    public Not(Predicate1<? super A> p) {
      this.p = p;
    }
    
    @Override
    public boolean accepts(A x) {
      return ! p.accepts(x);
    }

    @Override
    public String toString() {
      return "Not["+p+"]";
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof Not && equals((Not)other);
    }

    public boolean equals(Not other) {
      return other != null && p.equals(other.p);
    }

    @Override
    public Hasher hashTo(Hasher her) {
      return her.add(Not.class).add(p);
    }

    @Override
    public int hashCode() {
      return Hasher.Do.hashCode(this);
    }

  }

  /* ----------------------------------------------------------------
   * And
   * ---------------------------------------------------------------- */

  /** A <b>Predicate1</b> that must accepts the two given. */
  public static <A> Predicate1<A> and(Predicate1<? super A> first,
                                      Predicate1<? super A> second) {
    return new And<A>(first, second);
  }

  /**
   * A Predicate1 that computes a logical "and" of 2 other Predicate1.
   *
   */
  public static class And<A>
    extends Predicate1.Skeleton<A>
    implements Hashable {

    /** The first predicate. */
    protected final Predicate1<? super A> p0;

    /** The second predicate. */
    protected final Predicate1<? super A> p1;

    public And(Predicate1<? super A> first, Predicate1<? super A> second) {
      this.p0 = first;
      this.p1 = second;
    }
    
    @Override
    public boolean accepts(A x) {
      // Short-circuits: p1 is never evaluated for values p0 rejects, so put the cheaper or more
      // selective predicate first.
      return p0.accepts(x) && p1.accepts(x);
    }

    @Override
    public String toString() {
      return "And["+p0+", "+p1+"]";
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof And && equals((And)other);
    }

    public boolean equals(And other) {
      return other != null && p0.equals(other.p0) && p1.equals(other.p1);
    }

    @Override
    public Hasher hashTo(Hasher her) {
      return her.add(And.class).add(p0).add(p1);
    }

    @Override
    public int hashCode() {
      return Hasher.Do.hashCode(this);
    }

  }

  /** A <b>Predicate1</b> that must accepts everyone of the given ones. */
  public static <A> Predicate1<A> and(Collection<? extends Predicate1<? super A>> ps) {
    return new Ands<A>(ps);
  }

  /**
   * A Predicate1 that computes a logical "and" of multiple other Predicate1.
   *
   */
  public static class Ands<A>
    extends Predicate1.Skeleton<A>
    implements Hashable {

    /** The predicates list. */
    protected final Collection<? extends Predicate1<? super A>> ps;

    public Ands(Collection<? extends Predicate1<? super A>> ps) {
      // The collection is kept as given, not copied, so later changes to it change what this
      // accepts and how it compares.
      this.ps = ps;
    }
    
    @Override
    public boolean accepts(A x) {
      // Stops at the first rejecting predicate in the collection's iteration order; an empty
      // collection accepts everything.
      for(Predicate1<? super A> p : ps) {
        if(! p.accepts(x)) {
          return false;
        }
      }
      return true;
    }

    @Override
    public String toString() {
      return "Ands["+ps+"]";
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof Ands && equals((Ands)other);
    }

    public boolean equals(Ands other) {
      // Equality is that of the collections, so two lists with the same predicates in another
      // order are unequal, while sets ignore order.
      return other != null && ps.equals(other.ps);
    }

    @Override
    public Hasher hashTo(Hasher her) {
      return her.add(And.class).add((Object) ps);
    }

    @Override
    public int hashCode() {
      return Hasher.Do.hashCode(this);
    }

  }

  /* ----------------------------------------------------------------
   * Or
   * ---------------------------------------------------------------- */

  /** A <b>Predicate1</b> that have to accept at least one of the two given. */
  public static <A> Predicate1<A> or(Predicate1<? super A> first,
                                     Predicate1<? super A> second) {
    return new Or<A>(first, second);
  }

  /**
   * A Predicate1 that computes a logical "or" of 2 other Predicate1.
   *
   */
  public static class Or<A>
    extends Predicate1.Skeleton<A>
    implements Hashable {

    /** The first predicate. */
    protected final Predicate1<? super A> p0;

    /** The second predicate. */
    protected final Predicate1<? super A> p1;

    public Or(Predicate1<? super A> first, Predicate1<? super A> second) {
      this.p0 = first;
      this.p1 = second;
    }
    
    @Override
    public boolean accepts(A x) {
      // Short-circuits: p1 is evaluated only for values p0 rejects.
      return p0.accepts(x) || p1.accepts(x);
    }

    @Override
    public String toString() {
      return "Or["+p0+", "+p1+"]";
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof Or && equals((Or)other);
    }

    public boolean equals(Or other) {
      return other != null && p0.equals(other.p0) && p1.equals(other.p1);
    }

    @Override
    public Hasher hashTo(Hasher her) {
      return her.add(Or.class).add(p0).add(p1);
    }

    @Override
    public int hashCode() {
      return Hasher.Do.hashCode(this);
    }

  }

  /* ----------------------------------------------------------------
   * Is
   * ---------------------------------------------------------------- */

  /** A <b>Predicate1</b> accepting only the given value. */
  public static <A> Predicate1<A> is(A x) {
    return new Is<A>(x);
  }

  /**
   * A Predicate1 testing for equality between the given value and its argument.
   *
   */
  public static class Is<A>
    extends Predicate1.Skeleton<A> {

    protected final A x;

    public Is(A x) {
      this.x = x;
    }
    
    @Override
    public boolean accepts(A x) {
      // The field and the parameter are both named x, so this.x is needed to compare the stored
      // value with the argument.
      return ObjectTrait.equals(this.x, x);
    }

    @Override
    public String toString() {
      return "Is["+x+"]";
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof Is && equals((Is)other);
    }

    public boolean equals(Is other) {
      return other != null && ObjectTrait.equals(x, other.x);
    }

    @Override
    public int hashCode() {
      // Hashes only the value, in line with equals, which compares only the value.
      return ObjectTrait.hashCode(x);
    }

  }

  /* ----------------------------------------------------------------
   * IsNot
   * ---------------------------------------------------------------- */

  /** A <b>Predicate1</b> accepting everything except for the given value. */
  public static <A> Predicate1<A> isNot(A x) {
    // Built as a Not around an Is, so it equals any other Not wrapping an equal Is.
    return not(is(x));
  }

  /* ----------------------------------------------------------------
   * Contained
   * ---------------------------------------------------------------- */

  /** A <b>Predicate1</b> accepting only the values contained into the given list. */
  public static <A> Predicate1<A> contained(Collection<A> xs) {
    return new Contained<A>(xs);
  }

  /**
   * A Predicate1 accepting only its argument if it is contained into the given list.
   *
   */
  public static class Contained<A>
    extends Predicate1.Skeleton<A> {

    protected final Collection<A> xs;

    public Contained(Collection<A> xs) {
      // Kept by reference: later changes to the collection change what is accepted, and lookup
      // cost is that of its contains.
      this.xs = xs;
    }
    
    @Override
    public boolean accepts(A x) {
      return xs.contains(x);
    }

    @Override
    public String toString() {
      return "Contained[in: "+xs+"]";
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof Contained && equals((Contained)other);
    }

    public boolean equals(Contained other) {
      return other != null && xs.equals(other.xs);
    }

    @Override
    public int hashCode() {
      return xs.hashCode();
    }

  }

  /* ----------------------------------------------------------------
   * Instance
   * ---------------------------------------------------------------- */

  /** Accept only instances of the given class. */
  public static <A> Predicate1<A> instance(Class<? extends A> klass) {
    return new Instance<A>(klass);
  }

  /**
   * A Predicate1 that filters instances of a given class.
   *
   */
  public static class Instance<A>
    extends Predicate1.Skeleton<A>
    implements Hashable {

    protected final Class<? extends A> klass;

    public Instance(Class<? extends A> klass) {
      this.klass = klass;
    }
    
    @Override
    public boolean accepts(A x) {
      // isInstance returns false for null, so null is always rejected.
      return klass.isInstance(x);
    }

    @Override
    public String toString() {
      return "Instance["+klass+"]";
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof Instance && equals((Instance)other);
    }

    public boolean equals(Instance other) {
      // Classes are compared by identity, so a subclass given here does not equal its parent.
      return other != null && klass == other.klass;
    }

    @Override
    public Hasher hashTo(Hasher her) {
      return her.add(Instance.class).add(klass);
    }

    @Override
    public int hashCode() {
      return Hasher.Do.hashCode(this);
    }

  }

  /* ----------------------------------------------------------------
   * OnlyInstances
   * ---------------------------------------------------------------- */

  /** Accept only the given class, and test a given Predicate1 on its instances. */
  public static <A,B> Predicate1<A> instance(Class<B> klass,
                                             Predicate1<? super B> pred) {
    return new OnlyInstances<A,B>(klass, pred);
  }

  /**
   * A Predicate1 that filters a given class and test another Predicate1 on its instances.
   *
   */
  public static class OnlyInstances<A,B>
    extends Predicate1.Skeleton<A>
    implements Hashable {

    protected final Class<B> klass;

    protected final Predicate1<? super B> pred;

    public OnlyInstances(Class<B> klass, Predicate1<? super B> pred) {
      this.klass = klass;
      this.pred  = pred;
    }
    
    @Override
    public boolean accepts(A x) {
      // The class test runs first, so pred only ever sees non-null instances of klass and the cast
      // cannot fail.
      return klass.isInstance(x) && pred.accepts(klass.cast(x));
    }

    @Override
    public String toString() {
      return "OnlyInstances[of: "+klass+", and: "+pred+"]";
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof OnlyInstances && equals((OnlyInstances)other);
    }

    public boolean equals(OnlyInstances other) {
      return other != null && klass == other.klass && pred.equals(other.pred);
    }

    @Override
    public Hasher hashTo(Hasher her) {
      return her.add(OnlyInstances.class).add(klass).add(pred);
    }

    @Override
    public int hashCode() {
      return Hasher.Do.hashCode(this);
    }

  }

  /* ----------------------------------------------------------------
   * MapOn1Key
   * ---------------------------------------------------------------- */

  /** Test the given Predicate1 on a value mapped by the given key. */
  public static <A,B> Predicate1<B> by(A key, Predicate1<Map<A,B>> fun) {
    return new MapOn1Key<A,B>(key, fun);
  }

  /**
   * A Predicate filter when a given key map to a value validated by a given Predicate.
   *
   */
  public static class MapOn1Key<A,B>
    extends Predicate1.Skeleton<B>
    implements Hashable {

    protected final A key;

    protected final Predicate1<Map<A,B>> pred;

    public MapOn1Key(A key, Predicate1<Map<A,B>> pred) {
      this.key  = key;
      this.pred = pred;
    }
    
    @Override
    public boolean accepts(B value) {
      // Builds a fresh one-entry map for each call, so pred sees the value only under key and any
      // other key looks absent.
      return pred.accepts(Collections.singletonMap(key, value));
    }

    @Override
    public String toString() {
      return "MapOn1Key[key: "+key+", test: "+pred+"]";
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof MapOn1Key && equals((MapOn1Key)other);
    }

    public boolean equals(MapOn1Key other) {
      // Equality requires a non-null key.
      return other != null && key.equals(other.key) && pred.equals(other.pred);
    }

    @Override
    public Hasher hashTo(Hasher her) {
      return her.add(MapOn1Key.class).add(key).add(pred);
    }

    @Override
    public int hashCode() {
      return Hasher.Do.hashCode(this);
    }

  }

  /* ----------------------------------------------------------------
   * Once
   * ---------------------------------------------------------------- */

  /** A <b>Predicate1</b> that accept everyone only once. */
  public static <A> Once<A> once() {
    return new Once<A>();
  }

  /**
   * A Predicate1 that accepts only once.
   *
   */
  public static class Once<A>
    extends Predicate1.Skeleton<A> {

    /**
     * Grows with every distinct value accepted and is never cleared. Equality is identity, since
     * two instances with different histories accept differently.
     */
    protected final Set<A> alreadySeen;

    public Once() {
      alreadySeen = new HashSet<A>();
    }
    
    @Override
    public boolean accepts(A x) {
      // HashSet.add returns false for a value already present, so the first occurrence is accepted
      // and each later equal one is rejected; null counts as a value too.
      return alreadySeen.add(x);
    }

  }

  /* ----------------------------------------------------------------
   * OnceBy
   * ---------------------------------------------------------------- */

  /** A <b>Predicate1</b> that accepts everyone with only once an image by the given key. */
  public static <A,B> OnceBy<A,B> onceBy(Function1<A,B> keyer) {
    return new OnceBy<A,B>(keyer);
  }

  /**
   * A Predicate1 that accepts only once everyone that maps to the same key.
   *
   */
  public static class OnceBy<A,B>
    extends Predicate1.Skeleton<A> {

    protected final Function1<A,B> keyer;

    protected final Set<B> alreadySeen;

    public OnceBy(Function1<A,B> keyer) {
      this.keyer    = keyer;
      this.alreadySeen = new HashSet<B>();
    }
    
    @Override
    public boolean accepts(A x) {
      // The key is computed on every call, and values are deduplicated by their key's equals and
      // hashCode, so of two values with equal keys only the first passes.
      return alreadySeen.add(keyer.eval(x));
    }

  }

  /* ----------------------------------------------------------------
   * OnceKey
   * ---------------------------------------------------------------- */

  /** A <b>Predicate1</b> that accept entries with a key only once. */
  public static <A> OnceKey<A> onceKey() {
    return new OnceKey<A>();
  }

  /**
   * A Predicate1 that accepts only once elements with a key.
   *
   */
  public static class OnceKey<A>
    extends Predicate1.Skeleton<Map.Entry<A,?>> {

    protected final Set<A> alreadySeen;

    public OnceKey() {
      alreadySeen = new HashSet<A>();
    }
    
    @Override
    public boolean accepts(Map.Entry<A,?> x) {
      // Only the entry's key is remembered; an entry is rejected when an earlier one had an equal
      // key, whatever its value.
      return alreadySeen.add(x.getKey());
    }

  }

  /* ----------------------------------------------------------------
   * Matching
   * ---------------------------------------------------------------- */

  /** Eval the Predicate1 by checking the RE pattern in argument. */
  public static Matching matching(String str) {
    return new Matching(str);
  }

  /** Eval the Predicate1 by checking the RE pattern in argument. */
  public static Matching matching(Pattern pattern) {
    return new Matching(pattern);
  }

  /**
   * A Predicate1 evaluation by checking if a given Pattern matches its argument.
   *
   */
  public static class Matching
    extends Predicate1.Skeleton<CharSequence> {

    protected final Pattern pattern;

    public Matching(String re) {
      // Compiling here means an invalid expression throws PatternSyntaxException at construction,
      // not on first use.
      this(Pattern.compile(re));
    }

    public Matching(Pattern pattern) {
      this.pattern = pattern;
    }
    
    @Override
    public boolean accepts(CharSequence cs) {
      // find() succeeds when the pattern occurs anywhere in the argument; anchor it with ^ and $
      // to require a whole-string match.
      return pattern.matcher(cs).find();
    }

    @Override
    public String toString() {
      return "~"+pattern;
    }

  }

  /* ----------------------------------------------------------------
   * Then
   * ---------------------------------------------------------------- */

  /** A <b>Predicate1</b> testing the given one on the image of its argument by the given function. */
  public static <A,B> Then<A,B> then(Function1<A,B> f, Predicate1<? super B> p) {
    return new Then<A,B>(f, p);
  }

  /**
   * A Predicate1 that eval a function before calling the given Predicate1.
   *
   */
  public static class Then<A,B>
    extends Predicate1.Skeleton<A> {

    protected final Function1<A,B> f;
    protected final Predicate1<? super B> p;

    public Then(Function1<A,B> f, Predicate1<? super B> p) {
      this.f = f;
      this.p = p;
    }

    @Override
    public boolean accepts(A a) {
      // f is evaluated on every call, and its result is not cached.
      return p.accepts(f.eval(a));
    }
    
    @Override
    public String toString() {
      return "Then["+f+" -> "+p+"]";
    }

  }


}
