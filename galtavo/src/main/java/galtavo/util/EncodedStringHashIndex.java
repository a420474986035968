/*
 * Interns byte-encoded strings in an open-addressing hash table with linear probing and returns
 * the bucket number of each key as its index. The key bytes are appended once to the shared buffer
 * bss. Each bucket takes three ints in keys, holding the hash, the buffer offset and the byte
 * length; a length of EMPTY marks a free bucket. add grows the table before inserting once size
 * reaches maxSize, and growing moves entries to new bucket numbers, so indexes handed out earlier
 * change. Subclasses keep parallel per-bucket arrays in step through bucketInit, rebucketStart and
 * rebucketEnd.
 */
package galtavo.util;

import java.nio.charset.Charset;
import java.util.Arrays;

public class EncodedStringHashIndex {
    
    public static final float LOAD_FACTOR = .5f;
    public static final int INITIAL_ENTRIES = 16;
    public static final int SIZE_AVG = 16;
    /**
     * Default byte buffer: 16 entries times 16 bytes each, 256 bytes.
     */
    public static final int INITIAL_BYTES = INITIAL_ENTRIES * SIZE_AVG;
    
    /* Construction *************************************************************/
    
    public EncodedStringHashIndex () { this (INITIAL_ENTRIES); }
    
    public EncodedStringHashIndex (int initialEntries) { 
        this (null, null, initialEntries); 
    }
    
    public EncodedStringHashIndex (Charset cs, Hasher her) { 
        this (cs, her, INITIAL_ENTRIES); 
    }
    
    public EncodedStringHashIndex (Charset cs, Hasher her, int initialEntries) { 
        this (cs, her, initialEntries, LOAD_FACTOR, initialEntries * SIZE_AVG); 
    }
    
    public EncodedStringHashIndex (
        Charset cs, Hasher her, int initialEntries, float loadFactor, int initialBytes
    ) {
        this.cs = (cs != null) ? cs : Charset.defaultCharset();
        this.her = (her != null) ? her : Hasher.Do.newInstance();
        // A non-positive load factor falls back to 0.5 and a larger one is capped at 1, e.g. 2.0
        // becomes 1.
        this.loadFactor = (loadFactor <= 0) ? LOAD_FACTOR : Math.min (loadFactor, 1); 
        this.size = 0;
        // At least one entry must fit before the first grow, so 0 or a negative count becomes 1.
        this.maxSize = Math.max (1, initialEntries);
        // Runs before bss is set, and a subclass override runs while the subclass is still being
        // constructed, so an override may rely only on buckets and keys.
        bucketInit();
        this.bss = new byte [initialBytes];
        this.nextByte = 0;
    }
    
    /* Instance (bucket fields) *************************************************/
    
    /* Number of entries currently in the index */
    protected int size;
    
    /* Max size allowed without resize */
    protected int maxSize;
    
    /* Number of buckets in the index */
    protected int buckets;
    
    /* For each bucket there is 3 int : hash, offset, length */
    protected int keys [];
    
    /* Instance (keys buffer) ***************************************************/
    
    /* The buffer for the store keys */
    protected byte bss [];
    
    /* Next free index for the keys buffer */
    protected int nextByte;
    
    /* The current charset used for encoding */
    protected final Charset cs;
    
    /* The current hasher used for computing the hash */
    protected final Hasher her;
    
    /* The threshold of critical occupation */
    protected final float loadFactor;
    
    /* Instance (methods) *******************************************************/
    
    public boolean isEmpty () { return size == 0; }
    
    public int size () { return size; }
    
    public void minimize () { bss = ArrayTrait.adjust (bss, nextByte); }

    public int indexOf (String str) { return indexOf (bytes (str)); }

    public int indexOf (byte [] bs) { return indexOf (bs, 0, bs.length); }
    
    public int add (String str) { return add (str.getBytes (cs)); }

    public int add (byte [] bs) { return add (bs, 0, bs.length); }
    
    public int indexOf (byte [] bs, int off, int len) { 
        checkNonNegativeLength (len);
        final int h = hash (bs, off, len);
        int b = bucket (h);
        while (true) {
            final int blen = keylen (b);
            // The stored length is compared first as the cheapest test, then the hash, then the
            // bytes. Since len is never negative it never equals EMPTY (-1), so free buckets fall
            // to the branch that ends the probe as not found.
            if (blen == len) { 
                if (keyhash (b) == h && keyvalue (b, bs, off, len)) { return b; }
            } else if (blen == EMPTY) { return EMPTY; }
            b = nextBucket (b); 
        }
    }
    
    public int add (byte [] bs, int off, int len) {
        checkNonNegativeLength (len);
        // Growing happens before the hash is mapped to a bucket because it changes buckets. The
        // probe relies on size staying below buckets so that a free bucket always exists.
        ensureMaxSize();
        final int h = hash (bs, off, len);
        int b = bucket (h);
        while (true) {
            final int blen = keylen (b);
            if (blen == len) { 
                if (keyhash (b) == h && keyvalue (b, bs, off, len)) { return b; }
            } else if (blen == EMPTY) { 
                keyhash (b, h);
                keyoff (b, nextByte);
                keylen (b, len);
                // The offset stored above is nextByte read before addBytes advances it, so these
                // calls must stay in this order.
                addBytes (bs, off, len); 
                size ++;
                return b;
            }
            b = nextBucket (b); 
        }
    }
    
    public void clear() {
        size = 0;
        nextByte = 0;
        // Only the bucket table is reset; bss keeps its capacity and old bytes, which are
        // overwritten as nextByte restarts at 0.
        Arrays.fill (keys, EMPTY);
    }
    
    /* Internal *****************************************************************/
    
    protected byte [] bytes (String str) { return str.getBytes (cs); }
    
    protected int hash (byte [] bs, int off, int len) {
        // A new hasher is taken from her for each call, so no hashing state carries over between
        // keys.
        return her.newInstance().add (bs, off, len).hash32();
    }
    
    protected int bucket (int h) {
        // Masking the sign bit keeps the remainder non-negative, e.g. h = -1 becomes 0x7FFFFFFF,
        // and 0x7FFFFFFF % 32 = 31 with 32 buckets.
        return ((h & 0x7FFFFFFF) % buckets); 
    }
    
    /* Collision strategy, linear probing, next bucket */
    protected int nextBucket (int b) { return ((b + 1) % buckets); }
    
    /* (b * 3 + 2, keys for that bucket a 3 sized array in keys) */
    
    protected int keylen (int b) { return keys[b * 3 + 2]; }
    
    protected void keylen (int b, int len) { keys[b * 3 + 2] = len; }
    
    protected int keyhash (int b) { return keys[b * 3 + 0]; }
    
    protected void keyhash (int b, int h) { keys[b * 3 + 0] = h; }
    
    protected boolean keyvalue (int b, byte [] bs, int off, int len) {
        // Compares the bytes stored from the bucket's offset; callers check that the lengths are
        // equal first.
        return ArrayTrait.equals (bss, keys [b * 3 + 1], bs, off, len);
    }
    
    protected void keyoff (int b, int off) { keys[b * 3 + 1] = off; }
    
    protected static final int OFF_HASH = 0;
    protected static final int OFF_OFF  = 1;
    protected static final int OFF_LEN  = 2;
    
    /* Sizing/buckets ***********************************************************/
    
    protected void ensureMaxSize() { if (size >= maxSize) { growKeys(); } }
    
    /**
     * Doubles maxSize and rebuilds the table, reinserting each entry by its stored hash, so key
     * bytes in bss are neither rehashed nor moved.
     */
    protected void growKeys() {
        final int oldBuckets = buckets;
        final int oldKeys [] = keys;
        maxSize *= 2;
        rebucketStart();
        int k = 0;
        for (int oldB = 0; oldB < oldBuckets; oldB ++) {
            final int i = oldB * 3;
            if (oldKeys [i + OFF_LEN] != EMPTY) {
                int newB = bucket (oldKeys [i + OFF_HASH]);
                // Linear probing in the new table always reaches a free bucket because the new
                // table has more buckets than entries.
                while (keylen (newB) != EMPTY) { newB = nextBucket (newB); }
                keyhash (newB, oldKeys [i + OFF_HASH]);
                keyoff (newB, oldKeys [i + OFF_OFF]);
                keylen (newB, oldKeys [i + OFF_LEN]);
                // The old array is reused to record (old, new) bucket pairs. Pair j is written at
                // 2j and 2j+1, which never passes the 3-int slot just read, so unread entries are
                // not overwritten.
                oldKeys [k + 0] = oldB;
                oldKeys [k + 1] = newB;
                k += 2;
            }
        }
        // Receives the pairs and k, which is twice their count; the default does nothing.
        rebucketEnd (oldKeys, k);
    }
    
    private void buildBuckets() {
        buckets = bucketsMindingLoadFactor (maxSize);
        keys = newKeys (buckets);
    }
    
    protected void bucketInit()  { buildBuckets(); }
    
    protected void rebucketStart()  { buildBuckets(); }
    
    /* Maps oldBuckets to new Keys */
    protected void rebucketEnd (final int map [], final int n) {  }
    
    protected int [] newKeys (int buckets) {
        final int keys[] = new int [3 * buckets];
        Arrays.fill (keys, EMPTY);
        return keys;
    }
    
    protected int bucketsMindingLoadFactor (int maxSize) {
        // Gives enough buckets for maxSize at the load factor and always at least one more than
        // maxSize, so a probe meets a free bucket; e.g. maxSize 16 gives 32 buckets at 0.5 and 17
        // at 1.
        return Math.max (maxSize + 1, (int) Math.ceil ((float) maxSize / loadFactor));
    }
    
    protected static final int EMPTY = -1;

    /* Implementation (doc preconditions) **************************************/
    
    protected void checkNonNegativeLength (int len) { 
        if (len < 0) { throw new IllegalArgumentException ("Negative length (" + len + ")"); } 
    }
    
    /* Buffer operations ********************************************************/
    
    protected void addBytes (byte [] bs, int off, int len) {
        ensureBytesSpace (len);
        System.arraycopy (bs, off, bss, nextByte, len);
        nextByte += len;
    }
    
    protected void ensureBytesSpace (int len) {
        final int required = nextByte + len;
        if (required > bss.length) { growBytesTo (required); }
    }
    
    protected void growBytesTo (int n) {
        // At least doubles the buffer so repeated appends stay cheap overall; only the used prefix
        // is copied.
        final int newSize = Math.max (2 * bss.length, n);
        final byte[] newbss = new byte [newSize];
        System.arraycopy (bss, 0, newbss, 0, nextByte);
        bss = newbss;
    }
    
}
