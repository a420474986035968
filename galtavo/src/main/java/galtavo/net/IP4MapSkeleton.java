/*
 * Implements the convenience overloads of IP4Map by funneling them to the int and IP4Range forms,
 * so a subclass supplies the range-based core and the rest follows from it.
 */
package galtavo.net;

public abstract class IP4MapSkeleton<V> implements IP4Map<V> {

	@Override
	public boolean isEmpty() {
		return rangeSize() == 0;
	}

	@Override
	public V get(IP4 obj) {
		return get(obj.getIP());
	}

	@Override
	public boolean contains(IP4 obj) {
		return contains(obj.getIP());
	}

	@Override
	public boolean containsAll(Range4 addr) {
		return containsAll(addr.asRange());
	}

	@Override
	public V put(int ip, V value) {
		// A single address becomes the one-address range [ip, ip]; def and remove do the same.
		return put(new IP4Range(ip, ip), value);
	}

	@Override
	public V put(IP4 obj, V value) {
		// A null obj throws NullPointerException here, as it does in every IP4 or Range4 overload.
		return put(obj.getIP(), value);
	}

	@Override
	public V put(Range4 obj, V value) {
		return put(obj.asRange(), value);
	}

	@Override
	public boolean def(int ip, V value) {
		return def(new IP4Range(ip, ip), value);
	}

	@Override
	public boolean def(IP4 obj, V value) {
		return def(obj.getIP(), value);
	}

	@Override
	public boolean def(Range4 obj, V value) {
		return def(obj.asRange(), value);
	}

	@Override
	public V remove(int ip) {
		return remove(new IP4Range(ip, ip));
	}

	@Override
	public V remove(IP4 obj) {
		return remove(obj.getIP());
	}

	@Override
	public V remove(Range4 obj) {
		return remove(obj.asRange());
	}

}
