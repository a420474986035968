/*
 * Maps ranges of IP4 addresses to values, stored in a TreeMap ordered by each range's last
 * address. A lookup takes the ceiling entry for an address, which is the first range ending at or
 * after it, and then checks that this range really contains the address. This works only because
 * stored ranges never overlap: put and remove clear a span before writing, and def writes only
 * into gaps. The size field counts the covered addresses and is changed only by def0, remove and
 * clear, so every insertion must go through def0.
 */
package galtavo.net;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

//------------------------------------------------------------------------------

public class TreeIP4Map<V> extends IP4MapSkeleton<V> {
	
	/**
	 * Because ranges are disjoint, ordering by last address is also ordering by first address,
	 * which the walks in containsAll, remove and def depend on.
	 */
	protected final TreeMap<Range4, V> r2v = new TreeMap<Range4, V>(Range4.byLast);
	/**
	 * Sum of size() over all stored ranges; it must move with every change to r2v.
	 */
	protected long size;
	
	// Query state
		@Override
		public boolean isEmpty() { return r2v.isEmpty(); }
		@Override
		public int rangeSize() { return r2v.size(); }
		@Override
		public long ipSize() { return this.size; }
		@Override
		public void clear() {
			this.r2v.clear();
			this.size = 0;
		}

	// Map queries
		@Override
		public V get(int ip) {
			return get(ip(ip));
		}
		@Override
		public V get(final IP4 ip) {
			// An address past every range yields null. One falling in a gap yields the next range,
			// which contains then rejects.
			Map.Entry<Range4, V> next = this.r2v.ceilingEntry(ip);
			if (next == null) return null;
			Range4 rng = next.getKey();
			return rng.contains(ip) ? next.getValue() : null;
		}
		@Override
		public boolean contains(int ip) {
			return contains(ip(ip));
		}
		@Override
		public boolean contains(final IP4 ip) {
			Map.Entry<Range4, V> next = this.r2v.ceilingEntry(ip);
			return next != null && next.getKey().contains(ip);
		}
		@Override
		public boolean containsAll(final IP4Range rng) {
			// Succeeds only if the range holding first is followed by back-to-back ranges, with no
			// gap, up to one holding last; their values may differ. With [1,5] and [6,9] stored,
			// [3,8] is covered, but with [1,5] and [7,9] it fails because 5 + 1 != 7.
			int first = rng.firstIP();
			int last = rng.lastIP();
			Iterator<Range4> it = this.r2v.tailMap(new IP4(first)).keySet().iterator();
			if (!it.hasNext()) return false;
			Range4 curr = it.next();
			if (!curr.contains(first)) return false;
			while (!curr.contains(last)) {
				if (!it.hasNext()) return false;
				Range4 next = it.next();
				if (curr.lastIP() + 1 != next.firstIP()) return false;
				curr = next;
			}
			return true;
		}

	// Map modification
		@Override
		public V put(final IP4Range rng, V value) {
			// Clearing the span first keeps ranges disjoint and size correct; the returned value
			// is whatever remove reports for the old span.
			V result = remove(rng);
			def0(rng, value);
			return result;
		}
		@Override
		public V remove(final IP4Range rng) {
			// Drops each stored range overlapping rng, then puts back, with their old value, the
			// pieces sticking out left of the first one or right of the last one. This happens
			// after the loop, because writing to r2v while iterating its tail view would break the
			// iterator. With [10,20]→A, removing [15,17] drops 11 addresses, restores [10,14] and
			// [18,20] (8 addresses) and returns A.
			int first = rng.firstIP();
			int last = rng.lastIP();
			Iterator<Map.Entry<Range4, V>> it = this.r2v.tailMap(new IP4(first)).entrySet().iterator();
			Range4 rangeBefore = null;
			Range4 rangeAfter = null;
			V valueBefore = null;
			V valueAfter = null;
			V result = null;
			while (it.hasNext()) {
				Map.Entry<Range4, V> entry = it.next();
				Range4 cur = entry.getKey();
				// The first range starting after last ends the overlap, since later ranges start
				// even further on.
				if (IP4.lt(last, cur.firstIP())) break;
				if (IP4.lt(cur.firstIP(), first)) {
					rangeBefore = new IP4Range(cur.firstIP(), first - 1);
					valueBefore = entry.getValue();
				}
				if (IP4.lt(last, cur.lastIP())) {
					rangeAfter = new IP4Range(last + 1, cur.lastIP());
					valueAfter = entry.getValue();
				}
				// Keeps the first non-null value met, walking from the lowest overlapping range.
				if (result == null)
					result = entry.getValue();
				it.remove();
				this.size -= cur.size();
			}
			def0(rangeBefore, valueBefore);
			def0(rangeAfter, valueAfter);
			return result;
		}
		@Override
		public boolean def(IP4Range rng, V value) {
			// Writes value only into the parts of rng that no stored range covers, and tells
			// whether anything was written; an empty rng writes nothing. Gaps before covering
			// ranges are queued in pending and written once iteration is done. With [5,9] stored,
			// def [0,20] queues [0,4], moves first to 10 and then writes [10,20].
			if (rng.size() == 0) return false;
			int first = rng.firstIP();
			int last = rng.lastIP();
			final SortedMap<Range4, V> tail = this.r2v.tailMap(new IP4(first));
			Iterator<Map.Entry<Range4, V>> it = tail.entrySet().iterator();
			ArrayList<IP4Range> pending = null;
			while (it.hasNext()) {
				Map.Entry<Range4, V> entry = it.next();
				final Range4 cur = entry.getKey();
				final int cfirst = cur.firstIP();
				// This range reaches past last, so the walk ends here; if it also starts inside
				// rng, the last gap stops just before it.
				if (IP4.le(last, cur.lastIP())) {
					if (IP4.le(cfirst, last)) {
						// Returns before computing cfirst - 1, which would wrap below 0.
						if (cfirst == 0) return false;
						last = cfirst - 1;
					}
					break;
				}
				if (IP4.lt(first, cur.firstIP())) {
					if (pending == null) pending = new ArrayList<IP4Range>();
					pending.add(new IP4Range(first, cfirst - 1));
				}
				// The next gap can only start right after this covered range.
				first = cur.lastIP() + 1;
			}
			boolean modified = false;
			// first and last are unchanged only when no stored range touched rng, so it goes in as
			// one entry.
			if (first == rng.firstIP() && last == rng.lastIP()) {
				// full overwrite, avoid looping
				def0(rng, value);
				modified = true;
			} else {
				if (pending != null) {
					modified = true;
					for (final IP4Range part : pending)
						def0(part, value);
				}
				// The part left after the last covered range; if first is beyond last, nothing is
				// left.
				if (IP4.le(first, last)) {
					modified = true;
					def0(new IP4Range(first, last), value);
				}
			}
			return modified;
		}
		/**
		 * Inserts without any overlap check and adds to size, so callers must clear the span
		 * first. A null range is ignored so that remove can pass remainders that do not exist.
		 */
		protected void def0(Range4 rng, V value) {
			if (rng != null) {
				this.r2v.put(rng, value);
				this.size += rng.size();
			}
		}

	// Map views
		@Override
		public Set<Range4> ranges() {
			// Live views of r2v; changes made through them do not adjust size.
			return this.r2v.keySet();
		}
		@Override
		public Collection<V> values() {
			return this.r2v.values();
		}
		@Override
		public Set<Map.Entry<Range4, V>> entries() {
			return this.r2v.entrySet();
		}
		
	@Override
	public String toString() {
		return "TreeIP4Map[" + this.r2v + "]";
	}
	
	/**
	 * Wraps a raw int address so the int overloads can reuse the IP4 lookups.
	 */
	protected static IP4 ip(int ip) { return new IP4(ip); }
	
}

//------------------------------------------------------------------------------
