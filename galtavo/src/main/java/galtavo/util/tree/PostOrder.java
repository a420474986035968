/*
 * Reusable post-order view over one or more roots: each iterator call builds a new
 * PostOrderIterator from a fresh iterator over the roots, so it can be walked repeatedly.
 */
package galtavo.util.tree;

import java.util.Collections;

public class PostOrder<A extends Tree<A>> implements Iterable<A> {

    protected final Iterable<A> roots;
    
    public PostOrder(A root) {
        this(Collections.singletonList(root));
    }
    
    public PostOrder(Iterable<A> roots) {
        this.roots = roots;
    }
    
    public static <A extends Tree<A>> PostOrder<A> from(A root) {
        return new PostOrder<A>(root);
    }
    
    @Override
    public PostOrderIterator<A> iterator() {
        return new PostOrderIterator<A>(roots.iterator());
    }
    
}
