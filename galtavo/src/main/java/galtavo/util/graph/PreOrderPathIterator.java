/*
 * Walks a graph depth-first from one or more roots and yields each reached node with the list of
 * edge labels on the path to it. A deque of edge iterators acts as the call stack. ensureNext
 * advances the top iterator, found records the edge and pushes the target's edges, and pop drops
 * an exhausted iterator with its label. A node seen before is yielded again with its new path, but
 * its edges are not followed, so cycles terminate.
 */
package galtavo.util.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import galtavo.util.Iterators;
import galtavo.util.Tuple2;

public class PreOrderPathIterator<N, L>
		implements Iterator<Tuple2<List<L>, N>> {
	@SuppressWarnings({"rawtypes", "unchecked"})
	public PreOrderPathIterator(GraphSig<N, L> gsig, N root) {
		this(gsig, Iterators.singleton(root));
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public PreOrderPathIterator(GraphSig<N, L> gsig, Iterator<N> roots) {
		this.gsig = gsig;
		this.stack = new ArrayDeque<>();
		// Roots are wrapped as edges with a null label, so found adds no label for them and their
		// paths start empty.
		this.stack.addLast(Iterators.map(roots, x -> Tuple2.<L, N>of(null, x)));
		this.visited = new HashSet<>();
		this.labels = new ArrayDeque<>();
		this.next = null;
	}

	@Override public boolean hasNext() {return ensureNext();}

	@Override public Tuple2<List<L>, N> next() {
		if (!ensureNext())
			Iterators.endReached();
		var n = next;
		next = null;
		// The labels are copied because the walk keeps changing them. For root r with edge a to x,
		// and edge b from x to y, the walk yields ([], r), then ([a], x), then ([a, b], y).
		return Tuple2.of(new ArrayList<L>(labels), n);
	}

	@Override public void remove() {Iterators.removeNotSupported("PreOrder.Walker");}

	protected boolean ensureNext() {
		while (next == null && !stack.isEmpty()) {
			var top = stack.peekLast();
			if (top.hasNext())
				found(top.next());
			else
				pop();
		}
		return next != null;
	}

	protected void found(Tuple2<L, N> edge) {
		if (edge._1 != null)
			labels.addLast(edge._1);
		next = edge._2;
		var rep = visited.contains(next);
		if (!rep)
			visited.add(next);
		// an already visited node is reported but not expanded again
		stack.addLast(rep ? empty : gsig.edges(next));
	}

	/**
	 * Each expanded non-root node pushed one label, so dropping its iterator drops that label too.
	 */
	protected void pop() {
		stack.removeLast();
		if (!labels.isEmpty())
			labels.removeLast();
	}

	protected final Iterator<Tuple2<L, N>>       empty = Iterators.empty();
	protected final GraphSig<N, L>               gsig;
	protected final Deque<Iterator<Tuple2<L, N>>>stack;
	protected final Set<N>                       visited;
	protected final Deque<L>                     labels;
	protected N                                  next;
}
