/*
 * Parses IPv6 network text of the form address/width from a byte array or a CharSequence range
 * into a Net6, following the same steps as Net4Parser. It finds the first '/' with
 * Net4Parser.slash. The address is parsed with IP6Parser and the width with UIntParser, both given
 * this parser's detailed flag. The optionalWidth and truncateWidth policies are applied with 128
 * as the limit, and errors are raised through Net4Parser's helpers with an "IPv6" label.
 */
package galtavo.net;

import galtavo.lang.ScanException;
import galtavo.text.parsing.Parser;
import galtavo.text.parsing.UIntParser;
import galtavo.util.CollectionTrait;

public class Net6Parser extends Parser.ControllingDetail<Net6Parser>
{
  /**
   * When true, text with no '/' gets width 128 instead of throwing.
   */
  protected boolean optionalWidth=false;
  /**
   * When true, a width over 128 is lowered to 128 instead of throwing; for example, "::/200" gives
   * width 128.
   */
  protected boolean truncateWidth=false;

  protected Net6Parser me() { return this; }

  public Net6Parser optionalWidth(boolean en)
  { optionalWidth=en; return this; }

  public Net6Parser truncateWidth(boolean en)
  { truncateWidth=en; return this; }
  
  @Override public Net6 parse(byte[] bs)
    throws ScanException
  { return parse(bs,0,CollectionTrait.length(bs)); }

  @Override public Net6 parse(byte[] bs,int init,int end)
    throws ScanException
  {
    int slash=Net4Parser.slash(bs,init,end);
    IP6 ip=new IP6Parser().detailed(detailed)
               .parse(bs,init,slash);
    int maskSize;
    if(slash==end)
      if(optionalWidth)
        maskSize=128;
      else
      {
        // noSlash always throws; the assignment below only satisfies Java's definite-assignment
        // rule for maskSize.
        noSlash(detailed,bs,init,end);
        maskSize=128; // jamás se alcanza
      }
    else
    {
      maskSize=new UIntParser().detailed(detailed)
                   .parseAsInt(bs,slash+1,end);
      // For "::1/200", slash is 3, so the error is reported at position 4, the first width digit.
      if(128<maskSize)
        if(truncateWidth)
          maskSize=128;
        else
          maskTooBig(detailed,bs,init,slash+1,end);
    }
    return new Net6(ip,maskSize);
  }

  public static void noSlash(boolean detailed,byte[] bs,int init,int end)
  { Net4Parser.noSlash(detailed,"IPv6",bs,init,end); }

  public static void maskTooBig(boolean detailed,byte[] bs,int init,int err,int end)
  { Net4Parser.maskTooBig(detailed,"IPv6",128,bs,init,err,end); }

  @Override public Net6 parse(CharSequence bs)
    throws ScanException
  { return parse(bs,0,CollectionTrait.length(bs)); }

  /**
   * Mirrors the byte-array parse step for step, reporting errors through CharScanException.
   */
  @Override public Net6 parse(CharSequence bs,int init,int end)
    throws ScanException
  {
    int slash=Net4Parser.slash(bs,init,end);
    IP6 ip=new IP6Parser().detailed(detailed)
               .parse(bs,init,slash);
    int maskSize;
    if(slash==end)
      if(optionalWidth)
        maskSize=128;
      else
      {
        noSlash(detailed,bs,init,end);
        maskSize=128; // jamás se alcanza
      }
    else
    {
      maskSize=new UIntParser().detailed(detailed)
                   .parseAsInt(bs,slash+1,end);
      if(128<maskSize)
        if(truncateWidth)
          maskSize=128;
        else
          maskTooBig(detailed,bs,init,slash+1,end);
    }
    return new Net6(ip,maskSize);
  }

  public static void noSlash(boolean detailed,CharSequence bs,int init,int end)
  { Net4Parser.noSlash(detailed,"IPv6",bs,init,end); }

  public static void maskTooBig(boolean detailed,CharSequence bs,int init,int err,int end)
  { Net4Parser.maskTooBig(detailed,"IPv6",128,bs,init,err,end); }
}
