/*
 * Hasher variant with two 64-bit block words k1 and k2, into which ints and longs are written
 * little-endian straight through Unshave.theUnsafe at byte offset pend. The seed and pend fields
 * are inherited from MurmurHasher128By64K3, and the protected k accessors read and set the three
 * words.
 */
package galtavo.util;

import galtavo.lang.Bits;
import galtavo.misc.Unshave;

public class MurmurHasher128By64
  extends MurmurHasher128By64K3
{

  protected static final int LIMIT = 16;

  protected long k1;
  protected long k2;
  // Spare slot laid out right after k2, receives writes running past k2
  protected long k3 = 0;

  /**
   * Offset of k1; class initialization fails unless k2 and k3 follow at 8 and 16 bytes, since the
   * add methods address the words as one buffer.
   */
  protected static final long KOFF;
  static {
    Class klass = MurmurHasher128By64.class;
    long init = 0;
    for(int i = 1;i <= 3;++i){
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
      }else if(init+8*(i-1) != off){
        throw new IllegalStateException(
          "Field reordeing missed this implementation");
      }
    }
    KOFF = init;
  }

  public MurmurHasher128By64(int seed){
    super(seed);
    k1 = k2 = 0;
  }

  // Factory methods

  public static MurmurHasher128By64 fixed(){
    return new MurmurHasher128By64(HasherTrait.SEED_UNIV32);
  }

  public static MurmurHasher128By64 fixed(int seed){
    return new MurmurHasher128By64(seed); 
  }

  public static MurmurHasher128By64 processRandom(){
    return new MurmurHasher128By64(HasherTrait.SEED_PROC32);
  }

  public static MurmurHasher128By64 random(){
    return new MurmurHasher128By64(HasherTrait.RANDOM.nextInt());
  }

  // Getters

  public String name(){
    return "MurmurHasher128By64";
  }

  public Hasher newInstance(){
    return new MurmurHasher128By64(seed);
  }

  // Computation

  protected void add32le(int x,int l){
    // Writes all four bytes but advances pend only by l, the meaningful byte count; no block is
    // mixed here.
    Unshave.theUnsafe.putInt(this,KOFF+pend,Bits.reverseBytes(!Bits.ISLE,x));
    pend += l;
  }

  protected void add64le(long x,int l){
    Unshave.theUnsafe.putLong(this,KOFF+pend,Bits.reverseBytes(!Bits.ISLE,x));
    pend += l;
  }

  protected long k1(){
    return k1;
  }

  protected long k2(){
    return k2;
  }

  protected long k3(){
    return k3;
  }

  /**
   * Return the same fields as k1() and k2().
   */
  protected long k1t(){
    return k1;
  }

  protected long k2t(){
    return k2;
  }

  protected void k1(long v){
    k1 = v;
  }

  protected void k2(long v){
    k2 = v;
  }

  protected void k3(long v){
    k3 = v;
  }

} /* class MurmurHasher128By64 */
