/*
 * Static factories and small iterator classes that walk arrays, single or repeated values, regex
 * matches and reversed lists, plus lazy adapters that limit, map, filter, flatten, concatenate and
 * zip other iterators. Each adapter wraps its source and pulls from it only when asked. Filter and
 * MatchingOccurrences look one element ahead and hold it between hasNext and next, and Flat moves
 * ahead to the next non-empty inner iterator. Most iterators here refuse remove through
 * removeNotSupported, while Limit, Map, Filter, Flat, Reversed and Zip pass it on to what they
 * wrap. The three throwing helpers at the end supply the exceptions used throughout.
 */
package galtavo.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import galtavo.lang.Function1;
import galtavo.lang.Predicate1;
import galtavo.lang.Predicates;

/**
 * Iterators helper class.
 */
public class Iterators
{

  /**
   * The unchecked cast returns the same iterator object; it holds because an Iterator only hands
   * elements out, so a B produced where an A is expected is still an A.
   */
  static public <A, B extends A> Iterator<A> upcast(Iterator<B> it)
  {
    return (Iterator<A>) it;
  }

  /**
   * True only when every iterator in its has another element; the loop stops at the first
   * exhausted one, and an empty array gives true.
   */
  static public <A> boolean hasNext(Iterator<A>[] its)
  {
    for (Iterator<A> it : its)
      if (!it.hasNext())
        return false;
    return true;
  }

  /**
   * Advances each iterator once, in array order, into an array built by ArrayTrait.array for
   * valclass. Call only after hasNext(its) is true: if one iterator is exhausted, its next throws
   * after the earlier ones have already advanced.
   */
  static public <A> A[] next(Class<A> valclass, Iterator<A>[] its)
  {
    A[] args = ArrayTrait.array(valclass, its.length);
    for (int i = 0; i < its.length; i++)
      args[i] = its[i].next();
    return args;
  }
  /**
   * Calls remove on each iterator in order; the first one that throws stops the loop and leaves
   * the later iterators untouched.
   */
  static public void remove(Iterator<?>[] its)
  {
    for (Iterator<?> it : its)
      it.remove();
  }

  static public <T> Empty<T> empty()
  {
    return new Empty<T>();
  }

  /**
   * Has no elements: next throws NoSuchElementException, and remove throws IllegalStateException,
   * as Iterator specifies when no element has been returned.
   */
  static public class Empty<T> implements Iterator<T>
  {
    @Override public boolean hasNext()
    {
      return false;
    }
    @Override public T next()
    {
      throw new NoSuchElementException();
    }
    @Override public void remove()
    {
      throw new IllegalStateException();
    }
  }

  static public <T> Singleton<T> singleton(T value)
  {
    return new Singleton<T>(value);
  }

  static public class Singleton<T> implements Iterator<T>
  {
    protected T value;
    protected boolean first;

    public Singleton(T value)
    {
      this.value = value;
      first = true;
    }

    @Override public boolean hasNext()
    {
      return first;
    }
    @Override public T next()
    {
      if (!first)
        endReached();
      // Clearing value drops the iterator's own reference once the element is handed out; a second
      // call has already thrown in endReached before it gets here.
      T result = value;
      value = null;
      first = false;
      return result;
    }
    @Override public void remove()
    {
      removeNotSupported("Singleton");
    }
  }

  static public <T> Repeated<T> repeated(T value, int n)
  {
    return new Repeated<T>(value, n);
  }

  /**
   * Yields the same value n times, with i counting the values already returned. For n 3, next
   * returns value while i is 0, 1 and 2, and then endReached throws; with n zero or negative,
   * hasNext is false from the start.
   */
  static public class Repeated<T> implements Iterator<T>
  {
    protected final T value;
    protected final int n;
    protected int i;

    public Repeated(T value, int n)
    {
      this.value = value;
      this.n = n;
      i = i;
    }

    @Override public boolean hasNext()
    {
      return i < n;
    }
    @Override public T next()
    {
      if (i >= n)
        endReached();
      i += 1;
      return value;
    }
    @Override public void remove()
    {
      removeNotSupported("Repeated");
    }
  }

  /**
   * The array overloads wrap an array as an iterator over the half-open slice off to off + len,
   * keeping a reference to the array itself; the one-argument form covers the whole array and the
   * two-argument form the first len elements. For example, array(xs, 2, 3) yields xs[2], xs[3] and
   * xs[4].
   */
  static public ByteArray array(byte[] xs)
  {
    return array(xs, 0, xs.length);
  }

  static public ByteArray array(byte[] xs, int len)
  {
    return array(xs, 0, len);
  }

  static public ByteArray array(byte[] xs, int off, int len)
  {
    return new ByteArray(xs, off, off + len);
  }

  static public class ByteArray implements Iterator<Byte>
  {
    protected final byte[] xs;
    protected final int init, end;
    protected int next;

    public ByteArray(byte[] xs, int init, int end)
    {
      this.xs = xs;
      this.next = init;
      this.init = init;
      this.end = end;
    }

    @Override public boolean hasNext()
    {
      return next < end;
    }
    /**
     * Reads at the cursor and then advances it, boxing the byte; next does not compare the cursor
     * to end, so callers must check hasNext first.
     */
    @Override public Byte next()
    {
      return xs[next++];
    }
    @Override public void remove()
    {
      removeNotSupported("OverArray");
    }
  }

  static public ShortArray array(short[] xs)
  {
    return array(xs, 0, xs.length);
  }

  static public ShortArray array(short[] xs, int len)
  {
    return array(xs, 0, len);
  }

  static public ShortArray array(short[] xs, int off, int len)
  {
    return new ShortArray(xs, off, off + len);
  }

  static public class ShortArray implements Iterator<Short>
  {
    protected final short[] xs;
    protected final int init, end;
    protected int next;

    public ShortArray(short[] xs, int init, int end)
    {
      this.xs = xs;
      this.next = init;
      this.init = init;
      this.end = end;
    }

    @Override public boolean hasNext()
    {
      return next < end;
    }
    @Override public Short next()
    {
      return xs[next++];
    }
    @Override public void remove()
    {
      removeNotSupported("OverArray");
    }
  }

  static public IntegerArray array(int[] xs)
  {
    return array(xs, 0, xs.length);
  }

  static public IntegerArray array(int[] xs, int len)
  {
    return array(xs, 0, len);
  }

  static public IntegerArray array(int[] xs, int off, int len)
  {
    return new IntegerArray(xs, off, off + len);
  }

  static public class IntegerArray implements Iterator<Integer>
  {
    protected final int[] xs;
    protected final int init, end;
    protected int next;

    public IntegerArray(int[] xs, int init, int end)
    {
      this.xs = xs;
      this.next = init;
      this.init = init;
      this.end = end;
    }

    @Override public boolean hasNext()
    {
      return next < end;
    }
    @Override public Integer next()
    {
      return xs[next++];
    }
    @Override public void remove()
    {
      removeNotSupported("OverArray");
    }
  }

  static public LongArray array(long[] xs)
  {
    return array(xs, 0, xs.length);
  }

  static public LongArray array(long[] xs, int len)
  {
    return array(xs, 0, len);
  }

  static public LongArray array(long[] xs, int off, int len)
  {
    return new LongArray(xs, off, off + len);
  }

  static public class LongArray implements Iterator<Long>
  {
    protected final long[] xs;
    protected final int init, end;
    protected int next;

    public LongArray(long[] xs, int init, int end)
    {
      this.xs = xs;
      this.next = init;
      this.init = init;
      this.end = end;
    }

    @Override public boolean hasNext()
    {
      return next < end;
    }
    @Override public Long next()
    {
      return xs[next++];
    }
    @Override public void remove()
    {
      removeNotSupported("OverArray");
    }
  }

  static public FloatArray array(float[] xs)
  {
    return array(xs, 0, xs.length);
  }

  static public FloatArray array(float[] xs, int len)
  {
    return array(xs, 0, len);
  }

  static public FloatArray array(float[] xs, int off, int len)
  {
    return new FloatArray(xs, off, off + len);
  }

  static public class FloatArray implements Iterator<Float>
  {
    protected final float[] xs;
    protected final int init, end;
    protected int next;

    public FloatArray(float[] xs, int init, int end)
    {
      this.xs = xs;
      this.next = init;
      this.init = init;
      this.end = end;
    }

    @Override public boolean hasNext()
    {
      return next < end;
    }
    @Override public Float next()
    {
      return xs[next++];
    }
    @Override public void remove()
    {
      removeNotSupported("OverArray");
    }
  }

  static public DoubleArray array(double[] xs)
  {
    return array(xs, 0, xs.length);
  }

  static public DoubleArray array(double[] xs, int len)
  {
    return array(xs, 0, len);
  }

  static public DoubleArray array(double[] xs, int off, int len)
  {
    return new DoubleArray(xs, off, off + len);
  }

  static public class DoubleArray implements Iterator<Double>
  {
    protected final double[] xs;
    protected final int init, end;
    protected int next;

    public DoubleArray(double[] xs, int init, int end)
    {
      this.xs = xs;
      this.next = init;
      this.init = init;
      this.end = end;
    }

    @Override public boolean hasNext()
    {
      return next < end;
    }
    @Override public Double next()
    {
      return xs[next++];
    }
    @Override public void remove()
    {
      removeNotSupported("OverArray");
    }
  }

  static public <T> GenericArray<T> array(T[] xs)
  {
    return array(xs, 0, xs.length);
  }

  static public <T> GenericArray<T> array(T[] xs, int len)
  {
    return array(xs, 0, len);
  }

  static public <T> GenericArray<T> array(T[] xs, int off, int len)
  {
    return new GenericArray<T>(xs, off, off + len);
  }

  static public class GenericArray<T> implements Iterator<T>
  {
    protected final T[] xs;
    protected final int init, end;
    protected int next;

    public GenericArray(T[] xs, int init, int end)
    {
      this.xs = xs;
      this.next = init;
      this.init = init;
      this.end = end;
    }

    @Override public boolean hasNext()
    {
      return next < end;
    }
    @Override public T next()
    {
      // Elements, including null, are returned exactly as stored in the array.
      return xs[next++];
    }
    @Override public void remove()
    {
      removeNotSupported("OverArray");
    }
  }

  static public <A> Iterator<A> limit(int n, Iterator<A> base)
  {
    return new Limit<A>(n, base);
  }

  /**
   * Passes through at most n elements of base; remain counts how many may still be taken.
   */
  static public class Limit<A> implements Iterator<A>
  {
    protected final int n;
    protected final Iterator<A> base;
    protected int remain;

    public Limit(int n, Iterator<A> base)
    {
      this.remain = n;
      this.n = n;
      this.base = base;
    }

    @Override public boolean hasNext()
    {
      // Ends at whichever comes first, the limit or the end of base. With n 2, a base of five
      // elements yields two, and a base of one yields one.
      return 0 < remain && base.hasNext();
    }
    @Override public A next()
    {
      // Only the limit is checked here; if base runs out first, its own next throws.
      if (remain <= 0)
        throw new NoSuchElementException();
      remain -= 1;
      return base.next();
    }
    @Override public void remove()
    {
      base.remove();
    }
  }

  /**
   * Argument-order variant that delegates to map(fun, it).
   */
  static public <A, B> Iterator<B> map(Iterator<A> it, Function1<? super A, B> fun)
  {
    return map(fun, it);
  }

  static public <A, B> Iterator<B> map(Function1<? super A, B> fun, Iterator<A> it)
  {
    return new Map<A, B>(fun, it);
  }

  /**
   * Applies fun lazily to each element as it is pulled. hasNext and remove go straight to the
   * source, so remove drops the source element that produced the last result.
   */
  static public class Map<A, B> implements Iterator<B>
  {
    protected final Function1<? super A, B> fun;
    protected final Iterator<A> it;

    public Map(Function1<? super A, B> fun, Iterator<A> it)
    {
      this.fun = fun;
      this.it = it;
    }

    @Override public boolean hasNext()
    {
      return it.hasNext();
    }
    @Override public B next()
    {
      return fun.eval(it.next());
    }
    @Override public void remove()
    {
      it.remove();
    }

    /** {@inheritDoc} */
    @Override public String toString()
    {
      return "Map[" + fun + "/" + it + "]";
    }
  }

  static public <A> Iterator<A> filter(Iterator<A> it, Predicate1<? super A> test)
  {
    return new Filter<A>(test, it);
  }

  static public <A> Iterator<A> filter(Predicate1<? super A> test, Iterator<A> it)
  {
    return new Filter<A>(test, it);
  }

  static public <A> Iterator<A> unique(Iterator<A> it)
  {
    return filter(it, Predicates.<A>once());
  }

  static public <A, B> Iterator<java.util.Map.Entry<A, B>> uniqueKey(Iterator<java.util.Map.Entry<A, B>> it)
  {
    return filter(it, Predicates.onceKey());
  }

  static public class Filter<A> implements Iterator<A>
  {
    /**
     * Sentinel meaning no element is cached; using it instead of null lets null elements pass
     * through the filter.
     */
    protected static final Object NONE = new Object();

    protected final Predicate1<? super A> test;
    protected final Iterator<A> it;
    /**
     * Holds the next accepted element, fetched ahead of time, or NONE.
     */
    protected Object next;

    public Filter(Predicate1<? super A> test, Iterator<A> it)
    {
      this.test = test;
      this.it = it;
      this.next = NONE;
    }

    @Override public boolean hasNext()
    {
      ensureNext();
      return next != NONE;
    }
    @Override public A next()
    {
      ensureNext();
      if (next == NONE)
        endReached();
      @SuppressWarnings("unchecked") A result = (A) next;
      // Resetting to NONE makes the following hasNext or next fetch a fresh element instead of
      // returning this one again.
      next = NONE;
      return result;
    }
    @Override public void remove()
    {
      it.remove();
    }

    protected void ensureNext()
    {
      if (next == NONE)
        lookupNext();
    }

    /**
     * Pulls from it until an element passes test, and rejected elements are consumed. If it runs
     * out, next stays NONE, which hasNext reports as false.
     */
    protected void lookupNext()
    {
      while (it.hasNext())
      {
        A cand = it.next();
        if (test.accepts(cand))
        {
          next = cand;
          break;
        }
      }
    }

    @Override public String toString()
    {
      return "Filter[" + test + "?" + it + "]";
    }
  }

  /**
   * Returns the "flattening" of an iterator containing iterators, {@code itt}.
   * @param itt The iterator of iterators to be flattened
   */
  static public <A> Iterator<A> flat(Iterator<Iterator<A>> itt)
  {
    return new Flat<A>(itt);
  }

  /**
   * Flattens the iterators in order: all of the first, then all of the second, and so on.
   */
  static public <A> Iterator<A> concat(Iterable<Iterator<A>> its)
  {
    return flat(its.iterator());
  }

  @SafeVarargs
  static public <A> Iterator<A> concat(Iterator<A>... its)
  {
    // Arrays.asList wraps the varargs array as a list view, so concat(Iterable) can walk it.
    return concat(Arrays.asList(its));
  }

  /**
   * Maps each element to an inner iterator and flattens the results; an element mapped to an empty
   * iterator adds nothing.
   */
  static public <A, B> Iterator<B> flatMap(Function1<A, Iterator<B>> fun, Iterator<A> it)
  {
    return flat(map(fun, it));
  }

  static public <A, B> Iterator<B> flatMap(Iterator<A> it, Function1<A, Iterator<B>> fun)
  {
    return flat(map(fun, it));
  }

  static public class Flat<A> implements Iterator<A>
  {
    protected final Iterator<Iterator<A>> itt;
    /**
     * The current inner iterator. It is null before the first lookup and again once itt is
     * exhausted.
     */
    protected Iterator<A> it;

    public Flat(Iterator<Iterator<A>> itt)
    {
      this.itt = itt;
      it = null;
    }

    @Override public boolean hasNext()
    {
      ensureNext();
      return it != null;
    }
    @Override public A next()
    {
      ensureNext();
      // endReached is generic, so it can stand in this conditional; it always throws.
      return it != null ? it.next() : endReached();
    }
    @Override public void remove()
    {
      if (it != null)
        it.remove();
      else
        nothingToRemove();
    }

    /**
     * Skips empty inner iterators until one has an element or itt runs out. For inner iterators
     * [], [7], [], the first call skips [] and settles on [7]; after 7 is taken, the loop moves
     * past the last [] and, with itt empty, sets it to null.
     */
    protected void ensureNext()
    {
      if (it == null || !it.hasNext())
        do
        {
          if (!itt.hasNext())
          {
            it = null;
            break;
          }
          it = itt.next();
        }
        while (!it.hasNext());
    }
  }


  static public <A> Reversed<A> reversed(List<A> xs)
  {
    // Starts the list iterator after the last element, so walking back with previous visits the
    // list from last to first.
    return reversed(xs.listIterator(xs.size()));
  }

  static public <A> Reversed<A> reversed(ListIterator<A> it)
  {
    return new Reversed<A>(it);
  }

  static public class Reversed<A> implements Iterator<A>
  {
    protected final ListIterator<A> base;

    public Reversed(ListIterator<A> base)
    {
      this.base = base;
    }

    @Override public boolean hasNext()
    {
      return base.hasPrevious();
    }
    @Override public A next()
    {
      return base.previous();
    }
    @Override public void remove()
    {
      base.remove();
    }

    /** {@inheritDoc} */
    @Override public String toString()
    {
      return "Reversed[" + base + "]";
    }
  }

  static public Iterator<Matcher> occurrences(Pattern pattern, String text)
  {
    return occurrences(pattern.matcher(text));
  }

  static public Iterator<Matcher> occurrences(Matcher matcher)
  {
    return new MatchingOccurrences(matcher);
  }

  /**
   * Turns repeated Matcher.find calls into an iterator; state records whether the next find has
   * already been run and what it returned, so hasNext can be called many times without skipping
   * matches.
   */
  static public class MatchingOccurrences implements Iterator<Matcher>
  {
    protected final Matcher matcher;
    protected AheadState state;

    public MatchingOccurrences(Matcher matcher)
    {
      this.matcher = matcher;
      this.state = AheadState.UNKNOWN;
    }

    @Override public boolean hasNext()
    {
      ensureNext();
      return state == AheadState.ANOTHER;
    }

    @Override public Matcher next()
    {
      ensureNext();
      if (state == AheadState.NOMORE)
        endReached();
      // Back to UNKNOWN, so the next query runs find again.
      state = AheadState.UNKNOWN;
      // Returns the shared matcher itself, not a snapshot. Read group, start and end before the
      // following hasNext or next, because the next find moves the matcher to the following match.
      return matcher;
    }

    public void ensureNext()
    {
      if (state == AheadState.UNKNOWN)
        state = matcher.find() ? AheadState.ANOTHER : AheadState.NOMORE;
    }

    @Override public void remove()
    {
      removeNotSupported("regexp matcher");
    }

    /** {@inheritDoc} */
    @Override public String toString()
    {
      return "MatchingOccurrences[of: " + matcher.pattern() + "]";
    }
  }

  /**
   * Combines the bases row by row with op, and iteration stops as soon as any base ends.
   * memberClass gives the runtime element type of each row array.
   */
  @SafeVarargs
  static public <A, B> Iterator<B> zip(Function<A[], B> op, Class<A> memberClass, Iterator<A>... bases)
  {
    return new Zip<A, B>(op, memberClass, bases);
  }

  @SafeVarargs
  static public <A> Iterator<A[]> zip(Class<A> memberClass, Iterator<A>... bases)
  {
    return new Zip<A, A[]>(xs -> xs, memberClass, bases);
  }

  public static class Zip<A, B> implements Iterator<B>
  {
    protected final Function<A[], B> op;
    protected final Class<A> memberClass;
    protected final Iterator<A>[] bases;

    @SafeVarargs
    public Zip(Function<A[], B> op, Class<A> memberClass, Iterator<A>... bases)
    {
      this.op = op;
      this.memberClass = memberClass;
      this.bases = bases;
    }

    @Override public boolean hasNext()
    {
      // With no bases this is true, since there is nothing that can be exhausted.
      return Iterators.hasNext(bases);
    }

    @Override public B next()
    {
      return op.apply(Iterators.next(memberClass, bases));
    }

    @Override public void remove()
    {
      Iterators.remove(bases);
    }
  }

  /**
   * Base for read-only iterators: subclasses implement only hasNext and next, and remove reports
   * the runtime class name.
   */
  static abstract public class Immutable<A> implements Iterator<A>
  {
    @Override public void remove()
    {
      removeNotSupported(getClass().getName());
    }
  }

  /**
   * Lookahead state: UNKNOWN before the next probe, ANOTHER when a further element is ready,
   * NOMORE once the source is exhausted.
   */
  static public enum AheadState
  {
    @SuppressWarnings("javadoc") UNKNOWN, ANOTHER, NOMORE
  }

  /**
   * The generic return type lets these throwers appear where a value is expected, as in Flat.next;
   * they never return normally.
   */
  static public <A> A nothingToRemove()
  {
    throw new IllegalStateException("Nothing to remove");
  }

  static public <A> A endReached()
  {
    throw new NoSuchElementException("End reached");
  }

  /**
   * Throws IllegalStateException with what in its message.
   */
  static public void removeNotSupported(String what)
  {
    throw new IllegalStateException("Cannot not remove on " + what);
  }
}
