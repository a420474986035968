package galtavo.text.fa;

/**
 * NO_STATE equals the -1 that walk returns for a missing transition.
 */
public class Indexing
{
  /** The constant representing no state find in the graph */
  public static final int NO_STATE = -1;
}
