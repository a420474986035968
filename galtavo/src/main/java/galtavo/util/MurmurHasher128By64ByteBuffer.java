/*
 * Backs the three 64-bit key words of the MurmurHasher128By64K3 hash with a 24-byte little-endian
 * ByteBuffer, with the words at byte offsets 0, 8 and 16. Each add writes at the absolute position
 * pend and advances pend by the counted length. When pend reaches 16 the base class mixes the
 * first two words, moves the third to offset 0 and subtracts 16 from pend.
 */
package galtavo.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * MurmurHash3_x64_128 Access the block using java.nio.ByteBuffer abstraction.
 */
public
class MurmurHasher128By64ByteBuffer
extends MurmurHasher128By64K3
{

    // Properties.

    protected final
    ByteBuffer bbks;


    // Constructors.

    public
    MurmurHasher128By64ByteBuffer(int seed)
    {
        super(seed);
        // Little-endian order packs bytes into each word in arrival order, and 24 bytes fit a full
        // 8-byte write starting at any pend below 16.
        bbks = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
    }


    // Pool.

    public static
    MurmurHasher128By64ByteBuffer
    fixed()
    {
        return new MurmurHasher128By64ByteBuffer(HasherTrait.SEED_UNIV32);
    }


    public static
    MurmurHasher128By64ByteBuffer
    fixed(int seed)
    {
        return new MurmurHasher128By64ByteBuffer(seed);
    }


    public static
    MurmurHasher128By64ByteBuffer
    processRandom()
    {
        return new MurmurHasher128By64ByteBuffer(HasherTrait.SEED_PROC32);
    }


    public static
    MurmurHasher128By64ByteBuffer
    random()
    {
        return new MurmurHasher128By64ByteBuffer(HasherTrait.RANDOM.nextInt());
    }


    // Conversions.

    @Override
    public String
    name()
    {
        return "MurmurHasher128By64ByteBuffer";
    }


    @Override
    public Hasher
    newInstance()
    {
        return new MurmurHasher128By64ByteBuffer(seed);
    }


    // Implementation.

    @Override
    protected void
    add32le(int x, int l)
    {
        // The absolute putInt leaves the buffer's own position untouched; when l is below 4, the
        // next add overwrites the surplus bytes.
        bbks.putInt(pend, x);
        pend += l;
    }


    @Override
    protected void
    add64le(long x, int l)
    {
        bbks.putLong(pend, x);
        pend += l;
    }


    @Override
    protected long
    k1()
    {
        return bbks.getLong(0);
    }


    @Override
    protected long
    k2()
    {
        return bbks.getLong(8);
    }


    @Override
    protected long
    k3()
    {
        return bbks.getLong(16);
    }


    /**
     * Tail words keep their fixed offsets, so plain reads of k1 and k2 serve as the tail reads.
     */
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
        bbks.putLong(0, v);
    }


    @Override
    protected void
    k2(long v)
    {
        bbks.putLong(8, v);
    }


    @Override
    protected void
    k3(long v)
    {
        bbks.putLong(16, v);
    }

}
