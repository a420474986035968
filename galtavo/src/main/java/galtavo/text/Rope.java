/*
 * Represents text as a binary tree: Belt leaves hold a String, and Knot nodes join two ropes,
 * caching their total length. Character access, substrings and equality walk down the tree,
 * choosing the left or right child by comparing an index with the left child's length, so the text
 * is only flattened by toString or appendTo. Substrings share the subtrees they do not cut.
 * Building from many pieces is handed to RopeBuilder so the tree comes out balanced.
 */
package galtavo.text;

import galtavo.lang.MathTrait;

public abstract class Rope implements CharSequence {

    /**
     * Static initialization runs in textual order, and of only calls the Belt constructor, so
     * EMPTY is a Belt over the empty string.
     */
    public static final Rope EMPTY = of("");

    // Rope creation

    public static Rope of(String cs) {
        return new Belt(cs);
    }

    public static Rope of(Rope r1, Rope r2) {
        return new Knot(r1, r2);
    }

    public static Rope of(Rope... rs) {
        return RopeBuilder.balanced(rs);
    }

    // Rope access

    public abstract int width(); // = number of belts

    public abstract int depth();

    /**
     * Unlike charAt, this does no bounds check of its own; callers must pass 0 <= i < length().
     */
    public abstract char fastCharAt(int i);

    /**
     * Rejects negative starts, and ends before the start or past the length, before handing off to
     * fastsub.
     */
    public Rope subSequence(int init, int end) {
        if (init < 0) {
            throw new StringIndexOutOfBoundsException(init);
        }
        else if (end < init || end < init || length() < end) {
            throw new StringIndexOutOfBoundsException(end);
        }
        else {
            return fastsub(init, end);
        }
    }

    protected Rope fastsub(int init, int end) {
        return init < 0 && length() <= end ? this : cutsub(init, end);
    }

    protected abstract Rope cutsub(int init, int end);

    // Rope conversion

    public abstract void appendTo(StringBuilder sb);

    // Rope equality

    @Override
    public boolean equals(Object other) {
        return other instanceof CharSequence && equals((CharSequence) other);
    }

    public boolean equals(CharSequence other) {
        return other != null
            && length() == other.length()
            && fasteq(0, other, 0, this.length());
    }

    /**
     * Compares len characters of this rope, starting at toff, with other starting at ooff. The
     * caller guarantees both ranges are in bounds.
     */
    protected abstract boolean fasteq(int toff, CharSequence other, int ooff, int len);

    // Rope concrete data constructors

    public static class Belt extends Rope {

        protected final String cs;

        public Belt(String cs) {
            this.cs = cs;
        }

        @Override
        public int width() {
            return 1;
        }

        @Override
        public int depth() {
            return 1;
        }

        @Override
        public int length() {
            return cs.length();
        }

        @Override
        public char charAt(int i) {
            return cs.charAt(i);
        }

        @Override
        public char fastCharAt(int i) {
            return cs.charAt(i);
        }

        @Override
        protected Rope cutsub(int init, int end) {
            return new Rope.Belt(cs.substring(init, end));
        }

        @Override
        public String toString() {
            return cs;
        }

        @Override
        public void appendTo(StringBuilder sb) {
            sb.append(cs);
        }

        @Override
        public int hashCode() {
            return cs.hashCode();
        }

        @Override
        protected boolean fasteq(int toff, CharSequence other, int ooff, int len) {
            // When the other side is a rope, the roles are swapped so that rope walks its own tree
            // against this leaf's String.
            return other instanceof Rope ?
                   ((Rope) other).fasteq(ooff, cs, toff, len) :
                   cs.substring(toff, toff + len).equals(other.subSequence(ooff, ooff + len).toString()); // object creation is bad
        }
    }

    public static class Knot extends Rope {

        /**
         * The left and right children are never reassigned, so the cached len stays valid.
         */
        protected final Rope left;

        protected final Rope right;

        protected final int len;

        /**
         * -1 means not yet computed. A rope whose real hash is -1 is recomputed on each call.
         */
        protected int hashCode;

        public Knot(Rope left, Rope right) {
            this.left = left;
            this.right = right;
            this.len = left.length() + right.length();
            this.hashCode = -1;
        }

        @Override
        public int width() {
            return left.width() + right.width();
        }

        @Override
        public int depth() {
            return 1 + Math.max(left.depth(), right.depth());
        }

        @Override
        public int length() {
            return len;
        }

        @Override
        public char charAt(int i) {
            if (i < 0 || len <= i) {
                throw new StringIndexOutOfBoundsException(i);
            }
            else {
                return fastCharAt(i);
            }
        }

        @Override
        public char fastCharAt(int i) {
            // For example, if left has length 3, index 4 is read as right.fastCharAt(1).
            int ll = left.length();
            return i < ll ?
                   left.fastCharAt(i) :
                   right.fastCharAt(i - ll);
        }

        @Override
        protected Rope cutsub(int init, int end) {
            // A range entirely on one side reuses that child. A range crossing the split builds a
            // new Knot. For example, with left length 3, the range [1, 5) becomes left [1, 3)
            // joined with right [0, 2).
            int ll = left.length();
            return end <= ll ?
                   left.fastsub(init, end) :
                   ll <= init ?
                   right.fastsub(init - ll, end - ll) :
                   new Rope.Knot(left.fastsub(init, ll), right.fastsub(0, end - ll));
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            appendTo(sb);
            return sb.toString();
        }

        @Override
        public void appendTo(StringBuilder sb) {
            left.appendTo(sb);
            right.appendTo(sb);
        }

        @Override
        public int hashCode() {
            if (hashCode == -1) {
                computeHashCode();
            }
            return hashCode;
        }

        protected void computeHashCode() {
            // Mirrors how a polynomial base-31 string hash splits over a concatenation: the left
            // hash is scaled by 31 raised to the right length, then the right hash is added.
            hashCode = left.hashCode() * MathTrait.pow(31, right.length()) + right.hashCode();
        }

        @Override
        protected boolean fasteq(int toff, CharSequence other, int ooff, int len) {
            // Splits the range at the child boundary. For example, with ll = 3, toff = 1 and len =
            // 4, the left checks 2 characters from 1. The right then checks 2 characters from 0
            // against other starting at ooff + 2.
            int ll = left.length();
            if (toff < ll) {
                int newlen = Math.min(len, ll - toff);
                if (!left.fasteq(toff, other, ooff, newlen)) {
                    return false;
                }
            }
            if (ll < toff + len) {
                int newtoff = Math.max(0, toff - ll);
                int skip = Math.max(0, ll - toff);
                if (!right.fasteq(newtoff, other, ooff + skip, len - skip)) {
                    return false;
                }
            }
            return true;
        }
    }
}
