/*
 * Groups the elements of a source iterator into consecutive collections of up to sliceSize
 * elements, each made by a CollectionTypedFactory. For example, five elements with sliceSize 2
 * come out as [a,b], [c,d], [e]. The source is consumed lazily, one slice per next call, and
 * onArrayList builds ArrayList slices.
 */
package galtavo.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.function.Function;

public class SlicingIterator<E,C extends Collection<E>> implements Iterator<C> {

  protected final CollectionTypedFactory<E,C> coller;
  protected final int sliceSize;
  protected final Iterator<E> it;

  public SlicingIterator(CollectionTypedFactory<E,C> coller, int sliceSize, Iterator<E> it) {
    this.coller = coller;
    this.sliceSize = sliceSize;
    this.it = it;
  }

  public static <E> SlicingIterator<E,ArrayList<E>> onArrayList(int sliceSize, Iterator<E> it) {
    return new SlicingIterator<E,ArrayList<E>>(new CollectionTypedFactory.OfArrayList<E>(), sliceSize, it);
  }

  public static <E> Function<Iterator<E>,SlicingIterator<E,ArrayList<E>>> onArrayList(int sliceSize) {
    return it -> onArrayList(sliceSize, it);
  }

  @Override
  public boolean hasNext() {
    return it.hasNext();
  }

  @Override
  public C next() {
    // sliceSize must be positive: at 0 the loop never runs, so next keeps returning empty slices
    // while hasNext stays true.
    var slice = coller.empty(sliceSize);
    for (var n = 0; n < sliceSize && it.hasNext(); n++)
      slice.add(it.next());
    return slice;
  }

}
