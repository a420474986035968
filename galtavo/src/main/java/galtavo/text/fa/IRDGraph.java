package galtavo.text.fa;

/**
 * A graph with direct states.  This interface defines the methods expected from a finite automaton.
 *
 *
 * @param <T> The type of the payload of the graph nodes (null allowed).
 */
public interface IRDGraph<T>
{

  int stateCount();


  int root();


  T payload(int state);


  /**
   * Returns -1 (Indexing.NO_STATE) when state has no transition on symbol.
   */
  int walk(int state, int symbol);


  int width(int state);


  int[] symbols(int state);


  int[] successors(int state);
}
