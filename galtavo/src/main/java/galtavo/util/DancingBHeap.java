/*
 * Heap that tells a listener each element's new index whenever BHeap moves it, and reports -1 when
 * it disposes of one, so callers can track where elements sit.
 */
package galtavo.util;

import java.util.Comparator;

public class DancingBHeap<A> extends BHeap<A> {
  protected final PositionChange<? super A> movementListener;
  
  
  public DancingBHeap(int initialCapacity,
                      Comparator<? super A> cmp,
                      PositionChange<? super A> movementListener) {
    super(initialCapacity, cmp);
    this.movementListener = movementListener;
  }
  
  public DancingBHeap(Comparator<? super A> cmp,
                      PositionChange<? super A> movementListener) {
    this(16, cmp, movementListener);
  }
  
  
  /* overrides */
  @Override protected void move(int trg, A src) {
    /* "dances" at the same time movements occur */
    super.move(trg,src);
    // Called after super.move, so the listener runs once the base class has handled the move.
    movementListener.movedTo(src, trg);
  }
  
  @Override protected void dispose(A src) { movementListener.movedTo(src, -1); }
}
