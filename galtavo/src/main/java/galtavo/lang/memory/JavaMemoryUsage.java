/*
 * Turns a MemoryCostModel into size estimates. Every object or array is priced as its header plus
 * its contents, passed through align, which applies MathTrait.ceil with the model's allocAlign.
 * The collection and String helpers combine these primitives under fixed assumptions about
 * capacity and layout.
 */
package galtavo.lang.memory;

import galtavo.lang.MathTrait;

public class JavaMemoryUsage {
	protected final MemoryCostModel mcm;
	public JavaMemoryUsage(MemoryCostModel mcm) { this.mcm = mcm; }
	
	public MemoryCostModel model() { return mcm; }
	
	public int align(int n) { return MathTrait.ceil(n, mcm.allocAlign()); }
	public long align(long n) { return MathTrait.ceil(n, mcm.allocAlign()); }
	public int object(int fieldCost) { return align(mcm.objectHeader() + fieldCost); }
	public long object(long fieldCost) { return align(mcm.objectHeader() + fieldCost); }
	/**
	 * Each array helper picks the header and per-element scale for its element type, adds header
	 * and n times scale, and then aligns the total.
	 */
	public long referenceArray(int n)
			{ return align(mcm.referenceArrayHeader() + n * mcm.referenceScale()); }
	public long booleanArray(int n)
			{ return align(mcm.booleanArrayHeader() + n * mcm.booleanScale()); }
	public long charArray(int n)
			{ return align(mcm.charArrayHeader() + n * mcm.charScale()); }
	public long byteArray(int n)
			{ return align(mcm.byteArrayHeader() + n * mcm.byteScale()); }
	public long shortArray(int n)
			{ return align(mcm.shortArrayHeader() + n * mcm.shortScale()); }
	public long intArray(int n)
			{ return align(mcm.intArrayHeader() + n * mcm.intScale()); }
	public long longArray(int n)
			{ return align(mcm.longArrayHeader() + n * mcm.longScale()); }
	public long floatArray(int n)
			{ return align(mcm.floatArrayHeader() + n * mcm.floatScale()); }
	public long doubleArray(int n)
			{ return align(mcm.doubleArrayHeader() + n * mcm.doubleScale()); }
	
	/**
	 * Each box is priced as one object holding a single field of the wrapped type.
	 */
	public long boxedBoolean() { return object(mcm.booleanField()); }
	public long boxedChar() { return object(mcm.charField()); }
	public long boxedByte() { return object(mcm.byteField()); }
	public long boxedShort() { return object(mcm.shortField()); }
	public long boxedInt() { return object(mcm.intField()); }
	public long boxedLong() { return object(mcm.longField()); }
	public long boxedFloat() { return object(mcm.floatField()); }
	public long boxedDouble() { return object(mcm.doubleField()); }
	
	/**
	 * Prices an object with two int fields and one reference, plus a char array of n elements.
	 */
	public long string(int n) {
		return object(2 * mcm.intField() + mcm.referenceField()) + charArray(n); }
	/**
	 * Assumes a backing array of n * 3 / 2 slots, computed with integer division, so n = 10 gives
	 * 15 slots and n = 1 gives 1.
	 */
	public long arrayListSpine(int n) { // ArrayList
		return object(mcm.intField() + mcm.referenceField())
				+ referenceArray(n * 3 / 2); }
	/**
	 * The table size is n / 0.75 truncated, so n = 3 gives 4 slots and n = 10 gives 13. Each of
	 * the n entries adds one hashMapEntrySpine. hashSetSpine and hashMapSpine compute the same
	 * figure.
	 */
	public long hashSetSpine(int n) { // HashSet
		return object(mcm.intField() + mcm.referenceField())
				+ referenceArray((int)(n / 0.75)) + n * hashMapEntrySpine(); }
	public long hashMapSpine(int n) { // HashMap
		return object(mcm.intField() + mcm.referenceField())
				+ referenceArray((int)(n / 0.75)) + n * hashMapEntrySpine(); }
	public int hashMapEntrySpine() { // HashMap.Node
		// Prices a node as an object with one int field and two references.
		return object(mcm.intField() + 2 * mcm.referenceField()); }
}
