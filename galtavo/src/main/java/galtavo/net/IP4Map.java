/*
 * Declares a map from IPv4 address ranges to values, with every lookup, insert and removal offered
 * for an int, an IP4, a Range4 or an IP4Range.
 */
package galtavo.net;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/** A map from IP4s to other values. */
public interface IP4Map<V> {
	
	boolean isEmpty();

	// integers:
	int rangeSize();

	/**
	 * A long can hold a count of up to 2^32 addresses, which an int cannot.
	 */
	long ipSize();

	void clear();

	// ips:
	V get(int ip);

	V get(IP4 obj);

	boolean contains(int ip);

	boolean contains(IP4 obj);

	boolean containsAll(Range4 addr);

	boolean containsAll(IP4Range range);

	// put:
	V put(int ip, V value);

	V put(IP4 obj, V value);

	V put(Range4 obj, V value);

	V put(IP4Range range, V value);

	// def:
	boolean def(int ip, V value);

	boolean def(IP4 obj, V value);

	boolean def(Range4 obj, V value);

	boolean def(IP4Range range, V value);

	// remove:
	V remove(int ip);

	V remove(IP4 obj);

	V remove(Range4 obj);

	V remove(IP4Range range);

	// supports
	Set<Range4> ranges();

	Collection<V> values();

	Set<Map.Entry<Range4, V>> entries();

}
