/*
 * Backs the three 64-bit key words of the MurmurHasher128By64K3 hash with a 24-byte array,
 * accessed through sun.misc.Unsafe at byte offsets 0, 8 and 16 past the array base. Each add
 * stores its int or long at pend and advances pend by the counted length. Once pend reaches 16,
 * the base class mixes the words and shifts the third word to offset 0.
 */
package galtavo.util;

import galtavo.misc.Unshave;

import sun.misc.Unsafe;

/**
 * MurmurHash3_x64_128 Access the block using sun.misc.Unsafe on a byte[].
 */
public 
class MurmurHasher128By64UnsafeArray
extends MurmurHasher128By64K3
{

    // Properties.

    protected final
    byte[] ks;


    // Constructors.

    public
    MurmurHasher128By64UnsafeArray(int seed)
    {
        super(seed);
        // A new array is zero-filled, so every key word starts at zero.
        ks = new byte[8 * 3];
    }


    public static
    MurmurHasher128By64UnsafeArray
    fixed()
    {
        return new MurmurHasher128By64UnsafeArray(HasherTrait.SEED_UNIV32);
    }


    public static
    MurmurHasher128By64UnsafeArray
    fixed(int seed)
    {
        return new MurmurHasher128By64UnsafeArray(seed);
    }


    public static
    MurmurHasher128By64UnsafeArray
    processRandom()
    {
        return new MurmurHasher128By64UnsafeArray(HasherTrait.SEED_PROC32);
    }


    public static
    MurmurHasher128By64UnsafeArray
    random()
    {
        return new MurmurHasher128By64UnsafeArray(HasherTrait.RANDOM.nextInt());
    }


    // Conversions.

    @Override
    public String
    name()
    {
        return "MurmurHasher128By64UnsafeArray";
    }


    @Override
    public Hasher
    newInstance()
    {
        return new MurmurHasher128By64UnsafeArray(seed);
    }


    // Implementation.

    @Override
    protected void
    add32le(int x, int l)
    {
        // This call resolves to the int overload of k, so four bytes are written even when l
        // counts fewer; a later add overwrites the surplus.
        k(pend, x);
        pend += l;
    }


    @Override
    protected void
    add64le(long x, int l)
    {
        k(pend, x);
        pend += l;
    }


    @Override
    protected long
    k1()
    {
        return k(0);
    }


    @Override
    protected long
    k2()
    {
        return k(8);
    }


    @Override
    protected long
    k3()
    {
        return k(16);
    }


    @Override
    protected long
    k1t()
    {
        return k1();
    }


    @Override
    protected long
    k2t()
    {
        return k2();
    }


    @Override
    protected void
    k1(long v)
    {
        k(0, v);
    }


    @Override
    protected void
    k2(long v)
    {
        k(8, v);
    }


    @Override
    protected void
    k3(long v)
    {
        k(16, v);
    }


    protected
    long
    k(int i)
    {
        // Unsafe reads in native byte order with no bounds check, so i must keep all eight bytes
        // inside the array, which means 0 to 16.
        return Unshave.theUnsafe.getLong(ks, Unsafe.ARRAY_BYTE_BASE_OFFSET + i);
    }


    protected
    void
    k(int i, int v)
    {
        Unshave.theUnsafe.putInt(ks, Unsafe.ARRAY_BYTE_BASE_OFFSET + i, v);
    }


    protected
    void
    k(int i, long v)
    {
        Unshave.theUnsafe.putLong(ks, Unsafe.ARRAY_BYTE_BASE_OFFSET + i, v);
    }

}
