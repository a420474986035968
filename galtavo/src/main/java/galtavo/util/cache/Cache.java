/*
 * Map that also carries a readable and adjustable maximum size.
 */
package galtavo.util.cache;

import java.util.Map;

public interface Cache<K, V> extends Map<K, V> {
	int getMaxSize();

	void setMaxSize(int maxSize);
}
