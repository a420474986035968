/*
 * Collects non-empty ropes in a growable array and joins them into a balanced tree, which keeps
 * depth logarithmic in the number of pieces. toRope builds the tree without touching the array, so
 * appending can continue afterwards. withdraw builds it by overwriting the array slots, then
 * clears the builder.
 */
package galtavo.text;

import java.util.Arrays;

public class RopeBuilder {

    protected Rope[] rs;

    protected int used;

    public RopeBuilder() {
        this(DEFAULT_INITIAL_LENGTH);
    }

    public RopeBuilder(int initialSize) {
        this.rs = new Rope[initialSize];
        this.used = 0;
    }

    public RopeBuilder clear() {
        Arrays.fill(rs, 0, used, null);
        used = 0;
        return this;
    }

    /**
     * Empty strings are skipped, so they never become leaves.
     */
    public RopeBuilder append(String str) {
        if (0 < str.length()) {
            append0(Rope.of(str));
        }
        return this;
    }

    public RopeBuilder append(Rope rope) {
        if (0 < rope.length()) {
            append0(rope);
        }
        return this;
    }

    public Rope toRope() {
        return balanced(rs, 0, used);
    }

    /**
     * The array is overwritten during balancing, so clear must follow.
     */
    public Rope withdraw() {
        Rope all = balancedInPlace(rs, 0, used);
        clear();
        return all;
    }

    @Override
    public String toString() {
        if (used <= 1) {
            return used == 0 ? "" : rs[0].toString();
        }
        else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < used; i++) {
                rs[i].appendTo(sb);
            }
            return sb.toString();
        }
    }

    protected void append0(Rope rope) {
        ensure();
        rs[used++] = rope;
    }

    protected void ensure() {
        if (rs.length <= used) {
            grow();
        }
    }

    protected void grow() {
        // Doubles the capacity, copying only the used slots.
        Rope[] newrs = new Rope[2 * rs.length];
        System.arraycopy(rs, 0, newrs, 0, used);
        rs = newrs;
    }

    public static Rope balanced(Rope[] rs) {
        return balanced(rs, 0, rs.length);
    }

    public static Rope balanced(Rope[] rs, int off, int len) {
        return len <= 0 ? Rope.EMPTY : recbal(rs, off, off + len);
    }

    /**
     * Splits at the midpoint. For example, five pieces split into [0, 2) and [2, 5), which keeps
     * the tree depth near log2 of the count.
     */
    protected static Rope recbal(Rope[] rs, int init, int end) {
        if (init + 1 == end) {
            return rs[init];
        }
        else {
            int mid = (init + end) / 2;
            return Rope.of(recbal(rs, init, mid), recbal(rs, mid, end));
        }
    }

    public static Rope balancedInPlace(Rope[] rs) {
        return balancedInPlace(rs, 0, rs.length);
    }

    public static Rope balancedInPlace(Rope[] rs, int off, int len) {
        return len <= 0 ? Rope.EMPTY : destbal(rs, off, len);
    }

    /**
     * Pairs neighbours level by level into the front of the range, carrying an odd last element up
     * unchanged. For example, with a b c d e: the first pass gives ab cd e, the second abcd e, the
     * third abcde.
     */
    protected static Rope destbal(Rope[] rs, int off, int len) {
        for (int n = len, i; 1 < n; n = i) {
            for (i = 0; i < n/2; i++) {
                rs[off+i] = Rope.of(rs[off+2*i], rs[off+2*i+1]);
            }
            if ((n & 1) != 0) { // odd size, shift elt
                rs[off+i] = rs[off+2*i];
                i++;
            }
        }
        return rs[off];
    }

    protected static final int DEFAULT_INITIAL_LENGTH = 16;
}
