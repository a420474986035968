/*
 * Keeps a source graph and a requested symbol bounding behind the ACGBuilder interface; with and
 * build return the same instance so calls chain as in AC16Graph.of.
 */
package galtavo.text.fa;

/**
 * Greedy Aho-Corasick graph builder.  Construction is not implemented yet: all queries return
 * empty values.
 *
 */
public class GreedyACGBuilder<T> implements ACGBuilder<T>
{
  protected IRDGraph<T> graph;

  protected SymbolBounding sb;


  public GreedyACGBuilder(IRDGraph<T> graph)
  {
    this.graph = graph;
    // MASK is the bounding until with changes it.
    this.sb = SymbolBounding.MASK;
  }


  public static <T> GreedyACGBuilder<T> of(IRDGraph<T> graph)
  {
    return new GreedyACGBuilder<T>(graph);
  }


  @Override
  public ACGBuilder<T> with(SymbolBounding sb)
  {
    this.sb = sb;
    return this;
  }


  @Override
  public ACGBuilder<T> build()
  {
    return this;
  }


  @Override
  public int stateCount()
  {
    return 0;
  }


  @Override
  public int root()
  {
    return 0;
  }


  @Override
  public int symbolMask()
  {
    return 0;
  }


  @Override
  public int minSymbol()
  {
    return 0;
  }


  @Override
  public int maxSymbol()
  {
    return 0;
  }


  @Override
  public T[] payloads()
  {
    return null;
  }


  @Override
  public int compactedTransitions()
  {
    return 0;
  }


  @Override
  public void transitions(ACTransitionsBuilder tb)
  {
  }
}
