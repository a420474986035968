/*
 * Parses IPv4 network text of the form address/width from a byte array or a CharSequence range
 * into a Net4. Each parse finds the first '/' and passes the text before it to a
 * NatDottedIP4Parser and the text after it to a UIntParser. Both parsers get this parser's
 * detailed flag. The width policy set by optionalWidth and truncateWidth is then applied.
 * Net6Parser reuses the public static slash, noSlash and maskTooBig helpers, with an "IPv6" label
 * and a 128-bit limit. Each parse call reads the flags when it runs, so set them before parsing.
 */
package galtavo.net;

import galtavo.lang.ByteScanException;
import galtavo.lang.CharScanException;
import galtavo.lang.ScanException;
import galtavo.text.parsing.Parser;
import galtavo.text.parsing.UIntParser;
import galtavo.util.CollectionTrait;

public class Net4Parser extends Parser.ControllingDetail<Net4Parser>
{
  /**
   * When true, text with no '/' gets width 32 instead of throwing.
   */
  protected boolean optionalWidth=false;
  protected boolean truncateWidth=false;

  protected Net4Parser me() { return this; }

  public Net4Parser optionalWidth(boolean en)
  { optionalWidth=en; return this; }

  public Net4Parser truncateWidth(boolean en)
  { truncateWidth=en; return this; }

  @Override public Net4 parse(byte[] bs)
    throws ScanException
  { return parse(bs,0,CollectionTrait.length(bs)); }

  @Override public Net4 parse(byte[] bs,int init,int end)
    throws ScanException
  {
    // slash equals end when no '/' occurs, so the address parse then covers the whole range.
    int slash=slash(bs,init,end);
    IP4 ip=((IP4Parser)new NatDottedIP4Parser().detailed(detailed))
               .parse(bs,init,slash);
    int maskSize;
    if(slash==end)
      if(optionalWidth)
        maskSize=32;
      else
      {
        // noSlash always throws; the assignment after it exists only so Java sees maskSize as
        // definitely assigned.
        noSlash(detailed,bs,init,end);
        maskSize=32; // jamás se alcanza
      }
    else
    {
      maskSize=new UIntParser().detailed(detailed)
                   .parseAsInt(bs,slash+1,end);
      if(32<maskSize)
        if(truncateWidth)
          maskSize=32;
        else
          maskTooBig(detailed,bs,init,slash+1,end);
    }
    return new Net4(ip,maskSize);
  }

  public static int slash(byte[] bs,int init,int end)
  {
    int i;
    for(i=init;i<end;i++)
      if(CollectionTrait.get(bs,i)=='/')
        break;
    return i;
  }

  public static void noSlash(boolean detailed,byte[] bs,int init,int end)
  { noSlash(detailed,"IPv4",bs,init,end); }

  /**
   * Always throws, with every error position set to init, which marks the whole text as lacking a
   * width.
   */
  public static void noSlash
                       (boolean detailed,String what,byte[] bs,int init,int end)
  {
    throw new ByteScanException(
     "Illegal "+what+" net: must have an slash followed by an non-negative"
    +" integer",
     bs,init,init,init,end,detailed
    );
  }

  public static void maskTooBig(boolean detailed,byte[] bs,int init,int err,int end)
  { maskTooBig(detailed,"IPv4",32,bs,init,err,end); }

  /**
   * Always throws a ByteScanException whose error position is err, the start of the width digits;
   * bits is shown in the message as the upper limit.
   */
  public static void maskTooBig
       (boolean detailed,String what,int bits,byte[] bs,int init,int err,int end)
  {
    throw new ByteScanException(
     "Illegal "+what+" net: net size must be in range [0,"+bits+"]",
     bs,init,err,err,end,detailed
    );
  }

  @Override public Net4 parse(CharSequence bs)
    throws ScanException
  { return parse(bs,0,CollectionTrait.length(bs)); }

  /**
   * Mirrors the byte-array parse step for step, using the CharSequence helpers and
   * CharScanException.
   */
  @Override public Net4 parse(CharSequence bs,int init,int end)
    throws ScanException
  {
    int slash=slash(bs,init,end);
    IP4 ip=((IP4Parser)new NatDottedIP4Parser().detailed(detailed))
               .parse(bs,init,slash);
    int maskSize;
    if(slash==end)
      if(optionalWidth)
        maskSize=32;
      else
      {
        noSlash(detailed,bs,init,end);
        maskSize=32; // jamás se alcanza
      }
    else
    {
      maskSize=new UIntParser().detailed(detailed)
                   .parseAsInt(bs,slash+1,end);
      if(32<maskSize)
        if(truncateWidth)
          maskSize=32;
        else
          maskTooBig(detailed,bs,init,slash+1,end);
    }
    return new Net4(ip,maskSize);
  }

  public static int slash(CharSequence bs,int init,int end)
  {
    int i;
    for(i=init;i<end;i++)
      if(CollectionTrait.get(bs,i)=='/')
        break;
    return i;
  }

  public static void noSlash(boolean detailed,CharSequence bs,int init,int end)
  { noSlash(detailed,"IPv4",bs,init,end); }

  public static void noSlash
                       (boolean detailed,String what,CharSequence bs,int init,int end)
  {
    throw new CharScanException(
     "Illegal "+what+" net: must have an slash followed by an non-negative"
    +" integer",
     bs,init,init,init,end,detailed
    );
  }

  public static void maskTooBig(boolean detailed,CharSequence bs,int init,int err,int end)
  { maskTooBig(detailed,"IPv4",32,bs,init,err,end); }

  public static void maskTooBig
       (boolean detailed,String what,int bits,CharSequence bs,int init,int err,int end)
  {
    throw new CharScanException(
     "Illegal "+what+" net: net size must be in range [0,"+bits+"]",
     bs,init,err,err,end,detailed
    );
  }

  @Override public String toString()
  {
    return "Net4Parser["
          +"detailed: "      +detailed
          +", optional width: "+optionalWidth
          +", truncate width: "+truncateWidth
          +"]";
  }
}
