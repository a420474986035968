/*
 * Incremental Murmur-style hasher with four 32-bit lanes h1..h4. Each int or long is written
 * little-endian straight into the fields k1..k6 through Unshave.theUnsafe at byte offset pend;
 * once 16 bytes are pending, words k1..k4 are mixed into the lanes and k5,k6 move down, so bytes
 * past the block carry over. hash64 mixes in the partial tail, the total length and the finalizer
 * on local copies, leaving state untouched so more data can follow. Each hashN variant derives
 * from hash64.
 */
package galtavo.util;

import galtavo.lang.Bits;
import galtavo.misc.Unshave;

public class MurmurHasher128By32
  extends HasherByPrimitive
{

  protected static final int LIMIT = 16;

  protected final int seed;
  protected int len;
  protected int pend;
  protected int h1;
  protected int h2;
  protected int h3;
  protected int h4;
  protected int k1;
  protected int k2;
  protected int k3;
  protected int k4;
  protected int k5;
  protected int k6;

  /**
   * Offset of k1; the static block checks that k2..k6 follow at 4-byte steps, because put32le and
   * put64le treat the six fields as one 24-byte buffer, and class initialization fails otherwise.
   */
  protected static final long KOFF;
  static {
    Class klass = MurmurHasher128By32.class;
    long init = 0;
    for(int i = 1;i <= 6;++i){
      long off;
      try {
        off = Unshave.theUnsafe.objectFieldOffset(
          klass.getDeclaredField("k"+i));
      } catch (NoSuchFieldException e) {
        throw new IllegalStateException(
          "Unexpected error: "+e.getMessage(),e);
      }      
      if(i == 1){
        init = off;
      }else if(init+4*(i-1) != off){
        throw new IllegalStateException(
          "Field reordeing missed this implementation");
      }
    }
    KOFF = init;
  }

  public MurmurHasher128By32(int seed){
    this.seed = seed;
    reset();
  }

  // Factory methods

  public static MurmurHasher128By32 fixed(){
    return new MurmurHasher128By32(HasherTrait.SEED_UNIV32);
  }

  public static MurmurHasher128By32 fixed(int seed){
    return new MurmurHasher128By32(seed); 
  }

  public static MurmurHasher128By32 processRandom(){
    return new MurmurHasher128By32(HasherTrait.SEED_PROC32);
  }

  public static MurmurHasher128By32 random(){
    return new MurmurHasher128By32(HasherTrait.RANDOM.nextInt());
  }

  // Getters

  public String name(){
    return "MurmurHasher128By32";
  }

  public Hasher newInstance(){
    return new MurmurHasher128By32(seed);
  }

  public int seed(){
    return seed;
  }

  // Hashing

  public int hash31(){
    return HasherTrait.hash31(hash64());
  }

  public int hash32(){
    return HasherTrait.hash32(hash64());
  }

  public long hash63(){
    return HasherTrait.hash63(hash64());
  }

  public int hash31(int m){
    return HasherTrait.hash31(hash64(),m);
  }

  public long hash63(long m){
    return HasherTrait.hash63(hash64(),m);
  }

  public HashValue hashValue(){
    return new HashValue.On64(hash64());
  }

  public long hash64(){
    return withTail();
  }

  // State management

  public Hasher reset(){
    // Every lane starts at the seed; the counters and the whole buffer are cleared.
    h4 = h3 = h2 = h1 = seed;
    pend = len = 0;
    k4 = k3 = k2 = k1 = k6 = k5 = 0;
    return this;
  }

  // Computation

  public Hasher add(int x,int l){
    // l counts the meaningful bytes of x; all four bytes are written, but the next write starts at
    // pend+l and may overwrite the rest.
    put32le(x);
    contributeDrop(l);
    return this;
  }

  public Hasher add(long x,int l){
    put64le(x);
    contributeDrop(l);
    return this;
  }

  protected void contributeDrop(int l){
    // pend is below 16 before a write and a write adds at most 8 bytes, so at most one block
    // completes per call and writes stay within k1..k6.
    pend += l;
    if(pend >= LIMIT) contributeDrop();
  }

  protected void contributeDrop(){
    contribute();
    drop();
  }

  protected void drop(){
    shift();
    // Leftover bytes stay pending: e.g. pend 12 plus an 8-byte long gives 20; after the block, the
    // 4 bytes from k5 sit in k1 and pend becomes 4.
    pend -= LIMIT;
    len += LIMIT;
  }

  protected void shift(){
    k1 = k5;
    k2 = k6;
    k6 = k5 = k4 = k3 = 0;
  }

  protected void contribute(){
    h1 = snippet(h1,h2,k1,MurmurHash._128._32.C1,MurmurHash._128._32.C2,MurmurHash._128._32.M1,MurmurHash._128._32.R1A,MurmurHash._128._32.R1B);
    h2 = snippet(h2,h3,k2,MurmurHash._128._32.C2,MurmurHash._128._32.C3,MurmurHash._128._32.M2,MurmurHash._128._32.R2A,MurmurHash._128._32.R2B);
    h3 = snippet(h3,h4,k3,MurmurHash._128._32.C3,MurmurHash._128._32.C4,MurmurHash._128._32.M3,MurmurHash._128._32.R3A,MurmurHash._128._32.R3B);
    // Lane h4 mixes with the already-updated h1; the other lanes use the old value of the next
    // lane.
    h4 = snippet(h4,h1,k4,MurmurHash._128._32.C4,MurmurHash._128._32.C1,MurmurHash._128._32.M4,MurmurHash._128._32.R4A,MurmurHash._128._32.R4B);
  }

  protected long withTail(){
    int hh1 = h1, hh2 = h2, hh3 = h3, hh4 = h4;
    // (pend+3)>>>2 counts the words the tail touches, rounding up; e.g. pend 5 gives 2, mixing k2
    // into hh2 and, by fall-through, k1 into hh1. pend 0 mixes nothing.
    switch((pend+3) >>> 2){
      case 4: hh4 = mix1(hh4,k4,MurmurHash._128._32.C4,MurmurHash._128._32.C1,MurmurHash._128._32.R4A);
      case 3: hh3 = mix1(hh3,k3,MurmurHash._128._32.C3,MurmurHash._128._32.C4,MurmurHash._128._32.R3A);
      case 2: hh2 = mix1(hh2,k2,MurmurHash._128._32.C2,MurmurHash._128._32.C3,MurmurHash._128._32.R2A);
      case 1: hh1 = mix1(hh1,k1,MurmurHash._128._32.C1,MurmurHash._128._32.C2,MurmurHash._128._32.R1A);
    }
    // Total number of bytes added, tail included.
    int tlen = len + pend;
    hh1 ^= tlen; hh2 ^= tlen; hh3 ^= tlen; hh4 ^= tlen;
    hh1 += hh2; hh1 += hh3; hh1 += hh4;
    hh2 += hh1; hh3 += hh1; hh4 += hh1;
    hh1 = MurmurHash._32.fmix(hh1);
    hh2 = MurmurHash._32.fmix(hh2);
    hh3 = MurmurHash._32.fmix(hh3);
    hh4 = MurmurHash._32.fmix(hh4);
    hh1 += hh2; hh1 += hh3; hh1 += hh4;
    hh2 += hh1; hh3 += hh1; hh4 += hh1;
    return shrink64(hh1,hh2,hh3,hh4);
  }

  protected int snippet(int h,int hh,int k,int ca,int cb,int m,int ra,int rb){
    return mix2(mix1(h,k,ca,cb,ra),hh,m,rb);
  }

  /**
   * mix1 folds block word k into lane h; mix2 rotates the lane, adds the neighbour, multiplies by
   * 5 and adds m.
   */
  protected int mix1(int h,int k,int ca,int cb,int r){
    return h ^ Integer.rotateLeft(k*ca,r)*cb;
  }

  protected int mix2(int h,int hh,int m,int r){
    return (Integer.rotateLeft(h,r) + hh)*5 + m;
  }

  protected long shrink64(int h1,int h2,int h3,int h4){
    // Only h2 and h3 make it into the 64-bit result
    return Bits.le64(h2,h3);
  }

  /**
   * Bytes are swapped on big-endian machines so the buffer holds x little-endian on every
   * platform.
   */
  protected void put32le(int x){
    Unshave.theUnsafe.putInt(this,KOFF+pend,Bits.reverseBytes(!Bits.ISLE,x));
  }

  protected void put64le(long x){
    Unshave.theUnsafe.putLong(this,KOFF+pend,Bits.reverseBytes(!Bits.ISLE,x));
  }

} /* class MurmurHasher128By32 */
