/*
 * Callback told each object's new index after a move; OUT is -1.
 */
package galtavo.util;

public interface PositionChange<A> {

    static final int OUT = -1;

    void movedTo(A obj, int to);

}
