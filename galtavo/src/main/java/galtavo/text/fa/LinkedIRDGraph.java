/*
 * Mutable automaton backed by a list of INode objects in which each node's index equals its list
 * position, so state numbers map straight to list slots. New nodes get their payload from the
 * PayloadHandler's initial value, and payload(state, A) folds more data in through the handler's
 * add. link(src, symbol) reuses an existing edge or appends a fresh node, which lets the inherited
 * path methods build a trie one symbol at a time.
 */
package galtavo.text.fa;

import java.util.ArrayList;
import java.util.List;

public class LinkedIRDGraph<T, A> extends IncrIRDGraph.Skeleton<T, A>
{
  protected INode<T> root;
  /**
   * Initialized before the constructor body runs, so newNode there can append the root.
   */
  protected List<INode<T>> nodes = new ArrayList<INode<T>>();


  public LinkedIRDGraph(PayloadHandler<T, A> plhandler)
  {
    super(plhandler);
    // The root is the first node appended, hence index 0 as root() returns.
    this.root = newNode();
  }


  @Override
  public int stateCount()
  {
    return nodes.size();
  }


  @Override
  public int root()
  {
    return 0;
  }


  @Override
  public int walk(int state, int symbol)
  {
    checkHasNode(state);
    INode<T> next = nodes.get(state).walk(symbol);
    return (next == null) ? -1 : next.index();
  }


  @Override
  public int width(int state)
  {
    checkHasNode(state);
    return nodes.get(state).width();
  }


  @Override
  public int[] symbols(int state)
  {
    checkHasNode(state);
    return nodes.get(state).symbols();
  }


  @Override
  public int[] successors(int state)
  {
    checkHasNode(state);
    return nodes.get(state).successorsIndexes();
  }


  @Override
  public T payload(int state)
  {
    checkHasNode(state);
    return nodes.get(state).payload();
  }


  @Override
  public int node()
  {
    return newNode().index();
  }


  @Override
  public int link(int src, int symbol)
  {
    checkHasNode(src);
    INode<T> init = nodes.get(src);
    INode<T> end = init.walk(symbol);
    if (end == null) {
      end = newNode();
      init.link(symbol, end);
    }
    return end.index();
  }


  @Override
  public int link(int src, int symbol, int trg)
  {
    checkHasNode(src);
    checkHasNode(trg);
    INode<T> init = nodes.get(src);
    INode<T> end = nodes.get(trg);
    // Replaces any existing edge for the symbol and may point back to earlier nodes, so the graph
    // need not stay a tree.
    init.link(symbol, end);
    return trg;
  }


  @Override
  public T payload(int state, A payload)
  {
    checkHasNode(state);
    return payload(nodes.get(state), payload);
  }


  protected T payload(INode<T> node, A payload)
  {
    T newpl = plhandler.add(node.payload(), payload);
    node.payload(newpl);
    return newpl;
  }


  protected INode<T> newNode()
  {
    return newLoadedNode(plhandler.initial());
  }


  protected INode<T> newNode(A payload)
  {
    return newLoadedNode(plhandler.initial(payload));
  }


  protected INode<T> newLoadedNode(T payload)
  {
    // Taking the size before adding keeps each index equal to its list position.
    INode<T> node = new INode<T>(nodes.size(), payload);
    nodes.add(node);
    return node;
  }


  protected void checkHasNode(int i)
  {
    if (i < 0 || nodes.size() <= i)
      noSuchNode(i);
  }


  protected void noSuchNode(int i)
  {
    throw new IllegalArgumentException(
        "No such node " + i + ": should be in range [0," + (nodes.size() - 1) + "]");
  }
}
