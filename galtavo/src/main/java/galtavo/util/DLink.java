/*
 * Node that stores its own previous and next neighbours, read by the no-argument methods and set
 * by the one-argument ones.
 */
package galtavo.util;

public interface DLink<T> {
  public T    next();
  public T    prev();
  public void next(T next);
  public void prev(T prev);
}
