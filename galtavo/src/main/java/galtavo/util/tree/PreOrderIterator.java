/*
 * Walks trees depth first and returns each node before its children, using a stack of (node, child
 * iterator) pairs whose bottom pair holds the roots under a null owner. ensureNext pulls from the
 * top iterator, popping exhausted levels, until found sets the cached result; next hands it out
 * and clears the cache.
 */
package galtavo.util.tree;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import galtavo.util.Iterators;
import galtavo.util.Tuple2;

public class PreOrderIterator<A extends Tree<A>> implements Iterator<A> {
    
    protected final ArrayDeque<Tuple2<A, Iterator<A>>> stack
            = new ArrayDeque<Tuple2<A, Iterator<A>>>();
    
    /**
     * Nodes with a level on the stack; a node met while it is still here is skipped, neither
     * returned nor entered.
     */
    protected final Set<A> pending = new HashSet<A>();
    
    protected boolean found;
    protected A result;

    public PreOrderIterator(A root) {
        this(Iterators.singleton(root));
    }

    public PreOrderIterator(Iterator<A> roots) {
        this.stack.push(Tuple2.<A, Iterator<A>>of(null, roots));
        this.found = false;
        this.result = null;
    }
    
    @Override
    public boolean hasNext() {
        return this.ensureNext();
    }

    @Override
    public A next() {
        if (!this.ensureNext()) {
            Iterators.endReached();
        }

        final A r = this.result;
        this.found = false;
        this.result = null;
        return r;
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
        this.result = node;
        this.push(node);
    }
    
    protected void push(A node) {
        // A null node or one whose children are null is returned but gets no stack level. For R
        // with leaf children a and b the order is R, a, b; each leaf gets an empty level that the
        // next ensureNext pops.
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
