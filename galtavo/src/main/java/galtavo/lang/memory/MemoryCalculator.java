/*
 * Walks an object graph from a root by reflection and records one size for each distinct object,
 * by identity, in an IdentityHashMap. sizeOf returns the sum of those sizes. Objects are priced
 * with JavaMemoryUsage, and arrays by their spine alone, after which their elements are visited in
 * turn. A per-thread deque replaces recursion: only the outermost setSize on a thread runs the
 * loop, and nested calls only queue their object. Reflection failures propagate as exceptions to
 * the caller.
 */
package galtavo.lang.memory;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import galtavo.lang.ClassTrait;

public class MemoryCalculator {
	protected final MemoryCostModel mcm;
	protected final JavaMemoryUsage jmu;
	private final ThreadLocal<ArrayDeque<Object>> pending = new ThreadLocal<>();
	public MemoryCalculator(MemoryCostModel mcm) {
		this.mcm = mcm;
		this.jmu = new JavaMemoryUsage(mcm);
	}
	public long sizeOf(Object o) throws Exception {
		Map<Object, Long> map = sizeMap(o);
		return map.values().stream().mapToLong(Long::valueOf).sum();
	}
	public Map<Object, Long> sizeMap(Object o) throws Exception {
		Map<Object, Long> map = new IdentityHashMap<>();
		setSize(o, map);
		return map;
	}
	protected void setSize(Object obj, Map<Object, Long> map) throws Exception {
		if (obj == null || map.containsKey(obj)) { return; }
		// Placeholder before visiting, so a cycle back to obj stops at the containsKey check.
		map.put(obj, 0L);
		// Calls made from setObjectSize or setArraySize while the outer loop runs find this queue
		// and only push onto it, so deep or long chains do not deepen the call stack.
		ArrayDeque<Object> queue = pending.get();
		if (queue != null) { queue.push(obj); return; }
		queue = new ArrayDeque<>();
		pending.set(queue);
		try {
			queue.push(obj);
			while (!queue.isEmpty()) {
				Object next = queue.pop();
				if (next.getClass().isArray()) {
					setArraySize(next, map); }
				else {
					setObjectSize(next, map); }
			}
		} finally {
			// Removing the queue in finally lets the next top-level call on this thread start its
			// own loop, even after an exception.
			pending.remove();
		}
	}
	protected void setObjectSize(Object obj, Map<Object, Long> map) throws Exception {
		Class<?> klass = obj.getClass();
		List<Field> fields = ClassTrait.getFields(klass);
		long size = 0;
		for (int i = 0; i < fields.size(); ++i) {
			Field f = fields.get(i);
			f.setAccessible(true);
			// Static fields are skipped, so shared class state is never charged to an instance.
			if (Modifier.isStatic(f.getModifiers())) { continue; }
			Class<?> c = f.getType();
			if (c.isPrimitive()) { size += primitiveSize(c); }
			else {
				// Each reference field costs one reference slot here, and the object it points to
				// is queued and priced separately under its own key.
				size += (long) mcm.referenceField();
				setSize(f.get(obj), map);
			}
		}
		map.put(obj, jmu.object(size));
	}
	protected void setArraySize(Object obj, Map<Object, Long> map) throws Exception {
		int len = Array.getLength(obj);
		Class<?> klass = obj.getClass();
		// The spine is recorded before the elements are visited. Primitive arrays have no
		// children, so their spine is their whole cost.
		map.put(obj, arraySpineCost(klass, len));
		if (klass.getComponentType().isPrimitive()) { /*skip*/ }
		else {
			for (Object entry : (Object[])obj) {
				setSize(entry, map);
			}
		}
	}
	protected long primitiveSize(Class<?> klass) {
		switch (klass.getTypeName()) {
			case "byte": return mcm.byteField();
			case "short": return mcm.shortField();
			case "int": return mcm.intField();
			case "long": return mcm.longField();
			case "float": return mcm.floatField();
			case "double": return mcm.doubleField();
			case "boolean": return mcm.booleanField();
			case "char": return mcm.charField();
			// void is the only other primitive Class, and no field can have that type.
			default: return 0L;
		}
	}
	/**
	 * Matches on the type name, such as "int[]". Any other name, including "int[][]" and
	 * "String[]", is priced as a reference array.
	 */
	protected long arraySpineCost(Class<?> klass, int n) {
		switch (klass.getTypeName()) {
			case "byte[]": return jmu.byteArray(n);
			case "short[]": return jmu.shortArray(n);
			case "int[]": return jmu.intArray(n);
			case "long[]": return jmu.longArray(n);
			case "float[]": return jmu.floatArray(n);
			case "double[]": return jmu.doubleArray(n);
			case "boolean[]": return jmu.booleanArray(n);
			case "char[]": return jmu.charArray(n);
			default: return jmu.referenceArray(n);
		}
	}
}
