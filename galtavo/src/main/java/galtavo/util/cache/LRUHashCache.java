/*
 * Map backed by a LimitedLinkedHashMap built from the given maximum size and load factor.
 * getMaxSize and setMaxSize forward to that inner map.
 */
package galtavo.util.cache;

import galtavo.util.ProxyMap;

public class LRUHashCache<K, V>
		extends ProxyMap<K, V, LimitedLinkedHashMap<K, V>>
		implements Cache<K, V> {
	public LRUHashCache(int maxSize) {
		this(maxSize, DEFAULT_LOAD_FACTOR);
	}

	public LRUHashCache(int maxSize, float loadFactor) {
		super(new LimitedLinkedHashMap<>(maxSize, loadFactor));
	}

	@Override
	public int getMaxSize() {return map.getMaxSize();}

	@Override
	public void setMaxSize(int maxSize) {map.setMaxSize(maxSize);}

	public static final float DEFAULT_LOAD_FACTOR = 0.75f;
}
