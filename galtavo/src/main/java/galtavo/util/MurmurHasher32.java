package galtavo.util;

/**
 * MurmurHash3_x86_32
 */
public
class MurmurHasher32
extends Hasher32By32
{

    // Properties.

    protected final
    int seed;


    protected
    int tl;


    protected
    int h1;


    // Constructors.

    public
    MurmurHasher32(int seed)
    {
        this.seed = seed;
        tl = 0;
        h1 = seed;
    }


    public static
    MurmurHasher32
    fixed()
    {
        return new MurmurHasher32(HasherTrait.SEED_UNIV32);
    }


    public static
    MurmurHasher32
    fixed(int seed)
    {
        return new MurmurHasher32(seed);
    }


    public static
    MurmurHasher32
    processRandom()
    {
        return new MurmurHasher32(HasherTrait.SEED_PROC32);
    }


    public static
    MurmurHasher32
    random()
    {
        return new MurmurHasher32(HasherTrait.RANDOM.nextInt());
    }


    // Equivalent

    @Override
    public Hasher
    newInstance()
    {
        return new MurmurHasher32(seed);
    }


    // Conversions.
 
    @Override
    public String
    name()
    {
        return "MurmurHash32";
    }


    public
    int seed()
    {
        return seed;
    }


    /**
     * Mixes a 32 bits block; l is the count of bytes it adds to the length.
     * The previous block is finished lazily so hash32 finishes the last one only if it is whole.
     */
    @Override
    public Hasher
    add(int x, int l)
    {
        if (tl > 0) {
            // Skipped while tl is 0, so a first add with l 0 also leaves the next add without this
            // finishing step. reset sets tl back to 0.
            h1 = Integer.rotateLeft(h1, 13) * 5 + MurmurHash._32.M1;
        }
        h1 ^= Integer.rotateLeft(x * MurmurHash._32.C1, 15) * MurmurHash._32.C2;
        tl += l;
        return this;
    }


    @Override
    public int
    hash32()
    {
        int h = h1;
        // The pending last block gets the rotate-and-add step only when it is a whole one; a
        // shorter tail is mixed with the byte length alone.
        if (tl > 0 && (tl & 3) == 0) h = Integer.rotateLeft(h, 13) * 5 + MurmurHash._32.M1;
        h ^= tl;
        h = MurmurHash._32.fmix(h);
        return h;
    }


    @Override
    public Hasher
    reset()
    {
        // Both fields go back to their constructor values, so the instance can hash a new input.
        tl = 0;
        h1 = seed;
        return this;
    }

}
