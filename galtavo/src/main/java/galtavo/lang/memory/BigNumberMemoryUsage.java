/*
 * Estimates the memory of BigInteger and BigDecimal values as a fixed spine cost, taken from the
 * JavaMemoryUsage cost rules, plus digit bytes that depend on the value. The delta methods compare
 * only the digit parts, because the spine cost does not depend on the value.
 */
package galtavo.lang.memory;

import java.math.BigDecimal;
import java.math.BigInteger;

public class BigNumberMemoryUsage {
	public static long integerMemoryUsage(JavaMemoryUsage jmu, BigInteger n) {
		return integerSpineMemoryUsage(jmu) + integerDigitsMemoryUsage(n); }
	/**
	 * Prices one object with five int fields and one reference, plus a one-element int array.
	 * Under B64 the object's fields add up to 5*4 + 8 = 28 bytes before the header and alignment
	 * are applied.
	 */
	public static long integerSpineMemoryUsage(JavaMemoryUsage jmu) { // BigInteger
		MemoryCostModel mcm = jmu.model();
		return jmu.object(5 * mcm.intField() + mcm.referenceField())
				+ jmu.intArray(1); }
	public static int integerDigitsMemoryUsage(BigInteger n) {
		// Bytes of the 32-bit words beyond the first, which the spine already counts: 32 bits gives 0,
		// 33 gives 4; null gives 0.
		return n == null ? 0 : (Math.max(n.bitLength() - 1, 0) >>> 5) * Integer.BYTES; }
	/**
	 * The result is negative when n1 needs fewer words than n0, and a null on either side counts
	 * as 0.
	 */
	public static int integerMemoryDelta(BigInteger n0, BigInteger n1) {
		return integerDigitsMemoryUsage(n1) - integerDigitsMemoryUsage(n0); }
	public static long decimalMemoryUsage(JavaMemoryUsage jmu, BigDecimal x) {
		return decimalSpineMemoryUsage(jmu) + decimalDigitsMemoryUsage(x); }
	/**
	 * Includes a whole BigInteger spine for the unscaled value, so decimalDigitsMemoryUsage only
	 * has to add that value's extra words.
	 */
	public static long decimalSpineMemoryUsage(JavaMemoryUsage jmu) { // BigDecimal
		MemoryCostModel mcm = jmu.model();
		return jmu.object(2*mcm.referenceField() + 2*mcm.intField() + mcm.longField())
				+ integerSpineMemoryUsage(jmu); }
	public static int decimalDigitsMemoryUsage(BigDecimal x) {
		return x == null ? 0 : integerDigitsMemoryUsage(x.unscaledValue()); }
	public static int decimalMemoryDelta(BigDecimal x0, BigDecimal x1) {
		return decimalDigitsMemoryUsage(x1) - decimalDigitsMemoryUsage(x0); }
}
