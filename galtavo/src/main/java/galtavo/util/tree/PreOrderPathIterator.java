/*
 * Runs the same stack-driven pre-order walk as PreOrderIterator but returns, for each visited
 * node, a list of the nodes that currently own a stack level, ordered root first. found pushes the
 * node before next copies pending, so the list ends with the node itself whenever it was pushed.
 */
package galtavo.util.tree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import galtavo.util.Iterators;
import galtavo.util.Tuple2;

public class PreOrderPathIterator<A extends Tree<A>> implements Iterator<List<A>> {
    
    protected final ArrayDeque<Tuple2<A, Iterator<A>>> stack
            = new ArrayDeque<Tuple2<A, Iterator<A>>>();
    
    /**
     * Insertion-ordered so iteration follows descent order; levels are removed last-in first-out,
     * which keeps that order matching the path.
     */
    protected final Set<A> pending = new LinkedHashSet<A>();
    
    protected boolean found;

    public PreOrderPathIterator(A root) {
        this(Iterators.singleton(root));
    }

    public PreOrderPathIterator(Iterator<A> roots) {
        this.stack.push(Tuple2.<A, Iterator<A>>of(null, roots));
        this.found = false;
    }
    
    @Override
    public boolean hasNext() {
        return this.ensureNext();
    }

    @Override
    public List<A> next() {
        if (!this.ensureNext()) {
            Iterators.endReached();
        }

        this.found = false;
        // Copied because pending keeps changing as the walk goes on. A null node or one with null
        // children gets no level, so its list holds only its ancestors; for R with leaf children
        // a, b the lists are [R], [R, a], [R, b].
        return new ArrayList<A>(pending);
    }

    @Override
    public void remove() {
        Iterators.removeNotSupported("PreOrder.Walker");
    }
    
    protected boolean ensureNext() {
        while (!this.found && !this.stack.isEmpty()) {
            final Iterator<A> top = this.stack.peekLast()._2;

            if (!top.hasNext()) {
                this.pop();
                continue;
            }

            final A nextNode = top.next();
            this.found(
                    nextNode
            );
        }
        return this.found;
    }
    
    protected void found(A node) {
        if (this.pending.contains(node)) {
            return;
        }
        this.found = true;
        this.push(node);
    }
    
    protected void push(A node) {
        if (node != null) {
            final Iterable<A> children = node.children();
            if (children != null) {
                this.stack.addLast(
                        Tuple2.<A, Iterator<A>>of(
                                node, children.iterator()
                        )
                );
                this.pending.add(node);
            }
        }
    }
    
    protected void pop() {
        final A oldNode = this.stack.removeLast()._1;
        this.pending.remove(oldNode);
    }
    
}
