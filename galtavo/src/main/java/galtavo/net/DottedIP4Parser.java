/*
 * Parses a dotted IPv4 address between init and end into an int, one part at a time, with the
 * first part ending in the top byte. The byte[] and CharSequence versions run the same steps.
 * Oversized, empty, non-digit and zero-padded parts, as well as a count other than four, go to
 * IP4Parsing helpers along with the inherited detailed flag. minimal turns on the zero-padding
 * check.
 */
package galtavo.net;

import galtavo.lang.Dec;
import galtavo.lang.ScanException;
import galtavo.text.parsing.Parser;
import galtavo.util.CollectionTrait;

public class DottedIP4Parser
    extends Parser.ControllingDetail<DottedIP4Parser>
    implements IP4Parser
{

  /**
   * When set, a part with a leading zero such as "01" is rejected, while a lone "0" is still
   * accepted.
   */
  protected boolean min = false;

  @Override protected DottedIP4Parser me() { return this; }

  public DottedIP4Parser minimal(boolean enabled) { min = enabled; return this; }

  @Override public int parseAsInt(byte[] bs, int init, int end)
      throws ScanException
  {
    // ip accumulates the parts, part holds the current one, off marks where it began, and i is the
    // scan position.
    int ip = 0, partNo = 0, part = 0, off = init, i = init;
    boolean done = false;
    // Each pass reads one part; a dot sets done to false so another part follows, and the end of
    // input leaves it true.
    while (!done) {
      done = true;
      while (i < end) {
        byte b = CollectionTrait.get(bs, i);
        if (Dec.isDigit(b)) {
          ++i;
          // Checked after every digit, so part stays at or below 2559 and never overflows.
          if ((part = 10*part+Dec.value(b)) > 255)
            IP4Parsing.partOutOfRange(detailed, bs, init, off, end);
          continue;
        }
        if (b == '.') { done = false; break; }
        IP4Parsing.illegalCharacter(detailed, bs, init, i, end);
      }
      if (off == i) IP4Parsing.emptyPart(detailed, bs, init, off, end);
      // off+1 < i means the part has at least two digits.
      if (min && off+1 < i && CollectionTrait.get(bs, off) == '0')
        IP4Parsing.paddedWithZeros(detailed, bs, init, off, end);
      ip = 256*ip+part; ++partNo; part = 0; off = ++i;
    }
    // A trailing dot, as in "1.2.3.4.", has already failed as an empty fifth part.
    if (partNo != 4)
      if (partNo < 4) IP4Parsing.tooFewParts(detailed, bs, init, end);
      else IP4Parsing.tooManyParts(detailed, bs, init, end);
    return ip;
  }

  /**
   * Same steps as the byte[] version, applied to chars.
   */
  @Override public int parseAsInt(CharSequence bs, int init, int end)
      throws ScanException
  {
    int ip = 0, partNo = 0, part = 0, off = init, i = init;
    boolean done = false;
    while (!done) {
      done = true;
      while (i < end) {
        char b = CollectionTrait.get(bs, i);
        if (Dec.isDigit(b)) {
          ++i;
          if ((part = 10*part+Dec.value(b)) > 255)
            IP4Parsing.partOutOfRange(detailed, bs, init, off, end);
          continue;
        }
        if (b == '.') { done = false; break; }
        IP4Parsing.illegalCharacter(detailed, bs, init, i, end);
      }
      if (off == i) IP4Parsing.emptyPart(detailed, bs, init, off, end);
      if (min && off+1 < i && CollectionTrait.get(bs, off) == '0')
        IP4Parsing.paddedWithZeros(detailed, bs, init, off, end);
      ip = 256*ip+part; ++partNo; part = 0; off = ++i;
    }
    if (partNo != 4)
      if (partNo < 4) IP4Parsing.tooFewParts(detailed, bs, init, end);
      else IP4Parsing.tooManyParts(detailed, bs, init, end);
    return ip;
  }

}
