package galtavo.util;

import galtavo.lang.Bits;

/**
 * MurmurHash3_x64_128 Access the block using a slide of 3 long variables.
 */
public
class MurmurHasher128By64Slide
extends MurmurHasher128By64K3
{

    // Properties.

    protected static final
    int LIMIT = 16;


    /**
     * k1 and k2 hold the last two completed 8-byte words, and k3 collects the word being filled.
     */
    protected
    long k1, k2;


    protected
    long k3 = 0;


    // Constructors.

    public
    MurmurHasher128By64Slide(int seed)
    {
        super(seed);
        k2 = k1 = 0;
    }


    public static
    MurmurHasher128By64Slide
    fixed()
    {
        return new MurmurHasher128By64Slide(HasherTrait.SEED_UNIV32);
    }


    public static
    MurmurHasher128By64Slide
    fixed(int seed)
    {
        return new MurmurHasher128By64Slide(seed);
    }


    public static
    MurmurHasher128By64Slide
    processRandom()
    {
        return new MurmurHasher128By64Slide(HasherTrait.SEED_PROC32);
    }


    public static
    MurmurHasher128By64Slide
    random()
    {
        return new MurmurHasher128By64Slide(HasherTrait.RANDOM.nextInt());
    }


    // Conversions.

    @Override
    public String
    name()
    {
        return "MurmurHasher128By64Slide";
    }


    @Override
    public Hasher
    newInstance()
    {
        return new MurmurHasher128By64Slide(seed);
    }


    // Implementation.

    @Override
    protected void
    add32le(int x, int l)
    {
        // Widens without sign extension, so a negative int does not fill the upper 32 bits of the
        // slide.
        add64le(Bits.uint(x), l);
    }


    @Override
    protected void
    add64le(long x, int l)
    {
        final
        int shift = pend & 7;
        final
        int hole = 8 - shift;
        // The new bytes go above the shift bytes already in k3, so k3's bytes from shift upwards
        // must be zero.
        k3 |= x << (shift << 3);
        if (hole <= l) {
            k1 = k2;
            k2 = k3;
            // When x exactly fills the hole, k3 starts empty. Otherwise it keeps the bytes of x
            // past the hole. Example: shift 6 and l 4 give hole 2, and the upper two bytes of x
            // become x >>> 16.
            k3 = hole == l? 0L: x >>> (hole << 3);
        }
        pend += l;
    }


    /**
     * After a drop the word being filled stays in k3, where add64le goes on filling it.
     */
    @Override
    protected void
    shift()
    {
        k1 = k2 = 0L;
    }

    @Override
    protected void
    k1(long v)
    {
        k1 = v;
    }


    @Override
    protected void
    k2(long v)
    {
        k2 = v;
    }


    @Override
    protected void
    k3(long v)
    {
        k3 = v;
    }


    @Override
    protected long
    k1()
    {
        return k1;
    }


    @Override
    protected long
    k2()
    {
        return k2;
    }


    @Override
    protected long
    k3()
    {
        return k3;
    }


    @Override
    protected long
    k1t()
    {
        final
        int base = pend >>> 3;
        // pend / 8 counts the words completed since the last drop, and each completion rolls the
        // words down one slot. The first tail word therefore sits in k3, k2 or k1.
        switch (base) {
        case 0: return k3;
        case 1: return k2;
        case 2: return k1;
        default: throw new IllegalStateException("k1t for " + base);
        }
    }


    @Override
    protected long
    k2t()
    {
        final
        int base = pend >>> 3;
        switch (base) {
        // Only reached with 9 to 15 pending bytes, where a second tail word exists.
        case 1: return k3;
        case 2: return k2;
        default: throw new IllegalStateException("k2t for " + base);
        }
    }

}
