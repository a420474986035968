package galtavo.text.fa;

/**
 * An incremental IRDGraph interface.  This interface defines state-adding methods to allow sequence
 * linking and payload appending.
 *
 *
 * @param <T> The type of the payload of the graph nodes (null allowed).
 * @param <A> The type to accumulate into payloads (data added each time a sequence with a payload
 *     linked at the state).
 */
public interface IncrIRDGraph<T, A> extends IRDGraph<T>
{

  int node();


  T payload(int state, A payload);


  int link(int src, int symbol);


  int link(int src, int symbol, int trg);


  int path(int[] symbols);


  int path(int src, int[] symbols);


  int path(byte[] symbols);


  int path(int src, byte[] symbols);


  int path(CharSequence symbols);


  int path(int src, CharSequence symbols);


  abstract class Skeleton<T, A> implements IncrIRDGraph<T, A>
  {
    protected final PayloadHandler<T, A> plhandler;


    public Skeleton(PayloadHandler<T, A> plhandler)
    {
      this.plhandler = plhandler;
    }


    @Override
    public int path(int[] symbols)
    {
      return path(root(), symbols);
    }


    @Override
    public int path(byte[] symbols)
    {
      return path(root(), symbols);
    }


    @Override
    public int path(CharSequence symbols)
    {
      return path(root(), symbols);
    }


    @Override
    public int path(int src, int[] symbols)
    {
      // Each step goes through link, which in LinkedIRDGraph reuses existing edges, so sequences
      // sharing a prefix share its states; an empty array returns src.
      int curr = src;
      for (int i = 0; i < symbols.length; i++)
        curr = link(curr, symbols[i]);
      return curr;
    }


    @Override
    public int path(int src, byte[] symbols)
    {
      int curr = src;
      for (int i = 0; i < symbols.length; i++)
        curr = link(curr, symbols[i] & 0xFF);
      return curr;
    }


    @Override
    public int path(int src, CharSequence symbols)
    {
      int curr = src;
      int l = symbols.length();
      // Each char is one symbol, so a surrogate pair takes two steps.
      for (int i = 0; i < l; i++)
        curr = link(curr, symbols.charAt(i));
      return curr;
    }
  }
}
