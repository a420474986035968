package galtavo.lang;

/**
 *  Common math functions.
 */
public class MathTrait
{

  ////////////////////////////////////////////////////////////////

  /// Divisibility

  /**
   *  Returns true when <code>a</code> divides <code>b</code>.
   */
  public static boolean divides(int a, int b)
    { return b % a == 0; }

  /**
   * A zero divisor throws ArithmeticException rather than returning false.
   */
  public static boolean divides(long a, long b)
    { return b % a == 0L; }

  ////////////////////////////////////////////////////////////////

  ///  Divisions for strictly positive values

  /**
   *  Simple fast ceiling positive division function.
   *  Works only for positive arguments (not enforced).
   */
  public static int  cdiv(int a,  int b) { return (a + b - 1)  / b; }
  /**
   * Example: cdiv(7, 3) is (7 + 2) / 3 = 3. a + b - 1 must stay within range.
   */
  public static long cdiv(long a, long b){ return (a + b - 1L) / b; }
  /**
   *  Simple fast floor positive division function.
   *  Works only for positive arguments (not enforced).
   */
  public static int  fdiv(int a,  int b) { return  a / b;  }
  public static long fdiv(long a, long b){ return  a / b; }
  /**
   *  Simple fast rounding positive division function.
   *  Works only for positive arguments (not enforced).
   */
  public static int rdiv(int a, int b)
    { return (a + (b - 1 >>> 1)) / b; }
  /**
   * The shift binds after the subtraction, so (b - 1) >>> 1 is added. rdiv(7, 4) is 8 / 4 = 2 and
   * rdiv(6, 4) is 7 / 4 = 1, so exact halves round down.
   */
  public static long rdiv(long a, long b)
    { return (a + (b - 1L >>> 1)) / b; }

  ////////////////////////////////////////////////////////////////

  /**
   *  Rounds <code>a</code> up to a multiple of <code>b</code>.
   *  Works only for positive arguments (not enforced).
   */
  public static int ceil(int a, int b)
    { return cdiv(a,b) * b; }

  /**
   * Example: ceil(7, 3) is 9.
   */
  public static long ceil(long a, long b)
    { return cdiv(a,b) * b; }

  /**
   *  Rounds <code>a</code> down to a multiple of <code>b</code>.
   */
  public static int floor(int a, int b)
    { return fdiv(a,b) * b; }

  /**
   * Truncating division rounds toward zero, so floor(-7, 3) is -6; Signed.floor(-7, 3) gives -9.
   */
  public static long floor(long a, long b)
    { return fdiv(a,b) * b; }

  /**
   *  Standard mathematical modulus function.
   *  Works only for positive values <code>m</code> of the modulus (not enforced).
   */
  public static int mod(int a, int m)
  {
    int b = a % m;
    // Java's % takes the sign of a. Example: -7 % 3 is -1, which becomes 2.
    return b >= 0 ? b : m + b;
  }

  public static long mod(long a, long m)
  {
    long b = a % m;
    return b >= 0L ? b : m + b;
  }

  ////////////////////////////////////////////////////////////////

  public static class Signed
  {
    public static int cdiv(int a, int b)
    {
      // Java division truncates toward zero. When the signs differ the quotient is negative, and
      // truncation already gives the ceiling. When they agree, a is pushed one step away from zero
      // first. Example: cdiv(-7, -2) is -8 / -2 = 4.
      return a < 0
             ? b < 0 ? (a+b+1)/b : a/b
             : b < 0 ? a/b : (a+b-1)/b;
    }

    public static long cdiv(long a, long b)
    {
      return a < 0L
             ? b < 0L ? (a+b+1L)/b : a/b
             : b < 0L ? a/b : (a+b-1L)/b;
    }

    public static int fdiv(int a, int b)
    {
      // This mirrors cdiv: truncation is already the floor when the signs agree. When they differ,
      // a is pushed one step away from zero. Example: fdiv(-7, 2) is -8 / 2 = -4.
      return a < 0
             ? b < 0 ? a/b : (a-b+1)/b
             : b < 0 ? (a-b-1)/b : a/b;
    }

    public static long fdiv(long a, long b)
    {
      return a < 0L
             ? b < 0L ? a/b : (a-b+1L)/b
             : b < 0L ? (a-b-1L)/b : a/b;
    }

    /**
     *  Sign-sensible vanilla ceil integer arithmetics function.
     */
    public static int ceil(int a,  int b) { return (b < 0 ? fdiv(a, b) : cdiv(a, b)) * b; }
    /**
     *  Sign-sensible vanilla ceil integer arithmetics function.
     */
    public static long ceil(long a, long b) { return (b < 0L ? fdiv(a, b) : cdiv(a, b)) * b; }
    /**
     *  Sign-sensible vanilla floor integer arithmetics function.
     */
    public static int floor(int a, int b) { return (b < 0 ? cdiv(a, b) : fdiv(a, b)) * b; }
    /**
     *  Sign-sensible vanilla floor integer arithmetics function.
     */
    public static long floor(long a, long b) { return (b < 0L ? cdiv(a, b) : fdiv(a, b)) * b; }
  }

  ////////////////////////////////////////////////////////////////

  ///  Powers

  /**
   *  Optimized exponentiation function.  This implementation does not
   *  account for overflows.  This method is not checked for all the
   *  combinations of arguments, be careful if you want to try cases
   *  with a negative <code>n</code> or two zeroes.
   */
  public static int pow(int a, int n)
  {
    int p = 1;
    int b = a;
    // Invariant: p * b^i equals a^n. pow(3, 5) runs p=3, b=9, b=81, p=243. A zero or negative n
    // returns 1 without looping, and overflow wraps silently.
    for (int i = n; 0 < i; ) {
      if ((i & 1) == 0)
        { b *= b; i >>>= 1; }
      else
        { p *= b; i--; }
    }
    return p;
  }

  public static long pow(long a, int n)
  {
    long p  = 1;
    long b  = a;
    int  i  = n;
    // Same square-and-multiply loop as the int version.
    while (0 < i) {
      if ((i & 1) == 0)
        { b *= b; i >>>= 1; }
      else
        { p *= b; i--; }
    }
    return p;
  }

  ////////////////////////////////////////////////////////////////

  /**
   *  Calculate the number of digits in base 10 needed to represent a number.
   */
  public static int digits(int v)
    { return digits(10,v); }

  public static int digits(long v)
    { return digits(10L,v); }

  public static int digits(int b, int v)
  {
    int d = 0;
    int tv = v;
    // The do-while makes 0 count as one digit. A negative v also returns 1, since the first
    // division leaves tv at or below zero.
    do {
      d++;
      tv /= b;
    } while (tv > 0);
    return d;
  }

  public static int digits(long b, long v)
  {
    int d = 0;
    long tv = v;
    do {
      d++;
      tv /= b;
    } while (tv > 0);
    return d;
  }

  public static int bitWidth(int max)
  {
    // This is the number of bits needed for values 0..max. max is raised to at least 1, so 0 or a
    // negative max gives width 1. Example: 5 gives 3 and 8 gives 4.
    return 32 - Integer.numberOfLeadingZeros(Math.max(1, max));
  }

  /**
   *  Upper bound on the number of base 10 digits needed to account for any signed integer.
   */
  public static int digitsBound(int v)
    { return digitsBound(10, v); }

  public static int digitsBound(long v)
    { return digitsBound(10, v); }

  public static int digitsBound(int b, int x)
  {
    // Dividing by b before Math.abs keeps Integer.MIN_VALUE within range. The leading 1 + restores
    // the digit removed by that division. Example: 999 gives y = 99, ceilLog2(100) = 7, cdiv(7, 3)
    // = 3, so d is 4.
    int y = Math.abs(x/b);
    // floorLog2(b) undercounts the bits each digit carries, which makes the result an upper bound
    // rather than exact. The y + 1 makes y = 0 contribute 0.
    int d = 1 + cdiv(ceilLog2(y+1), floorLog2(b));
    if (x < 0)
      d++;
    return d;
  }

  public static int digitsBound(int b, long x)
  {
    // Same bound as the int version, with the division done in long.
    long y = Math.abs(x/b);
    int d = 1 + cdiv(ceilLog2(y+1), floorLog2(b));
    if (x < 0)
      d++;
    return d;
  }

  ////////////////////////////////////////////////////////////////

  //  Logs

  public static int floorLog2(int x)
  {
    // Examples: floorLog2(10) is 3. Zero gives -1.
    return 31 - Integer.numberOfLeadingZeros(x);
  }

  public static int floorLog2(long x)
  {
    return 63 - Long.numberOfLeadingZeros(x);
  }

  public static int ceilLog2(int x)
  {
    // Subtracting 1 first keeps exact powers of two from rounding up. ceilLog2(8) is 3,
    // ceilLog2(9) is 4 and ceilLog2(1) is 0.
    return 32 - Integer.numberOfLeadingZeros(x-1);
  }

  public static int ceilLog2(long x)
  {
    return 64 - Long.numberOfLeadingZeros(x-1L);
  }

  ////////////////////////////////////////////////////////////////

  //  GCD

  public static int gcd(int a_, int b_)
  {
    int a = Math.abs(a_);
    int b = Math.abs(b_);
    // The smaller value goes into a, so a zero argument returns the other's absolute value. gcd(0,
    // 0) is 0.
    if (a > b) { int t = a; a = b; b = t; }
    while (a > 0) {
      int t = a;
      a = b % a;
      b = t;
    }
    return b;
  }

  public static long gcd(long a_, long b_)
  {
    long a = Math.abs(a_);
    long b = Math.abs(b_);
    if (a > b) { long t = a; a = b; b = t; }
    while (a > 0L) {
      long t = a;
      a = b % a;
      b = t;
    }
    return b;
  }

  ////////////////////////////////////////////////////////////////

  /**
   *  Binary GCD.
   */
  public static int bgcd(int a_, int b_)
  {
    int a = Math.abs(a_);
    int b = Math.abs(b_);
    if (a == 0) return b;
    if (b == 0) return a;
    int shift = 0;
    // Powers of two common to both are stripped and counted in shift, then restored by the final
    // << shift. Example: bgcd(12, 18) strips one to get 6 and 9, finds 3, and returns 6.
    while (((a | b) & 1) == 0) { shift++; a >>>= 1; b >>>= 1; }
    while ((a & 1) == 0) a >>>= 1; // now a is odd
    while (true) {
      int c = b;
      while ((c & 1) == 0) c >>>= 1; // now c is odd
      // Keeping a as the smaller odd value makes c - a even and non-negative. The next pass strips
      // the factors of two from it.
      if (a > c) { int t = a; a = c; c = t; }
      c -= a; // c is even
      if (c == 0) return a << shift; // done
      b = c;
    }
  }

  public static long bgcd(long a_, long b_)
  {
    long a = Math.abs(a_);
    long b = Math.abs(b_);
    if (a == 0L) return b;
    if (b == 0L) return a;
    int shift = 0;
    while (((a | b) & 1L) == 0L) { shift++; a >>>= 1; b >>>= 1; }
    while ((a & 1L) == 0L) a >>>= 1; // now a is odd
    while (true) {
      long c = b;
      while ((c & 1L) == 0L) c >>>= 1; // now c is odd
      if (a > c) { long t = a; a = c; c = t; }
      c -= a; // c is even
      if (c == 0L) return a << shift; // done
      b = c;
    }
  }

  ////////////////////////////////////////////////////////////////

  /**
   *  Binary GCD variant that drops all trailing zeros at once.
   */
  public static int b2gcd(int a_, int b_)
  {
    int a = Math.abs(a_);
    int b = Math.abs(b_);
    if (a == 0) return b;
    if (b == 0) return a;
    // The trailing zeros of a | b equal the smaller of the two counts, which gives the shared
    // powers of two. Example: 12 | 40 has 2.
    int shift = Integer.numberOfTrailingZeros(a | b);
    a >>>= shift;
    b >>>= shift;
    a = dropTrailingZeros(a);
    do {
      b = dropTrailingZeros(b);
      if (a > b) { int t = a; a = b; b = t; }
      b -= a;
    } while (b != 0);
    return a << shift;
  }

  public static long b2gcd(long a_, long b_)
  {
    long a = Math.abs(a_);
    long b = Math.abs(b_);
    if (a == 0L) return b;
    if (b == 0L) return a;
    int shift = Long.numberOfTrailingZeros(a | b);
    a >>>= shift;
    b >>>= shift;
    a = dropTrailingZeros(a);
    do {
      b = dropTrailingZeros(b);
      if (a > b) { long t = a; a = b; b = t; }
      b -= a;
    } while (b != 0L);
    return a << shift;
  }

  /**
   * A shift of 32 (or 64) is masked to 0 in Java, so zero comes back unchanged rather than
   * looping. The gcd loops never pass zero here.
   */
  public static int  dropTrailingZeros(int a ) { return a >>> Integer.numberOfTrailingZeros(a); }
  public static long dropTrailingZeros(long a) { return a >>> Long.   numberOfTrailingZeros(a); }

  ////////////////////////////////////////////////////////////////

  public static double udouble(long n)
  {
    // Reads n as an unsigned 64-bit value. The unsigned shift halves n into non-negative range,
    // and doubling then adding the dropped low bit rebuilds it. Example: -1 maps to about 2^64.
    return n >= 0L
           ? n
           : 2d * (n >>> 1) + (n & 1L);
  }

  public static final double LOG2 = Math.log(2);
  public static double log2(double x) { return Math.log(x) / LOG2; }
  /**
   * The base comes first: log(2, 8) is 3.
   */
  public static double log(double x, double y) { return Math.log(y) / Math.log(x); }

  public static int bounded(int min, int v, int max)
    { return v < min ? min : max < v ? max : v; }
  public static long bounded(long min, long v, long max)
    { return v < min ? min : max < v ? max : v; }
  /**
   * NaN fails both comparisons, so a NaN v is returned unchanged. The same holds for the double
   * overload.
   */
  public static float bounded(float min, float v, float max)
    { return v < min ? min : max < v ? max : v; }
  public static double bounded(double min, double v, double max)
    { return v < min ? min : max < v ? max : v; }

} // MathTrait
