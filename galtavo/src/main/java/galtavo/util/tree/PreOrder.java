/*
 * Reusable pre-order view over one or more roots; each iterator call builds a new PreOrderIterator
 * from a fresh iterator over the roots.
 */
package galtavo.util.tree;

import java.util.Collections;

public class PreOrder<A extends Tree<A>> implements Iterable<A> {

    protected final Iterable<A> roots;
    
    public PreOrder(A root) {
        this(Collections.singletonList(root));
    }
    
    public PreOrder(Iterable<A> roots) {
        this.roots = roots;
    }
    
    public static <A extends Tree<A>> PreOrder<A> from(A root) {
        return new PreOrder<A>(root);
    }
    
    @Override
    public PreOrderIterator<A> iterator() {
        return new PreOrderIterator<A>(this.roots.iterator());
    }
    
}
