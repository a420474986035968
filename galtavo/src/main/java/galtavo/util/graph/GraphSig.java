/*
 * Describes a graph by giving each node's outgoing edges as (label, target) pairs.
 */
package galtavo.util.graph;

import java.util.Iterator;

import galtavo.util.Tuple2;

public interface GraphSig<N, L> {
	Iterator<Tuple2<L, N>> edges(N n);
}
