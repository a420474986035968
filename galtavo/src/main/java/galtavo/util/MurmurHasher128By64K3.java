package galtavo.util;

/**
 * MurmurHash3_x64_128 64 bits evidence
 * 
 * DRY of MurmurHasher128By64ByteBuffer, MurmurHasher128By64Slide and MurmurHasher128By64UnsafeArray.
 * Only difference is the storage of the three 64 bits key blocks.
 */
public
abstract
class MurmurHasher128By64K3
extends HasherByPrimitive
{

    // Properties.

    protected static final
    int LIMIT = 8 * 2; // Count of bytes per processed block.


    protected final
    int seed;


    /**
     * Position to store next byte.
     */
    protected
    int pend;


    /**
     * Bytes count added.
     */
    protected
    long len;


    protected
    long h1, h2;


    // Constructors.

    public
    MurmurHasher128By64K3(int seed)
    {
        this.seed = seed;
        pend = 0;
        len = 0;
        // Both halves start from the seed, sign-extended from int to long.
        h2 = h1 = seed;
    }


    // Conversions.

    public
    int seed()
    {
        return seed;
    }


    @Override
    public int
    hash31()
    {
        return HasherTrait.hash31(hash64());
    }


    @Override
    public int
    hash32()
    {
        return HasherTrait.hash32(hash64());
    }


    @Override
    public long
    hash63()
    {
        return HasherTrait.hash63(hash64());
    }


    @Override
    public int
    hash31(int m)
    {
        return HasherTrait.hash31(hash64(), m);
    }


    @Override
    public long
    hash63(long m)
    {
        return HasherTrait.hash63(hash64(), m);
    }


    @Override
    public HashValue
    hashValue()
    {
        return new HashValue.On64(hash64());
    }


    @Override
    public long
    hash64()
    {
        return withTail();
    }


    // Implement the contract.

    @Override
    public Hasher
    reset()
    {
        h2 = h1 = seed;
        pend = 0;
        len = 0;
        k1(0);
        k2(0);
        k3(0);
        return this;
    }


    @Override
    public Hasher
    add(int x, int l)
    {
        add32le(x, l);
        checkContributeDrop();
        return this;
    }


    @Override
    public Hasher
    add(long x, int l)
    {
        add64le(x, l);
        checkContributeDrop();
        return this;
    }


    // Implementation.

    /**
     * Process bytes available.
     */
    protected
    void
    checkContributeDrop()
    {
        final
        int LIMIT = 8 * 2;
        // One drop per add is enough: pend is below 16 on entry and an add brings at most 8 bytes,
        // so pend is at most 23 here.
        if (LIMIT <= pend) {
            contributeDrop();
        }
    }


    protected
    void
    contributeDrop()
    {
        contribute();
        drop();
    }


    /**
     * Release the processed 16 bytes block and keep the overflow.
     */
    protected
    void
    drop()
    {
        shift();
        // Example: pend is 20 after an 8-byte add. The 16-byte block is hashed, the 4 overflow
        // bytes move from k3 to k1, pend becomes 4 and len grows by 16.
        pend -= 8 * 2;
        len += 8 * 2;
    }


    /**
     * Shift by each resource: k1 = k3; k2 = 0; k3 = 0.
     */
    protected
    void
    shift()
    {
        // k3 must be copied into k1 before it is cleared.
        k1(k3());
        k2(0L);
        k3(0L);
    }


    protected
    void
    contribute()
    {
        h1 = snippet(h1, h2, k1(), MurmurHash._128._64.C1, MurmurHash._128._64.C2, MurmurHash._128._64.M1,
                MurmurHash._128._64.R1A, MurmurHash._128._64.R1B);
        // This mix reads the h1 just updated on the previous line, so the two lines cannot be
        // swapped.
        h2 = snippet(h2, h1, k2(), MurmurHash._128._64.C2, MurmurHash._128._64.C1, MurmurHash._128._64.M2,
                MurmurHash._128._64.R2A, MurmurHash._128._64.R2B);
    }


    protected static
    long
    snippet(long h, long hh, long k, long ca, long cb, long m, int ra, int rb)
    {
        h = mix1(h, k, ca, cb, ra);
        h = mix2(h, hh, m, rb);
        return h;
    }


    protected static
    long
    mix1(long h, long k, long ca, long cb, int r)
    {
        return h ^ Long.rotateLeft(k * ca, r) * cb;
    }


    protected static
    long
    mix2(long h, long hh, long m, int r)
    {
        // Rotates h, adds the other half, multiplies by 5 and adds m.
        return (Long.rotateLeft(h, r) + hh) * 5L + m;
    }


    protected static
    long
    mix3(long h1, long h2)
    {
        // Only the first 64-bit half is returned; h2 reaches it through the additions in withTail.
        return h1;
    }


    protected static
    long
    lower(long h)
    {
        return h & 0xffff_ffffL;
    }


    protected static 
    long
    upper(long h)
    {
        // Arithmetic shift, so the sign bit is copied into the upper half.
        return h >> 32;
    }


    protected abstract
    long
    k1();

    protected abstract
    long
    k2();

    protected abstract
    long
    k3();


    protected abstract
    void
    k1(long v);

    protected abstract
    void
    k2(long v);

    protected abstract
    void
    k3(long v);


    protected 
    long
    withTail()
    {
        long tlen;
        // The work is done on copies, so hash64 leaves the state untouched and more bytes can be
        // added afterwards.
        long hh1 = h1;
        long hh2 = h2;
        /**
         * pend is the count of pending tail bytes. Round it up to 64 bits blocks to know which
         * tail blocks contribute.
         */
        switch ((pend + 7) >>> 3) {
        // Cases fall through on purpose: 9 to 15 pending bytes mix k2 and then k1, 1 to 8 mix only
        // k1, and 0 mixes neither. Example: pend 11 gives (11 + 7) >>> 3 = 2.
        case 2: hh2 = mix1(hh2, k2t(), MurmurHash._128._64.C2, MurmurHash._128._64.C1, MurmurHash._128._64.R2A);
        case 1: hh1 = mix1(hh1, k1t(), MurmurHash._128._64.C1, MurmurHash._128._64.C2, MurmurHash._128._64.R1A);
        }
        // Total length is the bytes already hashed in 16-byte blocks plus the pending tail.
        tlen = len + pend;
        hh1 = hh1 ^ tlen;
        hh2 = hh2 ^ tlen;
        hh1 += hh2;
        hh2 += hh1;
        hh1 = MurmurHash._128.fmix(hh1);
        hh2 = MurmurHash._128.fmix(hh2);
        hh1 += hh2;
        hh2 += hh1;
        return mix3(hh1, hh2);
    }


    /**
     * Backing of k2 up to its slice at pend.
     */
    protected abstract
    long
    k2t();


    /**
     * Backing of k1 up to its slice at pend.
     */
    protected abstract
    long
    k1t();


    protected abstract
    void
    add64le(long x, int l);


    protected abstract
    void
    add32le(int x, int l);

}
