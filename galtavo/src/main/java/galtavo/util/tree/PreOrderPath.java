/*
 * Reusable view yielding, in pre-order, the path of stacked nodes down to each visited node; each
 * iterator call builds a new PreOrderPathIterator from a fresh roots iterator.
 */
package galtavo.util.tree;

import java.util.Collections;
import java.util.List;

public class PreOrderPath<A extends Tree<A>> implements Iterable<List<A>> {

    protected final Iterable<A> roots;
    
    public PreOrderPath(A root) {
        this(Collections.singletonList(root));
    }
    
    public PreOrderPath(Iterable<A> roots) {
        this.roots = roots;
    }
    
    public static <A extends Tree<A>> PreOrderPath<A> from(A root) {
        return new PreOrderPath<A>(root);
    }
    
    @Override
    public PreOrderPathIterator<A> iterator() {
        return new PreOrderPathIterator<A>(this.roots.iterator());
    }
    
}
