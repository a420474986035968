package galtavo.text.fa;

/**
 * Aho-Corasick Graph Builder interface.  These builders allow for different automaton
 * implementations to reuse the same foundation.
 *
 */
public interface ACGBuilder<T>
{
  /**
   * Different requestable symbol boundings for a builder.
   */
  enum SymbolBounding
  {
    /** A maximum range [min,max] will be computed for the symbols. */
    RANGE,
    /** A discrete mask (2^n - 1) will be computed for the symbols. */
    MASK
  }


  /**
   * Requests the use of a symbol bounding for the built Aho-Corasick graph.
   *
   * @param sb Symbol bounding requested.
   *
   * @return The target graph builder.
   */
  ACGBuilder<T> with(SymbolBounding sb);


  /**
   * Builds the AC graph.
   *
   * @return The target graph builder.
   */
  ACGBuilder<T> build();


  int stateCount();


  int root();


  /**
   * Bound produced under SymbolBounding.MASK; AC16Graph indexes slots with it.
   */
  int symbolMask();


  int minSymbol();


  int maxSymbol();


  T[] payloads();


  /**
   * Length of the packed transition array that transitions fills.
   */
  int compactedTransitions();


  /**
   * Reports each state's offset and every packed transition to tb.
   */
  void transitions(ACTransitionsBuilder tb);
}
