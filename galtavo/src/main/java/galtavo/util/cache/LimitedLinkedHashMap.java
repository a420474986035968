package galtavo.util.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Access-ordered LinkedHashMap that drops its least recently used entries past maxSize.
 */
public class LimitedLinkedHashMap<K, V> extends LinkedHashMap<K, V> {
	protected int maxSize;

	public LimitedLinkedHashMap(int maxSize, float loadFactor) {
		super(16, loadFactor, true);
		this.maxSize = maxSize;
	}

	public int getMaxSize() {return maxSize;}

	/**
	 * A smaller size drops the least recently used entries at once.
	 */
	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
		for (Iterator<K> it = keySet().iterator(); size() > maxSize && it.hasNext(); ) {
			it.next();
			it.remove();
		}
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > maxSize;
	}
}
