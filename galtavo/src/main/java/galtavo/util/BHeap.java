/*
 * Keeps a binary heap in a growable array, ordered by a Comparator. store[0, used) holds the
 * elements, and the children of i sit at 2i+1 and 2i+2. No element compares smaller than its
 * parent, so index 0 holds a smallest one. add appends and raises; remove drives a hole down and
 * refills it from the last slot. Elements are placed through move and leave through dispose,
 * protected hooks that subclasses can override.
 */
package galtavo.util;

import java.util.Comparator;
import java.util.Iterator;

public class BHeap<A> implements Iterable<A> {

    public static final int DEFAULT_INITIAL_CAPACITY = 16;
    
    protected final Comparator<? super A> cmp;
    
    /**
     * Slots at used and beyond are null after remove or clear, and the array only grows.
     */
    protected A[] store;
    
    protected int used;
	
    public BHeap(int initialCapacity, Comparator<? super A> cmp) {
        @SuppressWarnings("unchecked")
        A[] store = (A[]) new Object[initialCapacity];
        this.cmp = cmp;
        this.store = store;
        used = 0;
    }

    public BHeap(Comparator<A> cmp) {
        this(DEFAULT_INITIAL_CAPACITY, cmp);
    }
    
    public Comparator<? super A> comparator() {
        return cmp;
    }

    public boolean isEmpty() {
        return used == 0;
    }
    
    public int size() {
        return used;
    }
    
    public A first() {
        return get(0);
    }

    public A removeFirst() {
        return remove(0);
    }
    
    public A get(int i) {
        return store[i];
    }
    
    /**
     * The hole at i goes down to a leaf j along the smaller children. The last element then fills
     * j and only needs raising, since j has no children. For example, with used 5, remove(1) moves
     * the smaller of slots 3 and 4 up to 1. If j is 4 nothing is refilled; if j is 3, slot 4 moves
     * there and is raised.
     */
    public A remove(int i) {
        A a = store[i];
        int j = sinkHole(i);
        used--;
        if (j < used) {
            move(j, store[used]);
            raise(j);
        }
        store[used] = null;
        dispose(a);
        return a;
    }
    
    /**
     * Appends without restoring heap order, so call ehpAll after a run of these before using first
     * or remove.
     */
    public void fastAdd(A obj) {
        ensureCapacity(1);
        move(used++, obj);
    }
    
    public void add(A obj) {
        fastAdd(obj);
        raise(used-1);
    }

    public boolean hasHP() {
        for (int i = used-1; i > 0; i--) {
            if (cmp(store[parent(i)], store[i]) > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds heap order bottom up by sinking each node from the last parent back to the root. For
     * example, used 6 sinks 2, then 1, then 0.
     */
    public void ehpAll() {
        if (used > 1) {
            for (int i = parent(used-1); i >= 0; i--) {
                sink(i);
            }
        }
    }

    public void ehpFirst1() {
        sink(0);
    }

    public void ehpFirst2() {
        eph2(0);
    }

    // The 1st version of eph.
    public void eph1(int i) {
        // raise returns i only when the element did not move up, and only then may it need to
        // sink.
        if (i == raise(i)) {
            sink(i);
        }
    }

    // The 2nd version of eph.
    public void eph2(int i) {
        sinkHoleRaise(i);
    }

    public int sinkHoleRaise(int n) {
        A moved = store[n];
        int i = sinkHole(n);
        move(i, moved);
        return raise(i);
    }

    /**
     * The loop handles only nodes with two children; a lone left child at the end is compared once
     * after the loop. Ties favour the right child, and an equal element never moves down.
     */
    public int sink(int n) {
        int i = n;
        A moved = store[i];
        int l;
        do {
            l = left(i);
            int r = l+1;
            if (r >= used) {
                break;
            }
            int j = cmp(store[l], store[r]) < 0 ? l : r;
            if (cmp(moved, store[j]) <= 0) {
                break;
            }
            move(i, store[j]);
            i = j;
        } while (true);
        if (l < used && cmp(moved, store[l]) > 0) {
            move(i, store[l]);
            i = l;
        }
        move(i, moved);
        return i;
    }

    /**
     * Moves the smaller child up at each level without looking at store[n]. The hole ends at a
     * leaf, whose index is returned. That slot still holds a copy of the element moved up from it,
     * so the caller must overwrite it.
     */
    public int sinkHole(int n) {
        int i = n, l;
        while (true) {
            l = left(i);
            int r = l+1;
            if (r >= used) {
                if (l < used) {
                    move(i, store[l]);
                    i = l;
                }
                break;
            }
            int j = cmp(store[l], store[r]) < 0 ? l : r;
            move(i, store[j]);
            i = j;
        }
        return i;
    }

    public int raise(int n) {
        int i = n, j;
        A moved = store[i];
        while (i > 0) {
            j = parent(i);
            if (cmp(store[j], moved) <= 0) {
                break;
            }
            move(i, store[j]);
            i = j;
        }
        move(i, moved);
        return i;
    }

    @Override
    public Iterator<A> iterator() {
        return Iterators.array(store, used);
    }
    
    public void clear() {
        for (int i = 0; i < used; i++) {
            dispose(store[i]);
            store[i] = null;
        }
        used = 0;
    }

    protected static int parent(int i) {
        return (i-1) >>> 1;
    }
	
    protected static int left(int i) {
        return i+i+1;
    }

    protected int cmp(A a, A b) {
        return cmp.compare(a, b);
    }

    protected void move(int trg, A src) {
        store[trg] = src;
    }

    protected void dispose(A src) {
        
    }
	
    protected void ensureCapacity(int n) {
        if (used+n <= store.length) {
            return;
        }
        growBy(n);
    }
	
    /**
     * Doubles the array, or grows to exactly used + n if that is larger. With a capacity of 0 this
     * gives 1.
     */
    protected void growBy(int n) {
        int newSize = Math.max(2*store.length, used+n);
        @SuppressWarnings("unchecked")
        A[] newStore = (A[]) new Object[newSize];
        System.arraycopy(store, 0, newStore, 0, used);
        store = newStore;
    }
	
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BHeap[");
        String sep = "";
        for (int i = 0; i < used; i++) {
            sb.append(sep);
            sep = ", ";
            sb.append(store[i]);
        }
        sb.append("]");
        return sb.toString();
    }
}
