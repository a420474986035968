/*
 * Map whose changes can be rolled back scope by scope: in() opens a scope, and out() or
 * clearScope() undo the changes made since. Each value sits in a Scoped holder tagged with the
 * scope in which it was last written. The first write or removal of a key in a scope pushes a Dump
 * onto the dumps stack, holding the earlier value or the CREATED marker. scope2dump records where
 * each scope's dumps begin, so undoing replays that scope's dumps newest first. Each out() needs a
 * matching in(), and clearAll() drops every scope at once.
 */
package galtavo.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** A map designed to store context. */
public class DumpingScopedMap<K,                   V>
             extends          AbstractMap<K, V>
             implements                   ScopedMap<K, V> {
  /* params */
  public static final int DEFAULT_INITIAL_CAPACITY = 16,
                          DEFAULT_INITIAL_SCOPES   = 16;
  
  /* store */
  protected final Map<K,                                                                 Scoped<V>> store;
            /**
             * Stack of undo records; slots below nextDump are in use and the others are null.
             */
            protected Dump<K,                                                                    V>[] dumps;
                    /**
                     * scope2dump[i] holds the height of the dump stack when the (i+1)th open scope
                     * began, which is where that scope's dumps start.
                     */
                    protected int[] scope2dump;
  
  /**
   * nextScope counts open scopes and is also the tag given to values written now; nextDump is the
   * height of the dump stack.
   */
  protected int      nextDump,  nextScope;
    
  
  /* ctors */
  public DumpingScopedMap() { this(MapFactory.HASH_MAP); }
  
  public DumpingScopedMap(MapFactory fact) { this(fact, DEFAULT_INITIAL_CAPACITY); }
  
  public DumpingScopedMap(int initialCapacity) { this(MapFactory.HASH_MAP, initialCapacity); }
  
  public DumpingScopedMap(MapFactory fact, int initialCapacity) {
    /* map */
    store      = fact.empty(initialCapacity);
    /* scoping */
    dumps      = newDumps(initialCapacity);
    // The scope array starts at a fixed size whatever initialCapacity is, and grows by doubling.
    scope2dump = new int[DEFAULT_INITIAL_SCOPES];
    
    nextScope  = 0;
    nextDump   = 0;
  }
  
  
  /* scope iface */
  public ScopedMap<K, V> in() {
    addScope(nextDump);
    return this;
  }
  
  public ScopedMap<K, V> out() {
    clearScope();
    // Needs a matching in().
    nextScope--;
    return this;
  }
  
  public ScopedMap<K, V> clearScope() {
    // At top level there is no recorded start, so the whole stack is undone. Example: put(x,1),
    // in(), put(x,2), put(y,3) stacks created(x), x=1, created(y); here init is 1, so y is removed
    // and x goes back to 1.
    int init = nextScope == 0? 0 : scope2dump[nextScope-1],
        end  = nextDump;
    
    for (int i = end-1; init <= i; i--) {
      // Restored values get a tag no scope has, so their next change in this scope is logged.
      dumps[i].restore(-1, store); /* restore substituted/ deleted variables' values */
      dumps[i] = null; /* let GC act */
    }
    
    nextDump = init;
    return this;
  }
  
  public ScopedMap<K, V> clearAll() {
    store.clear();
    // Slots at or above nextDump are already null, so only the used part needs clearing.
    Arrays.fill(  dumps, 0, nextDump,   null);
    
    nextDump  = nextScope = 0;
    return this;
  }
  
  /* delegate */
  @Override public void clear() { clearAll(); }
  
  @Override public boolean isEmpty() { return store.isEmpty(); }
  @Override public int   size() { return store.size(); }
  
  @Override public V get(Object key) {
    Scoped<V> sv = store.get(key);
    return sv == null? null : sv.value;
  }
  
  @Override public boolean containsKey(Object key) { return store.containsKey(key); }
  @Override public boolean containsValue(Object value) {
    for (Scoped sv: store.values()) if (Objects.equals(value, sv.value)) return true;
    return false;
  }
  
  @Override public V put(K key, V value) {
    Dump<K, V> dump = null;
    
    Scoped<V> sv = store.get(key);
    V     old; /* may be null */
    
    if (sv == null) {
      old = null;
      // Every insertion of an absent key is logged, whatever its scope, because undoing it means
      // removing the key.
      dump = Dump.created(key); /* removes the variable */
      store.put(key, new Scoped<V>(nextScope, value));
    } else {
      old = sv.value;
      // Only the first overwrite in the current scope saves the old value; undo must return to the
      // value from before the scope, not an intermediate one.
      if (sv.scope != nextScope) {
        dump = sv.dump(key);
        sv.scope = nextScope;
      }
      sv.value = value;
    }
    if (dump != null) addDump(dump);
    return old;
  }
  
  @Override public V remove(Object key) {
    Dump<K, V> dump = null;
    
    Scoped<V> sv = store.remove(key);
    // A key written in this scope already has a dump (created or its earlier value), so removing
    // it needs none; a key from an outer scope saves its value for restoring.
    if (sv != null && sv.scope != nextScope) addDump(sv.dump((K) key));
    return sv == null? null : sv.value;
  }
  
  @Override public Set<Entry<K, V>> entrySet() { return new EntrySet(); }
  
  /** Built on entrySet(), so removing through the view is logged as remove(key) is. */
  @Override public Set<K> keySet() { return super.keySet(); }
  
  
  
  /* helpers */
  /* dumps extension */
  protected void addDump(Dump<K, V> dump) {
    if (dumps.length <= nextDump)  growDumps();
    dumps[nextDump++] = dump;
  }
  
  protected void growDumps() {
    int              newSize  = 2 * dumps.length; /* must be > 0 */
    Dump<K, V>[] newDumps = newDumps(newSize);
    System.arraycopy(dumps, 0, newDumps, 0, dumps.length);
    dumps = newDumps;
  }
  
  /**
   * Generic arrays can't be created directly, so a raw Dump array is returned unchecked.
   */
  protected static <K, V> Dump<K, V>[] newDumps(int n) { return new Dump[n]; }
  
  /* scopes extension */
  protected void addScope(int off) {
    if (scope2dump.length <= nextScope) growScopes();
    scope2dump[nextScope++] = off;
  }
  
  protected void growScopes() {
    int   newSize  = 2 * scope2dump.length; /* must be > 0 */
    int[] news2d   = new int[newSize];
    System.arraycopy(scope2dump, 0, news2d, 0, scope2dump.length);
    scope2dump     = news2d;
  }
  
  /* implementations */
  public class EntrySet extends AbstractSet<Entry<K, V>>  {
    @Override public boolean isEmpty() { return DumpingScopedMap.this.isEmpty(); }
    @Override public int size() { return DumpingScopedMap.this.size(); }
    
    @Override public void clear() { DumpingScopedMap.this.clear(); }
    
    @Override public boolean contains(Object o) {
      if (!(o instanceof Entry)) return false;
      
      Entry e = (Entry)o;
      V value = DumpingScopedMap.this.get(e.getKey());
      return Objects.equals(e.getValue(), value);
    }
    
    @Override public boolean add(Entry<K, V> e) {
      throw new UnsupportedOperationException("Cannot add values to Map.entrySet");
    }
    
    @Override public boolean remove(Object o) {
      if (!(o instanceof Entry)) return false;
      
      Entry e = (Entry)o;
      V value = DumpingScopedMap.this.get(e.getKey());
      
      if (!Objects.equals(e.getValue(), value)) return false;
      
      DumpingScopedMap.this.remove(e.getKey());
      return true;
    }
    
    @Override public Iterator<Entry<K, V>> iterator() {
      // Each backing entry is turned into an immutable pair, so setValue through the view is
      // unsupported and writes go only through put.
      return new Iterators.Map<Entry<K, Scoped<V>>, Entry<K, V>>(
                                                                    e ->             new AbstractMap.SimpleImmutableEntry<K, V>(
                                                                                              e.getKey(),
                                                                                              e.getValue().value),
                                                                    DumpingScopedMap.this.store.entrySet().iterator()) {
        protected Entry<K, Scoped<V>> last;
        // Keeps the backing entry so that remove() can read the scope tag and value of the element
        // just returned.
        @Override public Entry<K, V> next() { last = it.next(); return fun.eval(last); }
        // Logged as remove(key) logs it, so leaving the scope restores the key.
        @Override public void remove() {
          it.remove();
          if (last.getValue().scope != nextScope) addDump(last.getValue().dump(last.getKey()));
        }
      };
    }
  }
  
  /* internal structures */
  protected static class Scoped<V> {
    /**
     * Scope in which the value was last written, or -1 after a restore.
     */
    public int scope;
    public V value;
    
    public Scoped(int scope, V value) {
      this.scope = scope;
      this.value = value;
    }
    
    public void set(int scope, V  value) {
      this.scope = scope;
      this.value = value;
    }
    
    public <K> Dump<K, V> dump(K  key) {
      // Captures the value as it is now, so it must be called before the holder is overwritten, as
      // put does.
      return Dump.modified(key, this);
    }
  }
  /* marks a dump of a key that did not exist before */
  static protected final Object CREATED = new Object();
  
  static protected class Dump<   K, V> {
    protected final K      key;
    /**
     * Holds either the earlier value or the CREATED marker, which is why its type is Object and
     * not V.
     */
    protected final Object value;
    
    public Dump(K key, Object value) {
      this.key   = key;
      this.value = value;
    }
    
    public static <K, V> Dump<K, V>  modified(K key, Scoped<V> sv) {
      return new Dump<K, V>(key, sv.value);
    }
    
    public static <K, V> Dump<K, V>     created(K key) {
      return new Dump<K, V>(key, CREATED);
    }
    
    public void restore(int scope, Map<K, Scoped<V>> scoped) {
      // The identity check means no stored value, even one equal by equals, is mistaken for the
      // marker.
      if (value == CREATED) {
        scoped.remove(key); /* not defined outside this dump */
      } else {
        Scoped<V> sv = scoped.get(key);
        // The key may have been removed later in the scope; in that case it is put back with the
        // saved value.
        if (sv != null) sv.set(scope, (V)value);
        else           scoped.put(key , new Scoped<V>(scope, (V)value));
      }
    }
  }
}
