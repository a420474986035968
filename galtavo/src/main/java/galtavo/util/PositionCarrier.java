/*
 * Pairs a fixed value with a mutable index, which starts at -1 (the number PositionChange.OUT
 * holds) and is updated through movedTo, for example by Change when a reorderer reports a move.
 * comparator lifts an ordering on values to carriers.
 */
package galtavo.util;

import java.util.Comparator;

public class PositionCarrier<E> {

    protected final E value;
    protected int position;

    public PositionCarrier(E value) {
        this.value = value;
        this.position = -1;
    }

    public E value() {
        return value;
    }

    public int position() {
        return position;
    }

    public void movedTo(int position) {
        this.position = position;
    }

    @Override
    public String toString() {
        return "PositionCarrier["+position+":"+value+"]";
    }

    public static class Change<E> implements PositionChange<PositionCarrier<E>> {

        @Override
        public void movedTo(PositionCarrier<E> obj, int to) {
            obj.movedTo(to);
        }

    }

    public static <E> Comparator<PositionCarrier<E>> comparator(Comparator<? super E> cmp) {
        // Compares only the wrapped values; positions play no part in the order.
        return (x, y) -> cmp.compare(x.value(), y.value());
    }

}
