/*
 * Walks trees depth first and returns each node after all its children, keeping partly visited
 * ancestors on a stack. The node being finished and its child iterator live in node, childs and
 * current; push saves current and descends, pop restores the parent. ensureNext fills the
 * found/result cache that hasNext and next share, so hasNext may be called repeatedly before next.
 */
package galtavo.util.tree;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import galtavo.util.Iterators;
import galtavo.util.Tuple2;

public class PostOrderIterator<A extends Tree<A>> implements Iterator<A> {
    
    protected final ArrayDeque<Tuple2<A, Iterator<A>>> stack
            = new ArrayDeque<Tuple2<A, Iterator<A>>>();
    
    /**
     * Nodes on the current descent path; a node met again while it is still here is not entered a
     * second time.
     */
    protected final Set<A> pending = new HashSet<A>();
    
    
    protected Tuple2<A, Iterator<A>> current;
    protected A node = null;
    protected Iterator<A> childs;
    protected boolean found;
    protected A result;

    public PostOrderIterator(A root) {
        this(Iterators.singleton(root));
    }

    public PostOrderIterator(Iterator<A> roots) {
        this.childs = roots;
        // The roots are treated as children of a null pseudo-node at the bottom level, and that
        // pseudo-node itself is never returned.
        this.current = Tuple2.make(this.node, this.childs);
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
        Iterators.removeNotSupported("PostOrder.Walker");
    }
    
    protected boolean ensureNext() {
        if (this.found) {
            return true;
        }
        
        while (this.childs.hasNext()) {
            final A nextNode = this.childs.next();
            // We want to keep the null
            if (nextNode == null) {
                return this.found(null);
            }

            final Iterator<A> nextChilds
                    = nextNode.children().iterator();
            // Leaves are returned at once without being pushed; a node with children is entered
            // and its children are drained before it is returned.
            if (!nextChilds.hasNext()) {
                return this.found(nextNode);
            }

            this.push(nextNode, nextChilds);
        }
        
        
        // Current level exhausted: return its owning node, then pop back to the parent. For root R
        // with leaf children a and b this gives a, b, then R.
        if (!this.stack.isEmpty()) {
            this.found(this.node);
            this.pop();
            return true;
        }
        
        return false;
    }
    
    protected boolean found(A nextNode) {
        this.found = true;
        this.result = nextNode;
        return true;
    }
    
    protected void push(A newNode, Iterator<A> newChilds) {
        if (!this.pending.contains(newNode)) {
            this.pending.add(newNode);
            this.stack.addLast(this.current);
            this.current = Tuple2.make(newNode, newChilds);
            this.node = newNode;
            this.childs = newChilds;
        }
    }
    
    protected void pop() {
        this.pending.remove(this.node);
        this.current = this.stack.removeLast();
        this.node = this.current._1;
        this.childs = this.current._2;
    }
    
}
