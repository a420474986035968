/*
 * Maps key sequences (paths) to values by storing every path prefix as a node in one HashMap, a
 * node being identified by its parent node and its last key, so a lookup walks the path one key at
 * a time. put creates missing prefix nodes through ensure; remove clears the value, then deletes
 * nodes bottom-up while they have neither a value nor child references. size counts valued nodes
 * and trieSize counts all nodes. getL and getLPV answer with the longest valued prefix of the path
 * rather than an exact match.
 */
package galtavo.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import galtavo.lang.Function1;
import galtavo.lang.ObjectTrait;
import galtavo.lang.Predicate1;

public class MappedTrie<K,V> {

  /**
   * Marks a node without a value, so null can be stored as a real value; hasValue compares against
   * it by identity.
   */
  protected static final Object UNDEFINED = new Object();

  public static final int INITIAL_CAPACITY = 16;
  public static final float LOAD_FACTOR = 0.75f;

  /**
   * Each node is mapped to itself so that a throwaway probe Node(parent,key) retrieves the stored
   * instance; node equality compares parents by identity, so every parent used in a probe must be
   * such a stored instance.
   */
  protected final HashMap<Node<K>,Node<K>> trie;
  protected int size;

  public MappedTrie(){
    this(INITIAL_CAPACITY,LOAD_FACTOR);
  }

  public MappedTrie(int capacity){
    this(capacity,LOAD_FACTOR);
  }

  public MappedTrie(int capacity,float load){
    trie = new HashMap<Node<K>,Node<K>>(capacity,load);
    size = 0;
  }

  public boolean isEmpty(){
    return size == 0;
  }

  public int size(){
    return size;
  }

  public int trieSize(){
    return trie.size();
  }

  public boolean containsKey(Iterable<K> path){
    Node<K> node = findJust(path);
    return node != null;
  }

  public boolean containsValue(Object value){
    for(Node<K> node : trie.keySet()){
      if(node.hasValue(value)){
        return true;
      }
    }
    return false;
  }

  public V get(Iterable<K> path){
    Node<K> node = findJust(path);
    return node == null ? null : node.value();
  }

  public V getL(Iterable<K> path){
    Node<K> node = findLongest(path);
    return node == null ? null : node.value();
  }

  public Map.Entry<List<K>,V> getLPV(Iterable<K> path){
    Node<K> node = findLongest(path);
    return node == null ? null : node.entry();
  }

  public V put(Iterable<K> path,V value){
    Node<K> node = ensure(path);
    // An empty path makes ensure return null, so put throws; findJust also returns null for it, so
    // get, containsKey and remove treat an empty path as absent.
    if(node == null) unsupportedEmptyKeys();
    V previous;
    if(node.hasValue()){
      previous = node.value();
    }else{
      previous = null;
      ++size;
    }
    node.value(value);
    return previous;
  }

  public V remove(Iterable<K> path){
    Node<K> node = findJust(path);
    if(node != null && node.hasValue()){
      V value = node.value();
      node.remove();
      --size;
      // Prune upward: an unused node is dropped, then its parent loses one child reference and is
      // checked in turn. E.g. removing [a,b] when [a] has no value and no other child deletes both
      // nodes.
      while(true){
        if(node.inUse()) break;
        trie.remove(node);
        if((node = node.parent()) == null) break;
        node.unref();
      }
      return value;
    }else{
      return null;
    }
  }

  public void clear(){
    trie.clear();
    size = 0;
  }

  /**
   * Only valued nodes are reported and prefix-only nodes are filtered out; the order follows the
   * HashMap.
   */
  public Iterator<Map.Entry<List<K>,V>> entryIterator(){
    return Iterators.map(
      Node.<K,V>entrySA(),
      Iterators.filter(
        Node.<K>hasValueSA(),
        trie.values().iterator()));
  }

  public Iterator<List<K>> keyIterator(){
    return Iterators.map(
      Node.<K>listPathSA(),
      Iterators.filter(
        Node.<K>hasValueSA(),
        trie.values().iterator()));
  }

  public Iterator<V> valueIterator(){
    return Iterators.map(
      Node.<V>valueSA(),
      Iterators.filter(
        Node.<K>hasValueSA(),
        trie.values().iterator()));
  }

  /**
   * The first missing prefix ends the search; a path that exists only as a prefix of longer paths
   * also yields null through valued.
   */
  protected Node<K> findJust(Iterable<K> path){
    Node<K> node = null;
    for(K key : path){
      Node<K> cand = new Node<K>(node,key);
      node = trie.get(cand);
      if(node == null) return null;
    }
    return Node.valued(node);
  }

  /**
   * Remembers the deepest valued node seen. E.g. with values at [a] and [a,b,c], path [a,b,x]
   * finds a, then the value-less b, misses x and returns the [a] node; [a,b,c,d] returns the
   * [a,b,c] node.
   */
  protected Node<K> findLongest(Iterable<K> path){
    Node<K> node = null;
    Node<K> longest = null;
    for(K key : path){
      node = trie.get(new Node<K>(node,key));
      if(node == null){
        break;
      }
      if(node.hasValue()){
        longest = node;
      }
    }
    return longest;
  }

  /**
   * The first phase follows existing nodes; at the first missing key the new node is stored and
   * stored() counts it in its parent's refs. From then on no deeper node can exist, so the second
   * phase appends the remaining keys directly, bumping each parent's refs first. Returns the last
   * node, or null for an empty path.
   */
  protected Node<K> ensure(Iterable<K> path){
    Node<K> node = null;
    Iterator<K> it = path.iterator();
    while(it.hasNext()){
      node = new Node<K>(node,it.next());
      Node<K> curr = trie.get(node);
      if(curr == null){
        node.stored();
        trie.put(node,node);
        break;
      }else{
        node = curr;
      }
    }
    while(it.hasNext()){
      node.ref();
      node = new Node<K>(node,it.next());
      trie.put(node,node);
    }
    return node;
  }

  protected void unsupportedEmptyKeys(){
    throw new IllegalArgumentException("Empty keys are not supported");
  }

  protected static class Node<K> {

    protected final Node<K> parent;
    protected final K key;
    protected final int depth;
    protected final int hc;
    protected Object value;
    protected int refs;

    public Node(Node<K> parent,K key){
      this.parent = parent;
      this.key = key;
      // Depth equals the path length, 1 for a first key; path() sizes its array with it.
      this.depth = parent == null ? 1 : parent.depth+1;
      this.hc = Hasher.Do.newInstance().add(parent).add(key).hash32();
      this.value = UNDEFINED;
      this.refs = 0;
    }

    public boolean inUse(){
      return refs != 0 || hasValue();
    }

    public void ref(){
      ++refs;
    }

    public void unref(){
      --refs;
    }

    /**
     * Called only when a node first enters the trie, so the parent's refs counts each child once.
     */
    public void stored(){
      if(parent != null) parent.ref();
    }

    public Node<K> parent(){
      return parent;
    }

    public K key(){
      return key;
    }

    public boolean hasValue(){
      return value != UNDEFINED;
    }

    public boolean hasValue(Object v){
      return ObjectTrait.equals(value,v);
    }

    public static <K> Predicate1<Node<K>> hasValueSA(){
      return new Predicate1.Skeleton<Node<K>>(){
        public boolean accepts(Node<K> node){
          return node.hasValue();
        }
      };
    }

    public static <K> Node<K> valued(Node<K> node){
      return node == null ? null : node.valued();
    }

    public Node<K> valued(){
      return hasValue() ? this : null;
    }

    @SuppressWarnings("unchecked")
    public <V> V value(){
      return (V)value;
    }

    public void value(Object value){
      this.value = value;
    }

    public static <V> Function1<Node<?>,V> valueSA(){
      return new Function1<Node<?>,V>(){
        public V eval(Node<?> node){
          return node.value();
        }
      };
    }

    @SuppressWarnings("unchecked")
    public K[] path(){
      K[] path = (K[])new Object[depth];
      Node<K> node = this;
      // Fills the array from the end by walking parent links; a depth-3 node writes indexes 2, 1,
      // 0.
      for(int i = depth-1;i >= 0;--i){
        path[i] = node.key;
        node = node.parent();
      }
      return path;
    }

    public List<K> listPath(){
      return Arrays.asList(path());
    }

    public static <K> Function1<Node<K>,List<K>> listPathSA(){
      return new Function1<Node<K>,List<K>>(){
        public List<K> eval(Node<K> node){
          return node.listPath();
        }
      };
    }

    public <V> Map.Entry<List<K>,V> entry(){
      K[] path = path();
      return new MapEntry<List<K>,V>(listPath(),value());
    }

    public static <K,V> Function1<Node<K>,Map.Entry<List<K>,V>> entrySA(){
      return new Function1<Node<K>,Map.Entry<List<K>,V>>(){
        public Map.Entry<List<K>,V> eval(Node<K> node){
          return node.entry();
        }
      };
    }

    public void remove(){
      value = UNDEFINED;
    }

    @Override
    public int hashCode(){
      return hc;
    }

    @Override
    public boolean equals(Object other){
      return other instanceof Node && equals((Node)other);
    }

    public boolean equals(Node other){
      // Parents compare by identity, which matches because the trie keeps one stored instance per
      // prefix.
      return other != null
        && parent == other.parent
        && ObjectTrait.equals(key,other.key);
    }

    @Override
    public String toString(){
      return "MappedTrie["
        +"parent: "+parent
        +", key: "+key
        +", depth: "+depth
        +", hash: "+hc
        +", value: "+value
        +", refs: "+refs
        +"]";
    }

  } /* protected class Node */

} /* class MappedTrie */
