/*
 * Extends the string index into a map by keeping values in an array parallel to the buckets, with
 * each value at the bucket number the index returns for its key. The values array is created
 * together with the bucket table in bucketInit. After growing, rebucketEnd rebuilds it from the
 * old and new bucket pairs, so lookups stay aligned with keys.
 */
package galtavo.util;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class EncodedStringHashMap<V> extends EncodedStringHashIndex {
    
    /* Construction *************************************************************/
    
    public EncodedStringHashMap () {
        super();
    }
    
    public EncodedStringHashMap (int initialEntries) { 
        super (initialEntries); 
    }
    
    public EncodedStringHashMap (Charset cs, Hasher her) { 
        super (cs, her);
    }
    
    public EncodedStringHashMap (Charset cs, Hasher her, int initialEntries) { 
        super (cs, her, initialEntries);
    }
    
    public EncodedStringHashMap (
        Charset cs, Hasher her, int initialEntries, float loadFactor, int initialBytes
    ) {
        super (cs, her, initialEntries, loadFactor, initialBytes);
    }

    /* Instance *****************************************************************/
    
    protected V values [];
    
    @SuppressWarnings("unchecked") private V[] newValues (int n) {
        return (V[]) new Object[n];
    }
    
    @Override
    protected void bucketInit() {
        super.bucketInit();
        // Runs from the superclass constructor; since the values field has no initializer, this
        // assignment is not overwritten when subclass construction continues.
        values = newValues (buckets);
    }
    
    @Override
    protected void rebucketEnd (final int map [], final int n) {
        super.rebucketEnd (map, n);
        final V newValues []  = newValues (buckets);
        if (map != null) {
            // map holds n/2 pairs of (old bucket, new bucket), and each value moves to its key's
            // new bucket, e.g. pair (3, 17) copies values[3] to index 17.
            for (int i = 0; i < n; i += 2) { newValues [map [i + 1]] = values [map [i]]; }
        }
        values = newValues;
    }
    
    public boolean containsKey (Object key) { 
        return (key instanceof String) && containsKey ((String)key); 
    }
    
    public boolean containsKey (String  key) { 
        return (key != null) && containsKey (bytes (key)); 
    }
    
    public boolean containsKey (byte [] bs)  { return containsKey (bs, 0, bs.length); }
    
    public boolean containsKey (byte [] bs, int off, int len) { 
        // -1 is the index's EMPTY result for an absent key.
        return indexOf (bs, off, len) != -1; 
    }
    
    public V get (Object key)               { 
        return (key instanceof String) ? get ((String)key) : null;
    }
    
    public V get (String key)              { 
        return (key == null) ? null : get (bytes (key)); 
    }
    
    public V get (byte[] bs)      { return get (bs, 0, bs.length); }
    
    public V get (byte[] bs, int off, int len) {
        final int i = indexOf (bs, off, len);
        // A missing key and a key mapped to null both give null.
        return (i == -1) ? null : values[i];
    }
    
    public boolean put (String key,  V value) { return put (bytes (key), value); }
    
    public boolean put (byte[] key,  V value) { return put (key, 0, key.length, value); }
    
    public boolean put (byte[] key, int off, int len, V value) {
        final int s0 = size;
        // add grows the table before placing the key, so i and values already refer to the new
        // table here.
        final int i = add (key, off, len);
        values [i] = value;
        // True only when the key was new, since add leaves size unchanged for an existing key; the
        // value is replaced either way.
        return s0 != size;
    }
    
    /* Interface java.util.Map **************************************************/
    
    public V remove (Object key)                  { throw new UnsupportedOperationException(); }
    /**
     * Values are cleared first so the array keeps no references to old objects once the index
     * resets.
     */
    public void clear()                           { Arrays.fill (values, null); super.clear(); }
    public boolean containsValue (Object value)   { return false; }
    public Set<String>      keySet()      { return null; }
    public Collection<V>    values()      { return null; }
    public Set<Map.Entry<String,V>> entrySet() { return null; }
    
    /* DEV **********************************************************************/
    
    public String info () {
        // The memory estimate counts 16 bytes per bucket plus the allocated key buffer, e.g. 32
        // buckets and 256 bytes give 768.
        return "EncodedStringHashMap[buckets: " + buckets + " (1 pointer + 3 ints)"  +
                ", keys allocated: " + bss.length + 
                ", keys used: " + nextByte +
                ", approx memory: "+ (bss.length + buckets * 16) + 
            "]";
    }

}
