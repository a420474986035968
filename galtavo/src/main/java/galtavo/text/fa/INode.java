/*
 * Vertex of an incrementally built automaton: it holds its fixed index, a mutable payload and a
 * symbol-to-node map that is created only on the first link, so leaf nodes carry no map.
 */
package galtavo.text.fa;

import java.util.HashMap;
import java.util.Map;

import galtavo.util.CollectionTrait;

/**
 * Graph node for an incrementally built automaton.  This class allows for sequentially allocating a
 * graph's vertexes by adding edges.
 *
 */
public class INode<T>
{
  protected final int idx;
  protected T payload;
  /**
   * Null until link is first called; width and walk treat null as having no edges.
   */
  protected Map<Integer, INode<T>> links;


  public INode(int idx)
  {
    this(idx, null);
  }


  public INode(int idx, T payload)
  {
    this.idx = idx;
    this.payload = payload;
    this.links = null;
  }


  public int index()
  {
    return idx;
  }


  public T payload()
  {
    return payload;
  }


  public INode<T> payload(T payload)
  {
    this.payload = payload;
    return this;
  }


  public int width()
  {
    return (links == null) ? 0 : links.size();
  }


  public INode<T> walk(int symbol)
  {
    // Null means no edge for the symbol; iwalk turns that into -1.
    return (links == null) ? null : links.get(symbol);
  }


  public int iwalk(int symbol)
  {
    INode<T> next = walk(symbol);
    return (next == null) ? -1 : next.index();
  }


  public int[] symbols()
  {
    int n = CollectionTrait.size(links);
    int[] symbols = new int[n];

    if (n > 0) {
      int i = 0;
      // Order follows the HashMap's iteration, not numeric symbol order.
      for (int s : links.keySet())
        symbols[i++] = s;
    }
    return symbols;
  }


  public int[] successorsIndexes()
  {
    int n = CollectionTrait.size(links);
    int[] idxs = new int[n];

    if (n > 0) {
      int i = 0;
      for (INode<T> next : links.values())
        idxs[i++] = next.index();
    }
    return idxs;
  }


  public void link(int symbol, INode<T> trg)
  {
    ensureLinks();
    // A second link with the same symbol replaces the earlier target.
    links.put(symbol, trg);
  }


  protected void ensureLinks()
  {
    if (links == null)
      buildLinks();
  }


  protected void buildLinks()
  {
    links = new HashMap<Integer, INode<T>>(2);
  }
}
