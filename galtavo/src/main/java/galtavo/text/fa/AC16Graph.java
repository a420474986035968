/*
 * Stores an automaton whose transitions sit in one shared array: each state's slots start at its
 * offset and are indexed by the symbol masked with symbolMask. A slot belongs to a state only when
 * its packed source equals that state, so walk, width, symbols and successors test that before
 * reading the target. The of factories first build the ACGBuilder with MASK bounding, then let
 * MyTransitions collect offsets and packed transitions through the builder's callbacks.
 */
package galtavo.text.fa;

/**
 * Aho-Corasick finite automaton graph implementation.  Each symbol is masked with the symbol mask
 * to index the packed transitions of a state.
 *
 *
 * @param <T> The payload type.
 */
public class AC16Graph<T> implements IRDGraph<T>
{

  protected final int root;
  protected final int symbolMask;

  /**
   * One offset per state into trans, so its length is also the state count.
   */
  protected final int[] offs;

  /**
   * Packed transitions: they hold the source state in the low 16 bits and the target state in the
   * high 16 bits.
   */
  protected final int[] trans;

  protected final T[] payloads;


  protected AC16Graph(int root, int symbolMask, int[] offs, int[] trans, T[] payloads)
  {
    this.root = root;
    this.symbolMask = symbolMask;
    this.offs = offs;
    this.trans = trans;
    this.payloads = payloads;
  }


  public static <T> AC16Graph<T> of(IRDGraph<T> graph)
  {
    return of(GreedyACGBuilder.of(graph));
  }


  public static <T> AC16Graph<T> of(ACGBuilder<T> builder)
  {
    // Building must come before MyTransitions is created, since its constructor sizes its arrays
    // from the builder's state and transition counts.
    builder.with(ACGBuilder.SymbolBounding.MASK).build();
    MyTransitions trans = new MyTransitions(builder);
    return new AC16Graph<T>(
        builder.root(),
        builder.symbolMask(),
        trans.offsets(),
        trans.transitions(),
        builder.payloads());
  }


  @Override
  public int stateCount()
  {
    return offs.length;
  }


  @Override
  public int root()
  {
    return root;
  }


  @Override
  public int walk(int state, int symbol)
  {
    checkHasState(state);
    // Symbols are reduced rather than rejected: with mask 15, symbol 65 becomes 1 and reads slot
    // offs[state] + 1.
    int ms = symbol & symbolMask;
    int t = trans[offs[state] + ms];
    // Slots of different states may overlap, so a slot whose source is another state means there
    // is no transition here.
    return (source(t) != state) ? -1 : target(t);
  }


  @Override
  public int width(int state)
  {
    checkHasState(state);
    int w = 0;
    int off = offs[state];
    // Scans symbolMask + 1 slots from the state's offset, counting those the state owns.
    for (int s = 0; s <= symbolMask; s++) {
      if (source(trans[off + s]) == state)
        w++;
    }
    return w;
  }


  @Override
  public int[] symbols(int state)
  {
    int w = width(state);
    int[] ss = new int[w];
    int off = offs[state];
    int i = 0;
    for (int s = 0; s <= symbolMask; s++) {
      // Reports the masked symbol, which is the slot position, not the symbol originally walked
      // with.
      if (source(trans[off + s]) == state)
        ss[i++] = s;
    }
    return ss;
  }


  @Override
  public int[] successors(int state)
  {
    int w = width(state);
    int[] ss = new int[w];
    int off = offs[state];
    int i = 0;
    for (int s = 0; s <= symbolMask; s++) {
      if (source(trans[off + s]) == state)
        ss[i++] = target(trans[off + s]);
    }
    return ss;
  }


  @Override
  public T payload(int state)
  {
    checkHasState(state);
    return payloads[state];
  }


  protected static int transition(int src, int trg)
  {
    // Source and target each keep 16 bits, so state numbers above 65535 do not survive packing.
    return (src & 0xFFFF) | (trg << 16);
  }


  protected static int source(int t)
  {
    return t & 0xFFFF;
  }


  protected static int target(int t)
  {
    return (t >>> 16);
  }


  protected void checkHasState(int i)
  {
    if (i < 0 || offs.length <= i)
      noSuchState(i);
  }


  protected void noSuchState(int i)
  {
    throw new IllegalArgumentException(
        "No such state " + i + ": should be in range [0," + (offs.length - 1) + "]");
  }


  public static class MyTransitions implements ACTransitionsBuilder
  {
    protected final int[] offs;
    protected final int[] trans;

    public MyTransitions(ACGBuilder<?> builder)
    {
      offs = new int[builder.stateCount()];
      trans = new int[builder.compactedTransitions()];
      // The callbacks fill offs and trans, so the indices they pass must stay below the counts
      // used to size them.
      builder.transitions(this);
    }


    public int[] offsets()
    {
      return offs;
    }


    public int[] transitions()
    {
      return trans;
    }


    @Override
    public void offset(int state, int off)
    {
      offs[state] = off;
    }


    @Override
    public void compact(int idx, int src, int trg)
    {
      trans[idx] = transition(src, trg);
    }
  }
}
