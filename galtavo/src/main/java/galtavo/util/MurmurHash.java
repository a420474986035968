/*
 * Constants and finalizers for Murmur-style hashing, grouped by width: _32 for 32-bit words, _128
 * for 128-bit output, with nested tables for four 32-bit lanes (_128._32) and two 64-bit lanes
 * (_128._64). Only the fmix methods compute anything.
 */
package galtavo.util;

public class MurmurHash {

  public static class _32 {

    public static final int C1 = 0xcc9e2d51;
    public static final int C2 = 0x1b873593;
    public static final int M1 = 0xe6546b64;

    public static final int F1 = 0x85ebca6b;
    public static final int F2 = 0xc2b2ae35;

    /**
     * Finalizer: xor-shifts and multiplications alternate so each input bit influences the whole
     * output word; MurmurHasher128By32 runs it on each lane.
     */
    public static int fmix(int h) {
      h ^= h >>> 16;
      h *= F1;
      h ^= h >>> 13;
      h *= F2;
      h ^= h >>> 16;
      return h;
    }
  } /* class _32 */

  public static class _128 {

    public static final long F1 = 0xff51afd7ed558ccdL;
    public static final long F2 = 0xc4ceb9fe1a85ec53L;

    /**
     * 64-bit counterpart, using shifts of 33 throughout.
     */
    public static long fmix(long h) {
      h ^= h >>> 33;
      h *= F1;
      h ^= h >>> 33;
      h *= F2;
      h ^= h >>> 33;
      return h;
    }

    /**
     * Per-lane constants for MurmurHasher128By32: lane n multiplies its block word by Cn, rotates
     * by RnA and multiplies by the next C, then rotates the lane by RnB, adds the next lane,
     * multiplies by 5 and adds Mn.
     */
    public static class _32 {

      public static final int C1 = 0x239b961b;
      public static final int C2 = 0xab0e9789;
      public static final int C3 = 0x38b34ae5;
      public static final int C4 = 0xa1e38b93;

      public static final int M1 = 0x561ccd1b;
      public static final int M2 = 0x0bcaa747;
      public static final int M3 = 0x96cd1c35;
      public static final int M4 = 0x32ac3b17;

      public static final int R1A = 15;
      public static final int R2A = 16;
      public static final int R3A = 17;
      public static final int R4A = 18;

      public static final int R1B = 19;
      public static final int R2B = 17;
      public static final int R3B = 15;
      public static final int R4B = 13;
    } /* class _32 */

    public static class _64 {

      public static final long C1 = 0x87c37b91114253d5L;
      public static final long C2 = 0x4cf5ad432745937fL;

      public static final long M1 = 0x52dce729L;
      public static final long M2 = 0x38495ab5L;

      public static final int R1A = 31;
      public static final int R1B = 27;

      public static final int R2A = 33;
      public static final int R2B = 31;
    } /* class _64  */

  } /* class _128 */

} /* class MurmurHash */
