/*
 * Reads and writes a node's neighbours from outside the node, so list code can work on types whose
 * links live elsewhere. ForDLink implements it for nodes that hold their own links.
 */
package galtavo.util;

public interface DLinkSig<T> {
  public T    next(T node);
  public T    prev(T node);
  public void next(T node, T next);
  public void prev(T node, T prev);
  
  
  /* signature of a DLink */
  public static class ForDLink<T extends DLink<T>> implements DLinkSig<T> {
    public T    next(T node) { return      node.next(); }
    public T    prev(T node) { return      node.prev(); }
    public void next(T node, T next) {     node.next(next); }
    public void prev(T node, T prev) {     node.prev(prev); }
  }
}
