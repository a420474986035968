/*
 * Static clamping and range checks for int indices; failed checks throw IllegalArgumentException
 * through illegalRange or illegalIndex.
 */
package galtavo.lang;

public class Bounds {

	// Clamps `i' into [init,end].
	public static int clip (final int init,final int i,final int end) {
		// E.g. clip(0,7,5) is 5 and clip(0,-3,5) is 0; when init exceeds end, max wins and init
		// comes back.
		return Math.max(init,Math.min(i,end));
	}

	public static void checkRange (final int from,final int init,final int end,final int to) {
		// Non-short-circuit | evaluates all three tests. The range passes when from <= init <= end
		// <= to, so an empty range like (0,2,2,5) passes and (0,3,2,5) fails.
		if ((init < from) |
			(end	< init) |
			(to		< end)) {
			illegalRange(from,init,end,to);
		}
	}

	/**
	 * Accepts from <= i < to, so i == to fails.
	 */
	public static void checkIndex (final int from,final int i,final int to) {
		if ((i < from) |
			(to	<= i)) {
			illegalIndex(from,i,to);
		}
	}

	public static void illegalRange (final int from,final int init,final int end,final int to) {
		throw new IllegalArgumentException(
			"Range ["+init+","+end+") is illegal;; expecting a range in ["+from+","+to+")");
	}
	public static void illegalIndex (final int from,final int i,final int to) {
		throw new IllegalArgumentException(
			"Index "+i+" illegal for range ["+from+","+to+")");
	}

}
