/*
 * Splices nodes into and out of doubly linked chains, only ever going through a DLinkSig. A null
 * neighbour marks a chain end, and a node linked to itself forms a one-node ring. unlink joins the
 * neighbours before clearing the node, and before and after update both sides of the insertion
 * point.
 */
package galtavo.util;

public class DLinker<T> implements DLinkSig<T> {
  protected final DLinkSig<T> sig;
  
  public DLinker(DLinkSig<T> sig) { this.sig = sig; }
  
  
  /* access */
  public T    next(T node)                { return sig.next(node); }
  public T    prev(T node)                { return sig.prev(node); }
  public void next(T node, T next)        {        sig.next(node, next); }
  public void prev(T node, T prev)        {        sig.prev(node, prev); }
  
  /* utilities */
  public T linked  (T node, T prev, T next  /* can be null */) {
    sig.prev(node, prev);
    sig.next(node, next);
    return  node;
  }
  
  public T unlinked(T node) { return linked(node, /* prev */ null, /* next  */ null); }
  
  public T self       (T node) { return linked(node, node, node); }
  
  public T unlink(T    node) {
    T  prev = sig.prev(node),
       next = sig.next(node);
    
    if (prev != null) sig.next(prev, next);
    if (next != null) sig.prev(next, prev);
    // The node's own links are cleared, so it no longer points into the chain it left.
    return /* self */  unlinked(node);
  }
  
  public T before( T node, T other) {
    // With no anchor, the node becomes a one-node ring that points to itself both ways.
    if (other == null) self(node);
    else {
      /* inserts node between other's previous node and other */
      T prev             = sig.prev(other);
      sig.prev(node,         prev);
      sig.next(node,        other);
      // When other was the first node, prev is null and node becomes the new first node.
      if (prev != null) sig.next(prev,  node);
      sig.prev(other, node);
    }
    
    return node;
  }
  
  public T after(  T node, T other) {
    if (other == null) self(node);
    else {
      /* inserts node between other and other's next node */
      T next             = sig.next(other);
      sig.prev(node,        other);
      sig.next(node,         next);
      if (next != null) sig.prev(next, node);
      sig.next(other, node);
    }
    
    return node;
  }
  
  /* unlink(T) followed by after(T, T) */
  public T moveToFrom(T head, T node) {
    // Unlinking comes first because, if node already sat in a chain, after alone would leave its
    // old neighbours pointing at it.
    unlink(node);
    return after(node, head);
  }
  
  
  /* factory */
  public static <T extends DLink<T>>
  DLinker<T> forDLink() { return new DLinker<T>(new DLinkSig.ForDLink<T>()); }
}
