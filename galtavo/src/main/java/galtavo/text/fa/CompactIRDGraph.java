package galtavo.text.fa;

/**
 * Compact immutable directed-graph implementation.
 *
 * <p>Implements a compact immutable automaton which allows for fast transversal of the
 * transitions.  Symbols are bounded by the range [minSymbol, maxSymbol].
 *
 * <p>Space-wise, this implementation requires, for each state (N), the siblings offset (sz(N)) and
 * the payload (sz(T)), for each transition (M) its signature (sz(int)).  This description assumes
 * 32-bit integers for sizes sz(int).
 *
 * <p>The space requirements for this implementation is (sz(N) + sz(T)) * N + sz(int) * M.
 *
 * @param <T> The payload type.
 */
public class CompactIRDGraph<T> implements IRDGraph<T>
{

  protected final int root;
  protected final int minSymbol;
  protected final int maxSymbol;

  protected final int[] offs;
  protected final T[] payloads;
  /**
   * Packed transitions: they hold the source state in the low 16 bits and the target state in the
   * high 16 bits.
   */
  protected final int[] transitions;


  protected CompactIRDGraph(
      int root,
      int minSymbol,
      int maxSymbol,
      int[] offs,
      T[] payloads,
      int[] transitions)
  {
    this.root = root;
    this.minSymbol = minSymbol;
    this.maxSymbol = maxSymbol;
    this.offs = offs;
    this.payloads = payloads;
    this.transitions = transitions;
  }


  public static <T> CompactIRDGraph<T> of(IRDGraph<T> graph)
  {
    return new Builder<T>().of(graph);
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
    // Out-of-range symbols are rejected before indexing, which would otherwise read another
    // state's slots or run past the array.
    if (symbol < minSymbol || maxSymbol < symbol)
      return -1;
    // The slot is offs[state] + symbol, not symbol - minSymbol, so offsets must already account
    // for minSymbol.
    int t = transitions[offs[state] + symbol];
    return (source(t) != state) ? -1 : target(t);
  }


  @Override
  public int width(int state)
  {
    checkHasState(state);
    int w = 0;
    int off = offs[state];
    // If minSymbol exceeds maxSymbol this loop never runs and every state has width 0.
    for (int s = minSymbol; s <= maxSymbol; s++) {
      if (source(transitions[off + s]) == state)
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
    for (int s = minSymbol; s <= maxSymbol; s++) {
      if (source(transitions[off + s]) == state)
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
    for (int s = minSymbol; s <= maxSymbol; s++) {
      if (source(transitions[off + s]) == state)
        ss[i++] = target(transitions[off + s]);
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
    // Same 16-bit packing as AC16Graph: states must fit in [0, 65535].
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


  protected static class Builder<T>
  {
    /**
     * Holds per-build data; reset clears it so one Builder can be reused, but not by two builds at
     * once.
     */
    protected IRDGraph<T> graph;
    protected State[] states;
    protected int minSymbol;
    protected int maxSymbol;


    public CompactIRDGraph<T> of(IRDGraph<T> graph)
    {
      // Order matters: the symbol range and offsets are computed from the states filled just
      // before.
      reset(graph);
      fillStates();
      extremeSymbols();
      computeOffsets();
      return new CompactIRDGraph<T>(
          graph.root(),
          minSymbol,
          maxSymbol,
          offsets(),
          payloads(),
          transitions());
    }


    protected void reset(IRDGraph<T> graph)
    {
      this.graph = graph;
      this.states = null;
      // Starts with an empty range so the first symbol seen sets both bounds.
      this.minSymbol = Integer.MAX_VALUE;
      this.maxSymbol = Integer.MIN_VALUE;
    }


    protected void fillStates()
    {
      int n = graph.stateCount();
      states = new State[n];
      for (int i = 0; i < n; i++)
        states[i] = new State(i, graph.symbols(i));
    }


    protected void extremeSymbols()
    {
    }


    protected void computeOffsets()
    {
    }


    protected int[] offsets()
    {
      int[] offs = new int[states.length];
      for (int i = 0; i < states.length; i++)
        offs[states[i].state] = states[i].off;
      return offs;
    }


    @SuppressWarnings("unchecked")
    protected T[] payloads()
    {
      int n = graph.stateCount();
      // The runtime type is Object[]; the result must not be exposed where a concrete T[] type is
      // expected.
      T[] ps = (T[]) new Object[n];
      for (int i = 0; i < n; i++)
        ps[i] = graph.payload(i);
      return ps;
    }


    protected int[] transitions()
    {
      return null;
    }
  }


  protected static class State
  {
    protected final int state;
    protected final int[] symbols;
    /**
     * Base slot index of this state in the packed transitions, 0 until offsets are computed.
     */
    protected int off;


    public State(int state, int[] symbols)
    {
      this.state = state;
      this.symbols = symbols;
      off = 0;
    }
  }
}
