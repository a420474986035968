/*
 * Supplies ready Function1 instances that turn a String into a typed value, plus wrappers that
 * compose around any such parser. The number, address, boolean and regex parsers are shared
 * instances in constants. TrimNull trims the input and maps empty text to null before calling its
 * inner parser. Above and NonBellow call their kernel first, then throw IllegalArgumentException
 * for results outside a limit. Wrappers nest, e.g. trimNull(positive(DEC_INT)).
 */
package galtavo.lang;

import java.util.regex.Pattern;

import galtavo.net.IP4;
import galtavo.net.IP6;

public class Parsers
{

  public static final Id ID = new Id();
  /**
   * Returns its input unchanged, for use where a parser is required but the raw text is wanted.
   */
  public static class Id implements Function1<String, String>
  {
    @Override
    public String eval(String str)
      { return str; }
  }


  //////////////////////////////////////////////////////////////////


  public static final DecInt DEC_INT = new DecInt();
  public static class DecInt implements Function1<String, Integer>
  {
    /**
     * Integer.parseInt throws NumberFormatException on null, malformed or out-of-range text, and
     * nothing here catches it.
     */
    @Override
    public Integer eval(String str)
      { return Integer.parseInt(str); }
  }

  public static final HexInt HEX_INT = new HexInt();
  public static class HexInt implements Function1<String, Integer>
  {
    /**
     * Radix 16 with no prefix: "ff" gives 255 and "-ff" gives -255, while "0xff" fails.
     */
    @Override
    public Integer eval(String str)
      { return Integer.parseInt(str, 16); }
  }


  public static final DecLong DEC_LONG = new DecLong();
  public static class DecLong implements Function1<String, Long>
  {
    @Override
    public Long eval(String str)
      { return Long.parseLong(str); }
  }

  public static final HexLong HEX_LONG = new HexLong();
  public static class HexLong implements Function1<String, Long>
  {
    @Override
    public Long eval(String str)
      { return Long.parseLong(str, 16); }
  }

  public static final FloatParser FLOAT = new FloatParser();
  public static class FloatParser implements Function1<String, Float>
  {
    @Override
    public Float eval(String str)
      { return Float.parseFloat(str); }
  }

  public static final DoubleParser DOUBLE = new DoubleParser();
  public static class DoubleParser implements Function1<String, Double>
  {
    @Override
    public Double eval(String str)
      { return Double.parseDouble(str); }
  }


  //////////////////////////////////////////////////////////////////


  public static final IP4Parser IP4_2 = new IP4Parser();
  public static class IP4Parser implements Function1<String, IP4>
  {
    @Override
    public IP4 eval(String str)
      { return IP4.parsing(str); }
  }

  public static final IP6Parser IP6_2 = new IP6Parser();
  public static class IP6Parser implements Function1<String, IP6>
  {
    @Override
    public IP6 eval(String str)
      { return IP6.parsing(str); }
  }


  //////////////////////////////////////////////////////////////////


  public static final BooleanParser BOOLEAN = new BooleanParser();
  public static class BooleanParser implements Function1<String, Boolean>
  {
    @Override
    public Boolean eval(String src)
    {
      // Lowercasing first makes the match ignore case, e.g. "YES" gives true; any other text,
      // including "1", gives false rather than failing, and null throws at toLowerCase.
      String str = src.toLowerCase();
      return "true".equals(str) || "yes".equals(str) || "on".equals(str);
    }
  }

  public static final REParser RE = new REParser();
  public static class REParser implements Function1<String, Pattern>
  {
    /**
     * Pattern flags such as Pattern.CASE_INSENSITIVE, applied to every compile; the no-argument
     * constructor uses 0.
     */
    protected final int flags;

    public REParser(){ this(0); }

    public REParser(int flags){ this.flags = flags; }

    /**
     * Compiles anew on each call; bad syntax raises PatternSyntaxException.
     */
    @Override
    public Pattern eval(String str)
      { return Pattern.compile(str, flags); }
  }


  //////////////////////////////////////////////////////////////////


  public static <A> TrimNull<A> trimNull(Function1<String, A> parser)
    { return new TrimNull<>(parser); }

  public static class TrimNull<A> implements Function1<String, A>
  {
    protected final Function1<String, A> parser;

    public TrimNull(Function1<String, A> parser){ this.parser = parser; }

    @Override
    public A eval(String src)
    {
      // The inner parser receives the trimmed text, not src, and is not called at all when that
      // text is empty; null is returned instead.
      String tsrc = StringTrait.trim(src);
      return StringTrait.isEmpty(tsrc) ? null : parser.eval(tsrc);
    }
  }


  //////////////////////////////////////////////////////////////////


  public static <A extends Number> Above<A> positive(Function1<String, A> kernel)
    { return above(0d, kernel); }

  public static <A extends Number> Above<A> above(double limit, Function1<String, A> kernel)
    { return new Above<>(limit, kernel); }

  public static class Above<A extends Number> implements Function1<String, A>
  {
    /**
     * Kept as a double so a result of any Number type can be compared through doubleValue.
     */
    protected final double limit;
    protected final Function1<String, A> kernel;

    public Above(double limit, Function1<String, A> kernel)
    {
      this.limit  = limit;
      this.kernel = kernel;
    }

    @Override
    public A eval(String src)
    {
      A x = kernel.eval(src);
      // Strict comparison: a value equal to limit is rejected, so positive(DEC_INT) refuses "0". A
      // NaN from DOUBLE also fails, since every comparison with NaN is false.
      if (limit < x.doubleValue())
        return x;
      else
        throw new IllegalArgumentException("Expected a value above " + limit + " (given " + x + ")");
    }
  }


  //////////////////////////////////////////////////////////////////


  public static <A extends Number> NonBellow<A> nonNegative(Function1<String, A> kernel)
    { return nonBellow(0d, kernel); }

  public static <A extends Number> NonBellow<A> nonBellow(double limit, Function1<String, A> kernel)
    { return new NonBellow<>(limit, kernel); }

  public static class NonBellow<A extends Number> implements Function1<String, A>
  {
    protected final double limit;
    protected final Function1<String, A> kernel;

    public NonBellow(double limit, Function1<String, A> kernel)
    {
      this.limit  = limit;
      this.kernel = kernel;
    }

    @Override
    public A eval(String src)
    {
      A x = kernel.eval(src);
      // Inclusive comparison: nonNegative accepts "0" but rejects "-1"; NaN still fails.
      if (limit <= x.doubleValue())
        return x;
      else
        throw new IllegalArgumentException("Expected a value greater than or equal to " + limit + " (given " + x + ")");
    }
  }

}
