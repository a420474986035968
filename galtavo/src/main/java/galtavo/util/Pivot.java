/*
 * Strategies that choose a pivot index inside the half-open range [init, end) of an array, a list
 * or an OpaqueSortable, with one overload per element kind. First returns init, Mid returns
 * Sorter.Trait.mid(init, end), and Med3 takes the median of the elements at init, the midpoint and
 * end - 1 using Sorter.Trait.lt. Ninther feeds nine spaced positions through Med3.med3 twice.
 * Threshold holds two other strategies and forwards each call to one of them by range length, so
 * strategies compose. Only Threshold has instance fields; the others offer a shared instance THE.
 */
package galtavo.util;

import java.util.Comparator;
import java.util.List;

/**
 * A pivot object, which provides a 'pivot' method that takes an array
 * and a range and returns a suitable pivot index within that range.
 */
public interface Pivot {

    /**
     * end is exclusive: Med3 reads end - 1 as the last element and Threshold treats end - init as
     * the length, so implementations that read elements need end > init.
     */
    int pivot(byte[] xs, int init, int end);

    int pivot(char[] xs, int init, int end);

    int pivot(short[] xs, int init, int end);

    int pivot(int[] xs, int init, int end);

    int pivot(long[] xs, int init, int end);

    int pivot(float[] xs, int init, int end);

    int pivot(double[] xs, int init, int end);

    <T extends Comparable<T>> int pivot(T[] xs, int init, int end);

    <T extends Comparable<T>> int pivot(List<T> xs, int init, int end);

    <T> int pivot(Comparator<? super T> cmp, T[] xs, int init, int end);

    <T> int pivot(Comparator<? super T> cmp, List<T> xs, int init, int end);

    /**
     * OpaqueSortable elements are compared only by passing indices to Sorter.Trait.lt, so a pivot
     * is chosen without reading values directly.
     */
    int pivot(OpaqueSortable xs, int init, int end);

    /**
     * Returns init for every overload without reading xs, so the result depends only on the lower
     * bound and holds even for an empty range.
     */
    public static class First implements Pivot {

        /**
         * Shared instance; First has no instance state, so one object can serve every caller.
         */
        public static final First THE = new First();

        @Override
        public String toString() {
            // This label also appears inside Threshold's toString when First is one of its
            // branches.
            return "Pivot[first]";
        }

        @Override
        public int pivot(byte[] xs, int init, int end) {
            return init;
        }

        public int pivot(char[] xs, int init, int end) {
            return init;
        }

        public int pivot(short[] xs, int init, int end) {
            return init;
        }

        public int pivot(int[] xs, int init, int end) {
            return init;
        }

        public int pivot(long[] xs, int init, int end) {
            return init;
        }

        public int pivot(float[] xs, int init, int end) {
            return init;
        }

        public int pivot(double[] xs, int init, int end) {
            return init;
        }

        /**
         * The Comparable and Comparator overloads likewise ignore both the elements and any
         * ordering.
         */
        public <T extends Comparable<T>> int pivot(T[] xs, int init, int end) {
            return init;
        }

        public <T extends Comparable<T>> int pivot(List<T> xs, int init, int end) {
            return init;
        }

        public <T> int pivot(Comparator<? super T> cmp, T[] xs, int init, int end) {
            return init;
        }

        public <T> int pivot(Comparator<? super T> cmp, List<T> xs, int init, int end) {
            return init;
        }

        public int pivot(OpaqueSortable xs, int init, int end) {
            return init;
        }
                
    }

    /**
     * Returns Sorter.Trait.mid(init, end) for every overload, again without reading elements, so
     * the index depends only on the two bounds.
     */
    public static class Mid implements Pivot {

        /**
         * Shared instance; Mid has no instance state.
         */
        public static final Mid THE = new Mid();

        @Override
        public String toString() {
            return "Pivot[middle]";
        }

        @Override
        public int pivot(byte[] xs, int init, int end) {
            return Sorter.Trait.mid(init, end);
        }

        public int pivot(char[] xs, int init, int end) {
            return Sorter.Trait.mid(init, end);
        }

        public int pivot(short[] xs, int init, int end) {
            return Sorter.Trait.mid(init, end);
        }

        public int pivot(int[] xs, int init, int end) {
            return Sorter.Trait.mid(init, end);
        }

        public int pivot(long[] xs, int init, int end) {
            return Sorter.Trait.mid(init, end);
        }

        public int pivot(float[] xs, int init, int end) {
            return Sorter.Trait.mid(init, end);
        }

        public int pivot(double[] xs, int init, int end) {
            return Sorter.Trait.mid(init, end);
        }

        public <T extends Comparable<T>> int pivot(T[] xs, int init, int end) {
            return Sorter.Trait.mid(init, end);
        }

        public <T extends Comparable<T>> int pivot(List<T> xs, int init, int end) {
            return Sorter.Trait.mid(init, end);
        }

        public <T> int pivot(Comparator<? super T> cmp, T[] xs, int init, int end) {
            return Sorter.Trait.mid(init, end);
        }

        public <T> int pivot(Comparator<? super T> cmp, List<T> xs, int init, int end) {
            return Sorter.Trait.mid(init, end);
        }

        public int pivot(OpaqueSortable xs, int init, int end) {
            return Sorter.Trait.mid(init, end);
        }
                
    }

    /**
     * Compares the first element, the middle one (index from Sorter.Trait.mid) and the last one
     * (end - 1), and returns the index of their median; Ninther reuses the static med3 helpers.
     */
    public static class Med3 implements Pivot {

        public static final Med3 THE = new Med3();

        @Override
        public String toString() {
            return "Pivot[median of 3]";
        }

        /**
         * Returns whichever of the indices a, b, c holds the median, using two or three lt calls.
         * If a<b<c it gives b. If a<b but not b<c, b is largest, so the larger of a and c wins. If
         * not a<b but b<c, b is smallest, so the smaller of a and c wins. If neither holds, b lies
         * between and is returned.
         */
        public static int med3(byte[] xs, int a, int b, int c) {
            boolean ab = Sorter.Trait.lt(xs, a, b);
            boolean bc = Sorter.Trait.lt(xs, b, c);
            // Example values 2, 9, 4: ab true, bc false, 2<4 true, so c (value 4). Values 5, 1, 3:
            // ab false, bc true, 5<3 false, so c again (value 3).
            return ab ? bc ? b
                           : Sorter.Trait.lt(xs, a, c) ? c : a
                      : bc ? Sorter.Trait.lt(xs, a, c) ? a : c
                           : b;
        }

        @Override
        public int pivot(byte[] xs, int init, int end) {
            // For end == init the last index would be init - 1, outside the range, so this needs a
            // non-empty range.
            return med3(xs, init, Sorter.Trait.mid(init, end), end - 1);
        }

        /**
         * Same decision tree as the byte version; only the element type passed to Sorter.Trait.lt
         * differs, and the same holds for each med3 overload below.
         */
        public static int med3(char[] xs, int a, int b, int c) {
            boolean ab = Sorter.Trait.lt(xs, a, b);
            boolean bc = Sorter.Trait.lt(xs, b, c);
            return ab ? bc ? b
                           : Sorter.Trait.lt(xs, a, c) ? c : a
                      : bc ? Sorter.Trait.lt(xs, a, c) ? a : c
                           : b;
        }

        public int pivot(char[] xs, int init, int end) {
            return med3(xs, init, Sorter.Trait.mid(init, end), end - 1);
        }
        
        public static int med3(short[] xs, int a, int b, int c) {
            boolean ab = Sorter.Trait.lt(xs, a, b);
            boolean bc = Sorter.Trait.lt(xs, b, c);
            return ab ? bc ? b
                           : Sorter.Trait.lt(xs, a, c) ? c : a
                      : bc ? Sorter.Trait.lt(xs, a, c) ? a : c
                           : b;
        }

        public int pivot(short[] xs, int init, int end) {
            return med3(xs, init, Sorter.Trait.mid(init, end), end - 1);
        }

        public static int med3(int[] xs, int a, int b, int c) {
            boolean ab = Sorter.Trait.lt(xs, a, b);
            boolean bc = Sorter.Trait.lt(xs, b, c);
            return ab ? bc ? b
                           : Sorter.Trait.lt(xs, a, c) ? c : a
                      : bc ? Sorter.Trait.lt(xs, a, c) ? a : c
                           : b;
        }

        public int pivot(int[] xs, int init, int end) {
            return med3(xs, init, Sorter.Trait.mid(init, end), end - 1);
        }

        public static int med3(long[] xs, int a, int b, int c) {
            boolean ab = Sorter.Trait.lt(xs, a, b);
            boolean bc = Sorter.Trait.lt(xs, b, c);
            return ab ? bc ? b
                           : Sorter.Trait.lt(xs, a, c) ? c : a
                      : bc ? Sorter.Trait.lt(xs, a, c) ? a : c
                           : b;
        }

        public int pivot(long[] xs, int init, int end) {
            return med3(xs, init, Sorter.Trait.mid(init, end), end - 1);
        }

        public static int med3(float[] xs, int a, int b, int c) {
            boolean ab = Sorter.Trait.lt(xs, a, b);
            boolean bc = Sorter.Trait.lt(xs, b, c);
            return ab ? bc ? b
                           : Sorter.Trait.lt(xs, a, c) ? c : a
                      : bc ? Sorter.Trait.lt(xs, a, c) ? a : c
                           : b;
        }

        public int pivot(float[] xs, int init, int end) {
            return med3(xs, init, Sorter.Trait.mid(init, end), end - 1);
        }

        public static int med3(double[] xs, int a, int b, int c) {
            boolean ab = Sorter.Trait.lt(xs, a, b);
            boolean bc = Sorter.Trait.lt(xs, b, c);
            return ab ? bc ? b
                           : Sorter.Trait.lt(xs, a, c) ? c : a
                      : bc ? Sorter.Trait.lt(xs, a, c) ? a : c
                           : b;
        }

        public int pivot(double[] xs, int init, int end) {
            return med3(xs, init, Sorter.Trait.mid(init, end), end - 1);
        }

        public static <T extends Comparable<T>> int med3(T[] xs, int a, int b, int c) {
            boolean ab = Sorter.Trait.lt(xs, a, b);
            boolean bc = Sorter.Trait.lt(xs, b, c);
            return ab ? bc ? b
                           : Sorter.Trait.lt(xs, a, c) ? c : a
                      : bc ? Sorter.Trait.lt(xs, a, c) ? a : c
                           : b;
        }

        public <T extends Comparable<T>> int pivot(T[] xs, int init, int end) {
            return med3(xs, init, Sorter.Trait.mid(init, end), end - 1);
        }

        public static <T extends Comparable<T>> int med3(List<T> xs, int a, int b, int c) {
            boolean ab = Sorter.Trait.lt(xs, a, b);
            boolean bc = Sorter.Trait.lt(xs, b, c);
            return ab ? bc ? b
                           : Sorter.Trait.lt(xs, a, c) ? c : a
                      : bc ? Sorter.Trait.lt(xs, a, c) ? a : c
                           : b;
        }

        public <T extends Comparable<T>> int pivot(List<T> xs, int init, int end) {
            return med3(xs, init, Sorter.Trait.mid(init, end), end - 1);
        }

        /**
         * Comparator variants pass cmp into every lt call, so the median follows the caller's
         * ordering rather than natural order.
         */
        public static <T> int med3(Comparator<? super T> cmp, T[] xs, int a, int b, int c) {
            boolean ab = Sorter.Trait.lt(cmp, xs, a, b);
            boolean bc = Sorter.Trait.lt(cmp, xs, b, c);
            return ab ? bc ? b
                           : Sorter.Trait.lt(cmp, xs, a, c) ? c : a
                      : bc ? Sorter.Trait.lt(cmp, xs, a, c) ? a : c
                           : b;
        }

        public <T> int pivot(Comparator<? super T> cmp, T[] xs, int init, int end) {
            return med3(cmp, xs, init, Sorter.Trait.mid(init, end), end - 1);
        }

        public static <T> int med3(Comparator<? super T> cmp, List<T> xs, int a, int b, int c) {
            boolean ab = Sorter.Trait.lt(cmp, xs, a, b);
            boolean bc = Sorter.Trait.lt(cmp, xs, b, c);
            return ab ? bc ? b
                           : Sorter.Trait.lt(cmp, xs, a, c) ? c : a
                      : bc ? Sorter.Trait.lt(cmp, xs, a, c) ? a : c
                           : b;
        }

        public <T> int pivot(Comparator<? super T> cmp, List<T> xs, int init, int end) {
            return med3(cmp, xs, init, Sorter.Trait.mid(init, end), end - 1);
        }

        /**
         * The OpaqueSortable and the indices go straight to Sorter.Trait.lt, so this helper never
         * touches element values itself.
         */
        public static int med3(OpaqueSortable xs, int a, int b, int c) {
            boolean ab = Sorter.Trait.lt(xs, a, b);
            boolean bc = Sorter.Trait.lt(xs, b, c);
            return ab ? bc ? b
                           : Sorter.Trait.lt(xs, a, c) ? c : a
                      : bc ? Sorter.Trait.lt(xs, a, c) ? a : c
                           : b;
        }

        public int pivot(OpaqueSortable xs, int init, int end) {
            return med3(xs, init, Sorter.Trait.mid(init, end), end - 1);
        }

    }

    /**
     * The median of three medians of three, taken over nine evenly
     * spaced positions of the range.
     */
    public static class Ninther implements Pivot {

        /**
         * Shared instance; Ninther has no instance state.
         */
        public static final Ninther THE = new Ninther();

        @Override
        public String toString() {
            return "Pivot[median of 3 median of 3]";
        }

        @Override
        public int pivot(byte[] xs, int init, int end) {
            // s is one eighth of the length, rounded down, and the nine sample indices are init +
            // k*s for k = 0..7 plus end - 1. Example init 0, end 100: s = 12, samples 0, 12, 24,
            // 36, 48, 60, 72, 84, 99. Since 7*s is at most 7/8 of the length, init + 7*s never
            // passes end - 1; at length 8 (s = 1) it equals end - 1.
            int s = (end-init) / 8;
            // Each inner call returns the index of one group's median; the outer call then
            // compares the elements at those three indices and returns the index of their median.
            return Med3.med3(xs,
                             Med3.med3(xs, init, init + s, init + 2*s),
                             Med3.med3(xs, init + 3*s, init + 4*s, init + 5*s),
                             Med3.med3(xs, init + 6*s, init + 7*s, end-1));
        }

        public int pivot(char[] xs, int init, int end) {
            // When the length is below 8, s is 0, so eight of the nine sample indices equal init
            // and only end - 1 differs; a Threshold in front of this strategy can send such short
            // ranges to another one.
            int s = (end-init) / 8;
            return Med3.med3(xs,
                             Med3.med3(xs, init, init + s, init + 2*s),
                             Med3.med3(xs, init + 3*s, init + 4*s, init + 5*s),
                             Med3.med3(xs, init + 6*s, init + 7*s, end-1));
        }

        public int pivot(short[] xs, int init, int end) {
            int s = (end-init) / 8;
            return Med3.med3(xs,
                             Med3.med3(xs, init, init + s, init + 2*s),
                             Med3.med3(xs, init + 3*s, init + 4*s, init + 5*s),
                             Med3.med3(xs, init + 6*s, init + 7*s, end-1));
        }

        public int pivot(int[] xs, int init, int end) {
            int s = (end-init) / 8;
            return Med3.med3(xs,
                             Med3.med3(xs, init, init + s, init + 2*s),
                             Med3.med3(xs, init + 3*s, init + 4*s, init + 5*s),
                             Med3.med3(xs, init + 6*s, init + 7*s, end-1));
        }

        public int pivot(long[] xs, int init, int end) {
            int s = (end-init) / 8;
            return Med3.med3(xs,
                             Med3.med3(xs, init, init + s, init + 2*s),
                             Med3.med3(xs, init + 3*s, init + 4*s, init + 5*s),
                             Med3.med3(xs, init + 6*s, init + 7*s, end-1));
        }

        public int pivot(float[] xs, int init, int end) {
            int s = (end-init) / 8;
            return Med3.med3(xs,
                             Med3.med3(xs, init, init + s, init + 2*s),
                             Med3.med3(xs, init + 3*s, init + 4*s, init + 5*s),
                             Med3.med3(xs, init + 6*s, init + 7*s, end-1));
        }

        public int pivot(double[] xs, int init, int end) {
            int s = (end-init) / 8;
            return Med3.med3(xs,
                             Med3.med3(xs, init, init + s, init + 2*s),
                             Med3.med3(xs, init + 3*s, init + 4*s, init + 5*s),
                             Med3.med3(xs, init + 6*s, init + 7*s, end-1));
        }

        public <T extends Comparable<T>> int pivot(T[] xs, int init, int end) {
            int s = (end-init) / 8;
            return Med3.med3(xs,
                             Med3.med3(xs, init, init + s, init + 2*s),
                             Med3.med3(xs, init + 3*s, init + 4*s, init + 5*s),
                             Med3.med3(xs, init + 6*s, init + 7*s, end-1));
        }
        
        public <T extends Comparable<T>> int pivot(List<T> xs, int init, int end) {
            int s = (end-init) / 8;
            return Med3.med3(xs,
                             Med3.med3(xs, init, init + s, init + 2*s),
                             Med3.med3(xs, init + 3*s, init + 4*s, init + 5*s),
                             Med3.med3(xs, init + 6*s, init + 7*s, end-1));
        }

        public <T> int pivot(Comparator<? super T> cmp, T[] xs, int init, int end) {
            // Comparator overloads pass cmp to every med3 call, both inner and outer.
            int s = (end-init) / 8;
            return Med3.med3(cmp, xs,
                             Med3.med3(cmp, xs, init, init + s, init + 2*s),
                             Med3.med3(cmp, xs, init + 3*s, init + 4*s, init + 5*s),
                             Med3.med3(cmp, xs, init + 6*s, init + 7*s, end-1));
        }

        public <T> int pivot(Comparator<? super T> cmp, List<T> xs, int init, int end) {
            int s = (end-init) / 8;
            return Med3.med3(cmp, xs,
                             Med3.med3(cmp, xs, init, init + s, init + 2*s),
                             Med3.med3(cmp, xs, init + 3*s, init + 4*s, init + 5*s),
                             Med3.med3(cmp, xs, init + 6*s, init + 7*s, end-1));
        }

        public int pivot(OpaqueSortable xs, int init, int end) {
            int s = (end-init) / 8;
            return Med3.med3(xs,
                             Med3.med3(xs, init, init + s, init + 2*s),
                             Med3.med3(xs, init + 3*s, init + 4*s, init + 5*s),
                             Med3.med3(xs, init + 6*s, init + 7*s, end-1));
        }

    }

    /**
     * Chooses between two strategies on each call: lt when the range length end - init is strictly
     * less than threshold, ge otherwise, so a length equal to threshold goes to ge.
     */
    public static class Threshold implements Pivot {

        /**
         * Strategy for ranges shorter than threshold.
         */
        protected final Pivot lt;
        protected final int threshold;
        /**
         * Strategy for ranges of length threshold or more; with threshold zero or below, every
         * non-empty range lands here.
         */
        protected final Pivot ge;

        /**
         * Same as the constructor. Example: Threshold.of(Mid.THE, 40, Ninther.THE) picks Mid for
         * 39 elements and Ninther for 40.
         */
        public static Threshold of(Pivot lt, int threshold, Pivot ge) {
            return new Threshold(lt, threshold, ge);
        }

        /**
         * No argument is checked; a null strategy raises NullPointerException only when a range of
         * its size is pivoted.
         */
        public Threshold(Pivot lt, int threshold, Pivot ge) {
            this.lt = lt;
            this.threshold = threshold;
            this.ge = ge;
        }

        @Override
        public String toString() {
            // Nests the branches' labels, for example Pivot[Pivot[middle] when smaller than 40,
            // Pivot[median of 3 median of 3] otherwise].
            return "Pivot["+lt+" when smaller than "+threshold+", "+ge+" otherwise]";
        }

        public int pivot(byte[] xs, int init, int end) {
            // The length is tested again on every call, so successive calls on shrinking ranges
            // switch from ge to lt once they drop below threshold.
            return (end-init < threshold ? lt : ge)
                .pivot(xs, init, end);
        }

        public int pivot(char[] xs, int init, int end) {
            return (end-init < threshold ? lt : ge)
                .pivot(xs, init, end);
        }

        public int pivot(short[] xs, int init, int end) {
            return (end-init < threshold ? lt : ge)
                .pivot(xs, init, end);
        }

        public int pivot(int[] xs, int init, int end) {
            return (end-init < threshold ? lt : ge)
                .pivot(xs, init, end);
        }

        public int pivot(long[] xs, int init, int end) {
            return (end-init < threshold ? lt : ge)
                .pivot(xs, init, end);
        }

        public int pivot(float[] xs, int init, int end) {
            return (end-init < threshold ? lt : ge)
                .pivot(xs, init, end);
        }

        public int pivot(double[] xs, int init, int end) {
            return (end-init < threshold ? lt : ge)
                .pivot(xs, init, end);
        }

        public <T extends Comparable<T>> int pivot(T[] xs, int init, int end) {
            return (end-init < threshold ? lt : ge)
                .pivot(xs, init, end);
        }

        public <T extends Comparable<T>> int pivot(List<T> xs, int init, int end) {
            return (end-init < threshold ? lt : ge)
                .pivot(xs, init, end);
        }

        public <T> int pivot(Comparator<? super T> cmp, T[] xs, int init, int end) {
            // Comparator overloads forward cmp unchanged to the chosen strategy.
            return (end-init < threshold ? lt : ge)
                .pivot(cmp, xs, init, end);
        }

        public <T> int pivot(Comparator<? super T> cmp, List<T> xs, int init, int end) {
            return (end-init < threshold ? lt : ge)
                .pivot(cmp, xs, init, end);
        }

        public int pivot(OpaqueSortable xs, int init, int end) {
            return (end-init < threshold ? lt : ge)
                .pivot(xs, init, end);
        }

    }

}
