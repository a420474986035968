/*
 * Receives state offsets and packed transition slots from an ACGBuilder's transitions call.
 */
package galtavo.text.fa;

public interface ACTransitionsBuilder
{
  void offset(int state, int off);


  void compact(int idx, int src, int trg);
}
