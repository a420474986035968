/*
 * Anything whose children are nodes of its own type, walkable by these iterators.
 */
package galtavo.util.tree;

public interface Tree<A extends Tree<A>> {

    public Iterable<A> children();
    
}
