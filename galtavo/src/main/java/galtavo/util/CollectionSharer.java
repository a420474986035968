/*
 * Interns collections so that equal contents share one instance. Each method builds or receives a
 * collection and returns the equal one stored earlier, storing this one if none exists.
 */
package galtavo.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CollectionSharer<E, C extends Collection<E>> {
	protected final CollectionTypedFactory<E, C> cfact;
	protected final Map<C, C>                     shared;
	
	
	public CollectionSharer(CollectionTypedFactory<E, C> cfact) {
		this.cfact = cfact;
		shared     = new HashMap<>();
	}
	
	public static <E, C extends Collection<E>>
	CollectionSharer<E, C> from(CollectionTypedFactory<E, C> cfact) {
		return new CollectionSharer<E, C>(cfact);
	}
	
	public C interned(E e) {
		C c  = cfact.empty(1);
		c.add(e);
		return interned(c);
	}
	
	public C interned(C c1) {
		C c2 = shared.get(c1);
		if (c2 != null) return c2;
		
		// A returned collection is its own key in shared, so callers must not change it.
		shared.put(c1, c1);
		return  c1;
	}
	
	public C interned(C c1, E e) {
		// c1 is copied first, so a collection that may already be shared is never changed.
		C c2 = cfact.with(c1);
		c2.add(e);
		return interned(c2);
	}
	
	public C interned(C c1, C c2) {
		C c3 = cfact.with(c1);
		c3.addAll(c2);
		return interned(c3);
	}
}
